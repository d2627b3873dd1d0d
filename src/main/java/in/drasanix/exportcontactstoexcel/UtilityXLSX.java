/*
 * Exports the device's contacts to an .xlsx spreadsheet on a background thread, showing progress
 * in a dialog and a notification. performExport starts an ExportAsyncTask unless one is still
 * running. The task's doInBackground first picks a new file through getFilePath, then loads the
 * column settings, then createContactsXLSX reads each contact from the contacts provider and
 * writes the workbook. The chosen file and its path are kept in outer-class fields, which the
 * progress and completion callbacks read on the UI thread. When the export ends, the progress
 * dialog is replaced by a notification and, if the activity is still showing, by a dialog to open
 * or share the file.
 */
package in.drasanix.exportcontactstoexcel;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the state shared between performExport and its export task: the context and activity from
 * the latest call, the current task, and the output file and path set by getFilePath.
 */
public class UtilityXLSX {
    private MainActivity activity;
    private Context context;
    /**
     * Stays null until the first export; performExport checks it so that only one export runs at a
     * time.
     */
    private ExportAsyncTask task = null;
    private String filepath;
    private File file;
    /**
     * Set from the type passed to performExport, and used as the first part of the output file
     * name.
     */
    private String operation="Contacts";

    /**
     * The context and activity are stored before the running-task check. A call made while an
     * export is still running therefore replaces the ones that task later reads in doInBackground
     * and onPostExecute, but it starts nothing new.
     */
    public void performExport(final Context context, final String type,MainActivity activity) throws FileNotFoundException, DocumentException {
        this.context = context;
        this.activity = activity;
        Random r = new Random();
        int rid = r.nextInt(100000);
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {

            operation=type;
            task = new ExportAsyncTask(context,type,rid,activity);
            // Runs on the shared thread pool instead of the default serial executor, so it is not
            // queued behind other AsyncTasks; doInBackground never reads the "10" argument.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "10");

        }
    }
    /**
     * The result is "Done" on success and null on failure; each progress value is the number of
     * contacts written so far.
     */
    class ExportAsyncTask extends AsyncTask<String, Double, String> {
        Context mContext;

        private NotificationCompat.Builder mBuilder;
        private NotificationManager mNotifyManager;
        int rid;
        private ProgressDialog dialog;
        String[] setting = new String[4];
        Document document;
        Paragraph titlePage;
        SimpleDateFormat sdf = new SimpleDateFormat(
                "E dd/MM/yyyy 'at' hh:mm:ss a");
        String title;
        private int totalCount = 0;

        /**
         * Builds the progress dialog on the activity so onPreExecute can show it. Touches outside
         * the dialog do not close it. If the user cancels it by another means, such as Back, only
         * a toast appears and the export keeps running.
         */
        ExportAsyncTask(Context context, String title,int rid,Activity activity) {
            mContext = context;

            this.title = title;
            this.rid = rid;
            dialog = new ProgressDialog(activity);
            this.dialog.setMessage("Exporting " + title);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(mContext,"Exporting in background",Toast.LENGTH_SHORT).show();

                }
            });

        }

        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();

        }

        /**
         * The order matters here. getFilePath must set the file field, and the settings must be
         * loaded, before createContactsXLSX reads setting[0] to setting[3]. Any exception,
         * including a failure to create the file, gives a null result.
         */
        protected String doInBackground(final String... args) {
            try {
                filepath = getFilePath();
                // Reads through the outer context field, not mContext. The header code shows the
                // meaning of each index: [0] is name, [1] phone, [2] email and [3] address, each
                // turned on by the text "true" in any letter case.
                setting = MyConstants.getSettings(context);
                createContactsXLSX();

            } catch (final Exception e) {
                e.printStackTrace();
                // A failed export is told as such in onPostExecute.
                return null;
            }
            return "Done";

        }



        /**
         * Writes a header row at row 0, then one row per contact at rows 1, 2 and on. Each row is
         * built from a ContactsAK filled by separate phone, email and postal queries for that
         * contact's id. The whole workbook is written to the file only after the last contact.
         */
        private String createContactsXLSX() throws IOException {
            XSSFWorkbook wb = new XSSFWorkbook();
            XSSFSheet sheet = wb
                    .createSheet(WorkbookUtil.createSafeSheetName("contactbackup"));

            // Columns go SNo, name, email, address, then the four mobiles, each shown only when
            // its setting is on. With all four settings on, the columns are 0 SNo, 1 Full Name, 2
            // Email, 3 Address and 4 to 7 Mobile 1 to 4.
            int colcount = 0;
            Row firstrow = sheet.createRow(0);
            Cell cell = firstrow.createCell(colcount);
            cell.setCellValue("SNo");
            if (setting[0].equalsIgnoreCase("true")) {
                cell = firstrow.createCell(++colcount);
                cell.setCellValue("Full Name");
            }
            if (setting[2].equalsIgnoreCase("true")) {
                cell = firstrow.createCell(++colcount);
                cell.setCellValue("Email");
            }

            if (setting[3].equalsIgnoreCase("true")) {
                cell = firstrow.createCell(++colcount);
                cell.setCellValue("Address");
            }

            if (setting[1].equalsIgnoreCase("true")) {
                cell = firstrow.createCell(++colcount);
                cell.setCellValue("Phone");
                // "Mobile 1" takes over the "Phone" column
                for (int i = 0; i < 4; i++) {
                    // colcount does not advance inside this loop, so Mobile 1 lands on the Phone
                    // column and Mobile 4 on colcount + 3. The data rows advance colcount once per
                    // number and fill exactly these columns.
                    cell = firstrow.createCell(colcount + i);
                    cell.setCellValue("Mobile " + String.valueOf(i + 1));
                }
            }
            ContentResolver contentResolver = mContext.getContentResolver();
            // Sorted by display name in the locale's collation order, so the serial numbers follow
            // alphabetical order.
            Cursor cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null,
                    "display_name COLLATE LOCALIZED ASC");
            int contactCount = 0;
            totalCount = cursor.getCount();
            // With no contacts, no workbook is written and the empty file made by getFilePath
            // stays on disk; doInBackground still returns "Done".
            if (totalCount == 0) {
                cursor.close();
                return null;
            }

            while (cursor.moveToNext()) {
                Log.d("AJAYAA", String.valueOf(contactCount) + String.valueOf(totalCount));
                ContactsAK myc = new ContactsAK();
                myc.reset();
                // Counted from 1, so it also serves as this contact's sheet row, below the header
                // at row 0.
                myc.sno = ++contactCount;
                myc.id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                myc.name = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (setting[1].equalsIgnoreCase("true")) {

                    // HAS_PHONE_NUMBER is read as text and parsed; a value above 0 means the
                    // contact has at least one number, so only then is the phone table queried.
                    if (Integer
                            .parseInt(cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                        Cursor phoneCursor = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = ?", new String[]{myc.id}, null);
                        if (phoneCursor != null) {

                            int i = 0;
                            while (phoneCursor.moveToNext()) {
                                myc.mobile[i] = phoneCursor
                                        .getString(phoneCursor
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // A blank number does not advance i, so the next number overwrites
                                // its slot. Reading stops once six non-blank numbers are stored,
                                // and only slots 0 to 3 go to the sheet.
                                if (myc.mobile[i].trim().length() != 0) {
                                    i++;
                                }
                                if (i == 6) break;

                            }
                            phoneCursor.close();
                        }
                    }
                }

                if (setting[2].equalsIgnoreCase("true")) {

                    String emailAddr = "";
                    Cursor emailCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                    + " = ?", new String[]{myc.id}, null);
                    if (emailCursor != null) {
                        while (emailCursor.moveToNext()) {
                            emailAddr = emailCursor
                                    .getString(emailCursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            // Joins all of the contact's addresses with commas and no spaces:
                            // addresses a and b give "a,b".
                            if (myc.email.length() > 0) {
                                myc.email += "," + emailAddr;
                            } else {
                                myc.email = emailAddr;
                            }
                        }
                        emailCursor.close();

                    }
                }



                if (setting[3].equalsIgnoreCase("true")) {

                    String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] params = new String[]{
                            myc.id,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                    Cursor cur = contentResolver.query(
                            ContactsContract.Data.CONTENT_URI, null, where,
                            params, null);
                    if (cur != null) {
                        // Each postal row overwrites the same fields, so a contact with several
                        // addresses keeps only the last row the cursor returns.
                        while (cur.moveToNext()) {

                            myc.poBox = cur
                                    .getString(cur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                            myc.street = cur
                                    .getString(cur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));

                            myc.city = cur
                                    .getString(cur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            myc.state = cur
                                    .getString(cur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            myc.postalCode = cur
                                    .getString(cur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            myc.country = cur
                                    .getString(cur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));


                        }
                        cur.close();
                    }
                }
                // Data cells use the same setting checks and column order as the header row, so
                // each value lines up under its title.
                Row row = sheet.createRow(contactCount);
                colcount = 0;
                cell = row.createCell(colcount);
                cell.setCellValue(contactCount);
                if (setting[0].equalsIgnoreCase("true")) {
                    cell = row.createCell(++colcount);
                    cell.setCellValue(myc.name);
                }
                if (setting[2].equalsIgnoreCase("true")) {
                    cell = row.createCell(++colcount);
                    cell.setCellValue(myc.email);
                }

                if (setting[3].equalsIgnoreCase("true")) {
                    cell = row.createCell(++colcount);
                    cell.setCellValue(myc.getAddress());
                }

                // Four mobile cells are always written when phones are on, whether or not the
                // contact has that many numbers.
                if (setting[1].equalsIgnoreCase("true")) {
                    for (int i = 0; i < 4; i++) {
                        cell = row.createCell(++colcount);
                        cell.setCellValue(myc.mobile[i]);
                    }
                }
                // Passed as a double to match the task's progress type; onProgressUpdate strips
                // the ".0" back off.
                publishProgress((double)contactCount);
            }
            cursor.close();


            // Writing only starts after every contact has been read, so the whole workbook is held
            // in memory until this point. The stream is closed even when writing fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.flush();
                wb.write(out);
                out.flush();
            }

            return "Done";
        }

        /**
         * Sets both the file and filepath fields, which the progress notification and the Open and
         * Share buttons read later.
         */
        private String getFilePath() throws IOException {

            String extension = "xlsx";
            file = new File(mContext.getExternalFilesDir(null)
                    .getAbsolutePath()
                    + "/"
                    + mContext.getResources().getString(R.string.app_name));
            Log.d("AKK", file.getAbsolutePath());
            // Builds the folder under the app's external files directory, named after the app.
            file.mkdirs();

            // The name is the operation, an underscore, then dd-MMM-yyyy-HH_mm on the 24-hour
            // clock. An export in the same minute takes the next free name, with (1), (2)...
            // before the extension, so no earlier file is replaced.
            String name = file.getAbsolutePath() + "/" + operation + "_"
                    + new SimpleDateFormat("dd-MMM-yyyy-HH_mm")
                    .format(new Date());
            file = new File(name + "." + extension);
            // createNewFile returns false when the name already exists, so the loop tries name(1),
            // name(2) and so on until a file is actually created. The returned path always points
            // to a new empty file.
            for (int n = 1; !file.createNewFile(); n++)
                file = new File(name + "(" + n + ")." + extension);

            return filepath = file.getAbsolutePath();

        }
        protected void onProgressUpdate(final Double... text) {
            super.onProgressUpdate(text);
            // Turns the progress value back into a whole number: 12.0 becomes "12". The message
            // then reads, for example, "Exporting Contacts  (12/250)".
            String curProgress = String.valueOf(text[0]).replace(".0","");
            String msg="Exporting "+ title + "  (" + curProgress+"/" +  totalCount +")" ;
            this.dialog.setMessage(msg);
            // Updates the notification once for every contact, alongside the dialog text.
            FileOpen.showNotification(mContext, "Contact To Excel", msg, file.getAbsolutePath(),true);
            Log.d("AKK", msg);


        }
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // Uses totalCount, the number of rows in the contacts cursor, so it reports the count
            // that was read rather than a count of successful rows.
            String msg = totalCount + " " + title + " Exported  Successfully.";
            Log.d("AKKKD",String.valueOf(activity.isFinishing()));
            // The progress dialog goes even while the activity is hidden or finishing.
            if ((this.dialog != null) && this.dialog.isShowing()) {
                try {
                    dialog.setMessage(msg);
                    this.dialog.dismiss();
                }catch (Exception ex){

                }

            }
            // A null result comes only from an exception in doInBackground; in that case a failure
            // notice takes the place of the success notification and dialog.
            if (result == null) {
                FileOpen.showFailure(mContext, "Contact To Excel", title);
                return;
            }
            msg += "\nFile Saved at storage " + file.getAbsolutePath();
            FileOpen.showNotification(mContext, "Contact To Excel", msg, file.getAbsolutePath(),true);
            // The open/share dialog needs a live window, so it is shown only while the activity is
            // marked visible and not finishing; otherwise the notification alone reports the path.
            if (MyConstants.isactivityVisible && !activity.isFinishing()) {
                try {
                    Log.d("AKKK",String.valueOf(activity.isFinishing()));

                    new AlertDialog.Builder(activity)
                            .setIcon(
                                    ContextCompat.getDrawable(context,
                                            R.mipmap.ic_launcher))
                            .setTitle(context.getString(R.string.app_name))
                            .setMessage(msg)
                            .setCancelable(true)
                            .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The authority is the package name plus a fixed suffix,
                                        // and it has to match a FileProvider the app declares.
                                        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer
                                        // read the file.
                                        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext()
                                                .getPackageName() + ".my.package.name.provider", file);
                                        Intent myIntent = new Intent(
                                                Intent.ACTION_VIEW);
                                        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The type is chosen by substring. An .xlsx path contains
                                        // ".xls", so it is sent as application/vnd.ms-excel.
                                        if (file.toString().contains(".pdf")) {
                                            // PDF file
                                            myIntent.setDataAndType(uri, "application/pdf");
                                        } else if (file.toString().contains(".xls") || file.toString().contains(".xlsx")) {
                                            // Excel spreadsheet
                                            myIntent.setDataAndType(uri, "application/vnd.ms-excel");
                                        } else {
                                            myIntent.setDataAndType(uri, "*/*");
}

                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
activity.startActivity(Intent.createChooser(myIntent,"Open File Using"));
                                    }catch (Exception ex){
                                        // Any failure, such as no app able to handle the intent,
                                        // ends in this toast instead of a crash.
                                        Toast.makeText(context,"Please install any Office app",Toast.LENGTH_LONG).show();
                                    }

                                }
                            }).setNegativeButton("Share File", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            // Rebuilds the file from the saved path string before building the
                            // content URI.
                            file = new File(filepath);
                            Uri uri = FileProvider.getUriForFile(
                                    context, context.getApplicationContext()
                                            .getPackageName() + ".my.package.name.provider", file);
                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            emailIntent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    context.getResources().getString(R.string.app_name)
                                            + " : Date => "
                                            + new java.util.Date().toString());
                            emailIntent
                                    .putExtra(
                                            Intent.EXTRA_TEXT,
                                            "Dear \nBackup taken from App on Date => "
                                                    + new java.util.Date());
                            // message/rfc822 steers the chooser toward email apps; the file itself
                            // goes along as the EXTRA_STREAM attachment.
                            emailIntent.setType("message/rfc822");
                            activity.startActivity(Intent
                                    .createChooser(emailIntent,
                                            "Choose an Email client :"));
                        }
                    })
                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })

                            .create().show();
                }catch (Exception ex){

                }
            }
        }

    }






}
