/*
 * Runs MainActivity under Robolectric against two contacts inserted through ContactHelper. The
 * tests check each export's file, the failure path and the path where the screen goes to the
 * background, the field check boxes, and the open and share intents. Each test clicks a button,
 * calls stubs.Phone.settle, and then reads the one new Contacts_ file from the app's external
 * files folder with POI, iText, OpenCSV or plain text. Bilal is inserted before Asha, so a file
 * that lists Asha first shows that the export sorts by name.
 */
package in.drasanix.exportcontactstoexcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.opencsv.CSVReader;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final int[] EXPORTS = {R.id.btnExportExcel, R.id.btnExportPdf, R.id.btnExportCsv, R.id.btnExportVcf};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        stubs.Phone.setUp();
        ContactBean asha = new ContactBean();
        asha.name = "Asha Verma";
        asha.email = "asha@ex.in";
        asha.city = "Pune";
        asha.mobile[0] = "9820000001";
        ContactBean bilal = new ContactBean();
        bilal.name = "Bilal Khan";
        bilal.email = "bilal@ex.in";
        // Bilal has no city, so his address cells stay empty, and his second mobile fills the
        // second mobile column.
        bilal.mobile[0] = "9820000002";
        bilal.mobile[1] = "9820000012";
        ContactHelper.insertContact(resolver(), bilal);
        ContactHelper.insertContact(resolver(), asha);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private File export(int button, String extension) throws Exception {
        activity.findViewById(button).performClick();
        stubs.Phone.settle();
        // Exactly one matching file must exist, so an export that writes nothing or writes twice
        // fails here.
        File[] files = exports(extension);
        assertEquals(1, files.length);
        return files[0];
    }

    private File[] exports(String extension) {
        return new File(activity.getExternalFilesDir(null), activity.getString(R.string.app_name))
                .listFiles((folder, name) -> name.startsWith("Contacts_") && name.endsWith(extension));
    }

    /** How many of the contacts stand-in's vCards are open in this process. */
    private static long openVcards() throws Exception {
        // Counts this process's open descriptors by reading each /proc/self/fd link, which works
        // on Linux; a descriptor closed between listing and reading throws and is not counted.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).getFileName().toString().matches("contact.*\\.vcf");
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
    }

    private static String cells(Row row) {
        List<String> cells = new ArrayList<>();
        // getLastCellNum is one past the last cell index, and DataFormatter turns a missing cell
        // into an empty string, so gaps show as empty fields between the bars.
        for (int c = 0; c < row.getLastCellNum(); c++) cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
        return String.join("|", cells);
    }

    @Test
    public void excelHoldsTheContactsSortedByName() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(export(R.id.btnExportExcel, ".xlsx"))) {
            assertEquals("SNo|Full Name|Email|Address|Mobile 1|Mobile 2|Mobile 3|Mobile 4", cells(workbook.getSheetAt(0).getRow(0)));
            // Eight fields: SNo, name, email, city, then four mobile columns of which only the
            // first is filled.
            assertEquals("1|Asha Verma|asha@ex.in|Pune|9820000001|||", cells(workbook.getSheetAt(0).getRow(1)));
            assertEquals("2|Bilal Khan|bilal@ex.in||9820000002|9820000012||", cells(workbook.getSheetAt(0).getRow(2)));
        }
    }

    @Test
    public void pdfHoldsTheContacts() throws Exception {
        PdfReader reader = new PdfReader(export(R.id.btnExportPdf, ".pdf").getAbsolutePath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        for (String expected : new String[]{"Contacts List", "Name", "Phone", "Email", "Address", "Asha Verma", "9820000001",
                "asha@ex.in", "Pune", "Bilal Khan", "9820000012", "bilal@ex.in"}) {
            assertTrue(expected + " in " + text, text.contains(expected));
        }
    }

    @Test
    public void csvHoldsTheContacts() throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(export(R.id.btnExportCsv, ".csv")))) {
            List<String[]> rows = reader.readAll();
            assertEquals(3, rows.size());
            assertArrayEquals(new String[]{"SNo", "Name", "Phone", "Email", "Address"}, rows.get(0));
            // The phone cell ends each number with a newline, and a missing city becomes an empty
            // cell rather than a dropped column.
            assertArrayEquals(new String[]{"1", "Asha Verma", "9820000001\n", "asha@ex.in", "Pune"}, rows.get(1));
            assertArrayEquals(new String[]{"2", "Bilal Khan", "9820000002\n9820000012\n", "bilal@ex.in", ""}, rows.get(2));
        }
    }

    @Test
    public void vcfHoldsEachContactsCard() throws Exception {
        String text = new String(Files.readAllBytes(export(R.id.btnExportVcf, ".vcf").toPath()));
        // Splitting on the marker gives one piece more than there are cards; e.g. "BEGIN:VCARD a
        // BEGIN:VCARD b" splits into "", " a ", " b", and 3 - 1 = 2.
        assertEquals(2, text.split("BEGIN:VCARD").length - 1);
        assertTrue(text, text.indexOf("FN:Asha Verma") < text.indexOf("FN:Bilal Khan"));
        for (String expected : new String[]{"TEL;TYPE=cell:9820000001", "EMAIL:asha@ex.in",
                "TEL;TYPE=cell:9820000012", "EMAIL:bilal@ex.in"}) {
            assertTrue(expected + " in " + text, text.contains(expected));
        }
        // No vCard file may still be open once the export has finished.
        assertEquals(0, openVcards());

        // A second export must add a second file with both cards in it, rather than append to or
        // replace the first.
        activity.findViewById(R.id.btnExportVcf).performClick();
        stubs.Phone.settle();
        File[] files = exports(".vcf");
        assertEquals(2, files.length);
        for (File file : files) assertEquals(2, new String(Files.readAllBytes(file.toPath())).split("BEGIN:VCARD").length - 1);
    }

    @Test
    public void aFailedExportIsToldAndOffersNoFile() throws Exception {
        // A file where the exports' folder goes: no export can be saved.
        assertTrue(new File(activity.getExternalFilesDir(null), activity.getString(R.string.app_name)).createNewFile());
        for (int i = 0; i < EXPORTS.length; i++) {
            activity.findViewById(EXPORTS[i]).performClick();
            stubs.Phone.settle();
            // Toasts accumulate across the loop, so each export must add exactly one.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("Contacts Export Failed.", ShadowToast.getTextOfLatestToast());
            // The latest dialog must not be showing once a failed export has finished.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void anExportEndingWhileTheScreenIsAwayLeavesNoProgressAndTellsItsEnd() throws Exception {
        List<Runnable> waiting = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so each export's background part runs only
        // after the screen below has been paused and stopped.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int button : EXPORTS) {
            activity.findViewById(button).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // Pausing clears MyConstants.isactivityVisible, so the test expects the end of the
            // export as notification id 1.
            controller.pause().stop();
            waiting.forEach(Runnable::run);
            waiting.clear();
            stubs.Phone.settle();
            assertFalse(progress.isShowing());
            Notification notification = shadowOf(manager).getNotification(1);
            // The text begins with the count of the two contacts, and the double space is part of
            // the expected message.
            assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("2 Contacts Exported  Successfully."));
            // Brought back to the front so the next export starts from a visible screen.
            controller.start().resume();
        }
    }

    @Test
    public void uncheckedFieldsLeaveTheExcelExport() throws Exception {
        // Each box starts checked because getSettings defaults to "true", so one click unchecks it
        // and saves false.
        activity.findViewById(R.id.cbEmail).performClick();
        activity.findViewById(R.id.cbAddress).performClick();
        try (XSSFWorkbook workbook = new XSSFWorkbook(export(R.id.btnExportExcel, ".xlsx"))) {
            assertEquals("SNo|Full Name|Mobile 1|Mobile 2|Mobile 3|Mobile 4", cells(workbook.getSheetAt(0).getRow(0)));
            assertEquals("1|Asha Verma|9820000001|||", cells(workbook.getSheetAt(0).getRow(1)));
        }
    }

    /**
     * Clicks a button of the latest dialog and returns the intent wrapped in the chooser that this
     * click must start.
     */
    private Intent press(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        stubs.Phone.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void openAndShareHandOnTheFilesContentUri() throws Exception {
        File excel = export(R.id.btnExportExcel, ".xlsx");
        Intent view = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        assertContentOf(excel, view.getData());

        File csv = export(R.id.btnExportCsv, ".csv");
        // Here the negative button leads to a share intent carrying the file as EXTRA_STREAM.
        Intent send = press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertContentOf(csv, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void assertContentOf(File file, Uri uri) throws Exception {
        // This is the package name plus the suffix that MainActivity.openFile also uses.
        assertEquals("in.drasanix.exportcontactstoexcel.my.package.name.provider", uri.getAuthority());
        try (InputStream in = resolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void blankNumbersAreSkippedAndSixNumbersAreKept() throws Exception {
        // The contact is inserted directly so that it carries eight phone rows, in exactly this
        // order.
        long id = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        addData(id, StructuredName.CONTENT_ITEM_TYPE, "Chitra Rao");
        for (String number : new String[]{"1", " ", "2", "3", "4", "5", "6", "7"}) addData(id, Phone.CONTENT_ITEM_TYPE, number);
        try (CSVReader reader = new CSVReader(new FileReader(export(R.id.btnExportCsv, ".csv")))) {
            // Row 3 is Chitra, after the header, Asha and Bilal. Of "1", " ", "2" to "7", the
            // blank is skipped and only the first six numbers are kept, so "7" is lost.
            assertEquals("1\n2\n3\n4\n5\n6\n", reader.readAll().get(3)[2]);
        }
    }

    private void addData(long rawContactId, String mimetype, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        // DATA1 is the column behind both Phone.NUMBER and StructuredName.DISPLAY_NAME.
        values.put(ContactsContract.Data.DATA1, value);
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
