/*
 * Robolectric tests of MainActivity. The first checks that its import and help buttons start
 * ImportActivity and FileLocationHelpActivity. The second takes the intent behind a notification
 * posted by FileOpen.showNotification and hands it to a new MainActivity. That activity must show
 * the notification's text in a dialog, and the dialog's positive button must ask to view the file
 * as a PDF through a content uri.
 */
package in.drasanix.exportcontactstoexcel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void importAndHelpButtonsOpenTheirScreens() {
        activity.findViewById(R.id.btnImport).performClick();
        assertEquals(ImportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnFileLocationHelp).performClick();
        assertEquals(FileLocationHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheNotificationShowsItsMessageAndOpensItsFile() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "Contacts.pdf");
        file.createNewFile();
        FileOpen.showNotification(activity, "Contact To PDF", "2 Contacts Exported", file.getAbsolutePath(), true);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();

        // Starting a second MainActivity with the notification's saved intent plays the part of
        // the user tapping the notification.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2 Contacts Exported", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work may run on a background task, so the test waits for it before it reads
        // the started activity.
        Phone.settle();
        // The started intent carries the view intent inside EXTRA_INTENT, so the test unwraps it
        // before checking the action, type and uri.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://in.drasanix.exportcontactstoexcel.my.package.name.provider/exports/Contacts.pdf", view.getData().toString());
    }
}
