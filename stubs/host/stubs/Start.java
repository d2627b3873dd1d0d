/*
 * The start here, not a test (it asserts nothing): does the phone's part under Robolectric. It puts
 * the contacts of a CSV file into the contacts stand-in, starts MainActivity, then performs the taps
 * named after the file, in order: a view's id name clicks that view, "name=N" selects item N of
 * that spinner, a button's text presses that button of the dialog shown, a file path answers the
 * document picker, "back" presses Back, "notification" taps the latest notification shown (sends
 * its content intent, as the phone does). After each tap it lets background tasks end, moves to the
 * screen that the app started, and prints the dialog, toasts and notifications. At the end it prints
 * the screen's texts, saves its picture in target/screen.png and copies the app's files to target/phone.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import in.drasanix.exportcontactstoexcel.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<String> printed = new HashSet<>();
    private Intent picker;
    private int toasts;
    private Dialog dialog;
    private Notification notification;

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start.args").split("\n");
        Phone.setUp();
        Phone.insertContacts(new File(args[0]));
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        after();
        for (int i = 1; i < args.length; i++) {
            System.out.println("> " + args[i]);
            tap(args[i]);
            after();
        }
        System.out.println("Screen " + current().getClass().getSimpleName() + ":");
        View root = current().getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        File files = current().getExternalFilesDir(null);
        for (File folder : files.listFiles()) {
            for (File file : folder.listFiles()) {
                Path copy = Paths.get("target/phone", folder.getName(), file.getName());
                Files.createDirectories(copy.getParent());
                Files.copy(file.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Saved file: " + copy);
            }
        }
    }

    private Activity current() {
        return screens.get(screens.size() - 1).get();
    }

    private void tap(String tap) throws PendingIntent.CanceledException {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(tap.split("=")[0], "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (tap.equals("back")) {
            activity.onBackPressed();
            if (activity.isFinishing() && screens.size() > 1) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                screens.get(screens.size() - 1).restart().resume();
            }
        } else if (tap.equals("notification")) {
            if (notification == null || notification.contentIntent == null) {
                System.out.println("Nothing to tap: " + (notification == null ? "no notification shown" : "the notification has no content intent"));
            } else {
                // Unlike a tap on the phone, sending the content intent leaves the notification
                // shown even if it is set to cancel itself, so a later "notification" tap sends it
                // again.
                notification.contentIntent.send();
            }
        } else if (view instanceof Spinner) {
            ((Spinner) view).setSelection(Integer.parseInt(tap.split("=")[1]));
        } else if (view != null) {
            view.performClick();
        } else if (new File(tap).isFile() && picker != null) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tap))));
            picker = null;
        } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && tap.contentEquals(button.getText())) button.performClick();
            }
        } else {
            System.out.println("Nothing to tap: " + tap);
        }
    }

    /** Lets the app work, follows the screens it starts, and prints what it shows. */
    private void after() throws InterruptedException {
        Phone.settle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(current().getPackageName())) {
                screens.get(screens.size() - 1).pause().stop();
                screens.add(Robolectric.buildActivity(classOf(intent), intent).setup());
                Phone.settle();
            } else {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("Started: " + intent.getAction() + (inner == null ? " " + intent.getType()
                        : " of " + inner.getAction() + " " + inner.getType() + " " + inner.getData()
                        + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM)));
                picker = intent;
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != dialog && latest instanceof AlertDialog && latest.isShowing()) {
            dialog = latest;
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? "" : message.getText()));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) current().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            String text = "Notification: " + shown.extras.get(Notification.EXTRA_TITLE) + " - " + shown.extras.get(Notification.EXTRA_TEXT);
            if (printed.add(text)) {
                System.out.println(text);
                notification = shown;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  (" + ((TextView) view).getText() + ")");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println("  [" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
