/*
 * The phone's part under Robolectric, for the start and the tests: the contacts permissions, the
 * contacts stand-in, and waiting for the app's background tasks to end.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.FileProvider;

import com.opencsv.CSVReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import in.drasanix.exportcontactstoexcel.ContactBean;
import in.drasanix.exportcontactstoexcel.ContactHelper;

public class Phone {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();

    /**
     * Grants the contacts permissions, registers the contacts stand-in, and counts background tasks.
     * FileProvider keeps the folders it first saw, which are new for each test here.
     */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            POOL.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Puts the contacts of a CSV file (name, email, address, mobile 1 to 4, after a header row) into the phone. */
    public static void insertContacts(File csv) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(csv))) {
            reader.skip(1);
            for (String[] line : reader) {
                ContactBean contact = new ContactBean();
                contact.name = line[0];
                contact.email = line[1];
                contact.city = line[2];
                for (int i = 3; i < Math.min(line.length, 7); i++) contact.mobile[i - 3] = line[i];
                ContactHelper.insertContact(RuntimeEnvironment.getApplication().getContentResolver(), contact);
            }
        }
    }

    /** Runs the main thread until the app's background tasks have ended and nothing is left to do. */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        do {
            main.idle();
            Thread.sleep(10);
        } while ((running.get() > 0 || !main.isIdle()) && System.currentTimeMillis() < end);
        main.idle();
    }
}
