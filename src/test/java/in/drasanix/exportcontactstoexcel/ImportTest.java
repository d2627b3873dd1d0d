/*
 * Drives ImportActivity under Robolectric: pick a workbook, choose its second sheet, map columns
 * with spinners and import. The phone's contact data rows are then read back to check what was
 * written. Workbooks are built with POI in a temporary folder, and each UI step is followed by
 * Phone.settle before its result is checked. Further tests cover a cancelled picker, a missing
 * name mapping, an unreadable file, gaps in rows and headers, backing out of a running import, and
 * walking folders in FileDialogClass.
 */
package in.drasanix.exportcontactstoexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubs.ContactsProvider;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ImportActivity activity;

    @Before
    public void setUp() {
        Phone.setUp();
        activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
    }

    /** A workbook whose first sheet holds a note and whose second holds the rows; a null row or cell is left out. */
    private File workbook(String[]... rows) throws Exception {
        File file = folder.newFile("contacts.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            workbook.createSheet("Notes").createRow(0).createCell(0).setCellValue("See the next sheet");
            XSSFSheet sheet = workbook.createSheet("Contacts");
            for (int r = 0; r < rows.length; r++) {
                // A null row leaves its row number unused, so the sheet has a gap there; null
                // cells leave gaps in the same way.
                if (rows[r] == null) continue;
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) if (rows[r][c] != null) row.createCell(c).setCellValue(rows[r][c]);
            }
            workbook.write(out);
        }
        return file;
    }

    private Intent pickFile() {
        activity.findViewById(R.id.tvFileName).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        return picker;
    }

    private void openSecondSheet(File file) throws Exception {
        // Feeds the file's URI back as the picker's result, as if the user had chosen it.
        shadowOf(activity).receiveResult(pickFile(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Phone.settle();
        // The tests rely on spinner position 2 being the Contacts sheet, the one that holds the
        // rows.
        select(R.id.spinnerSheetNames, 2);
    }

    private void select(int spinner, int position) throws Exception {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        Phone.settle();
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Each data row of the phone's contacts as "contact: value", the address by its city. */
    private List<String> phoneContacts() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                // Address rows keep the city in its own column, so those rows read CITY; every
                // other row reads DATA1, which holds the name, number or email.
                String column = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)
                        ? ContactsContract.CommonDataKinds.StructuredPostal.CITY : ContactsContract.Data.DATA1;
                // The expected lists use contact ids 1, 2 and 3 in the order of the sheet's rows.
                rows.add(cursor.getString(cursor.getColumnIndex("contact_id")) + ": " + cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return rows;
    }

    @Test
    public void importsEachDataRowOfTheChosenSheetWithItsMappedColumns() throws Exception {
        openSecondSheet(workbook(new String[]{"Name", "Email", "City", "Mobile", "Office"},
                new String[]{"Deepa Nair", "deepa@ex.in", "Kochi", "9830000001", "0484000001"},
                new String[]{"Eshan Gupta", "eshan@ex.in", "Delhi", "9830000002", ""},
                new String[]{"Farah Ali", "farah@ex.in", "Hyderabad", "9830000003", "0404000003"}));
        Spinner name = activity.findViewById(R.id.spinnerName);
        // Five header cells give six entries, position 0 plus one per column, so header index c
        // sits at position c + 1 and Office, column 4, is at position 5.
        assertEquals(6, name.getCount());
        assertEquals("Office", name.getItemAtPosition(5));
        select(R.id.spinnerName, 1);
        select(R.id.spinnerEmail, 2);
        select(R.id.spinnerAddress, 3);
        select(R.id.spinnerMobile1, 4);
        // Eshan's empty Office cell adds no data row, so his contact has four rows below while the
        // others have five.
        select(R.id.spinnerMobile2, 5);
        activity.findViewById(R.id.btnImportNow).performClick();
        Phone.settle();

        assertEquals("3 Contacts Imported Successfully.", dialogMessage());
        assertEquals(Arrays.asList("1: Deepa Nair", "1: deepa@ex.in", "1: Kochi", "1: 9830000001", "1: 0484000001",
                "2: Eshan Gupta", "2: eshan@ex.in", "2: Delhi", "2: 9830000002",
                "3: Farah Ali", "3: farah@ex.in", "3: Hyderabad", "3: 9830000003", "3: 0404000003"), phoneContacts());
    }

    @Test
    public void noFileNoNameColumnOrAnUnreadableFileImportsNothing() throws Exception {
        shadowOf(activity).receiveResult(pickFile(), Activity.RESULT_CANCELED, null);
        assertEquals("No File Selected", ShadowToast.getTextOfLatestToast());

        openSecondSheet(workbook(new String[]{"Name"}, new String[]{"Deepa Nair"}));
        activity.findViewById(R.id.btnImportNow).performClick();
        Phone.settle();
        // With the name spinner left at position 0, the import stops with this message and writes
        // no contact.
        assertEquals("Map the Name Coloumns for importing contacts fields in step 3.", dialogMessage());
        assertTrue(phoneContacts().isEmpty());

        File damaged = folder.newFile("damaged.xlsx");
        // These are text bytes under an .xlsx name, which POI cannot open as a workbook.
        Files.write(damaged.toPath(), "name,email".getBytes());
        shadowOf(activity).receiveResult(pickFile(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(damaged)));
        Phone.settle();
        assertEquals("Unable to Read the Excel File", ShadowToast.getTextOfLatestToast());
        // After the read failure, the sheet picker is gone and the mapping section is invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.llsheetnames).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llmapping).getVisibility());
    }

    @Test
    public void emptyRowsAndHeaderCellsLoseNoRowOrColumn() throws Exception {
        openSecondSheet(workbook(new String[]{"Name", null, "Mobile"}, new String[]{"Deepa Nair", null, "9830000001"},
                null, new String[]{"Farah Ali", null, "9830000003"}));
        // The empty header cell still takes position 2, so Mobile stays at position 3 and later
        // columns keep their places.
        assertEquals("Mobile", ((Spinner) activity.findViewById(R.id.spinnerMobile1)).getItemAtPosition(3));
        select(R.id.spinnerName, 1);
        select(R.id.spinnerMobile1, 3);
        activity.findViewById(R.id.btnImportNow).performClick();
        Phone.settle();
        // The empty row 2 makes no contact, so Farah becomes contact 2.
        assertEquals(Arrays.asList("1: Deepa Nair", "1: 9830000001", "2: Farah Ali", "2: 9830000003"), phoneContacts());
    }

    /** The contacts stand-in, holding each contact's insert until the test lets it go on. */
    public static class HeldContactsProvider extends ContactsProvider {
        final Semaphore inserted = new Semaphore(0), goOn = new Semaphore(0);

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
            ContentProviderResult[] results = super.applyBatch(operations);
            inserted.release();
            goOn.acquireUninterruptibly();
            return results;
        }
    }

    @Test
    public void backWhileImportingCancelsTheImport() throws Exception {
        openSecondSheet(workbook(new String[]{"Name"}, new String[]{"Deepa Nair"}, new String[]{"Eshan Gupta"}, new String[]{"Farah Ali"}));
        select(R.id.spinnerName, 1);
        // Registered under the contacts authority so the import's batches reach this provider.
        HeldContactsProvider provider = Robolectric.setupContentProvider(HeldContactsProvider.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.btnImportNow).performClick();
        // Waits up to 30 seconds for the first contact's insert, while the import is still running
        // with its button hidden.
        assertTrue(provider.inserted.tryAcquire(30, TimeUnit.SECONDS));
        assertEquals(View.GONE, activity.findViewById(R.id.btnImportNow).getVisibility());

        activity.onBackPressed();
        assertEquals("Enter Your Choice.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main thread's queued work so the choice takes effect while the importing thread
        // is still held.
        shadowOf(Looper.getMainLooper()).idle();
        // Three permits, one per data row, so the importing thread cannot stay blocked however
        // many inserts it still makes.
        provider.goOn.release(3);
        Phone.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnImportNow).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnImportingProgress).getVisibility());
        // Only the contact written before the back press remains.
        assertEquals(Arrays.asList("1: Deepa Nair"), phoneContacts());
    }

    @Test
    public void fileDialogGoesIntoAFolderAndUpAndHandsOnTheChosenFile() throws Exception {
        File sub = folder.newFolder("sub");
        File chosen = new File(sub, "book.xlsx");
        chosen.createNewFile();
        folder.newFile("top.txt");
        List<File> selected = new ArrayList<>();
        // The temporary root has a parent folder, so every listing here includes "..".
        FileDialogClass dialog = new FileDialogClass(activity, folder.getRoot());
        dialog.addFileListener(selected::add);
        dialog.showDialog();

        // Goes into sub, back up, into sub again and then picks the file; each step shows a new
        // dialog, so the latest one is read each time.
        for (String item : new String[]{"sub", "..", "sub", "book.xlsx"}) {
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < shown.getListView().getCount(); i++) items.add(shown.getListView().getItemAtPosition(i));
            assertTrue(item + " in " + items, items.contains(item));
            shown.getListView().performItemClick(null, items.indexOf(item), 0);
            Phone.settle();
        }
        // The listener got exactly one call, and it carried the file inside sub.
        assertEquals(Arrays.asList(chosen), selected);
    }
}
