/*
 * Exports the device's contacts to a CSV file on a background thread, reporting progress in a
 * dialog and a notification. performExport stores the caller's context and activity and starts an
 * ExportAsyncTask only when no earlier task is pending or running. The task first creates a
 * uniquely named file, then reads each contact's name, phones, emails and postal address from the
 * contacts provider, buffers the rows and writes them in one call. When it finishes, it reports
 * failure or success; if the activity is still visible, it also offers to open or share the file
 * through a FileProvider URI. The outer fields file, filepath, operation, context and activity are
 * shared by performExport, the task and its UI callbacks.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class UtilityCSV {

    /**
     * Set by getFilePath to the absolute path of the CSV just created.
     */
    private String filepath;
    private Context context;
    /**
     * Points first at the export directory, then at the created CSV; createContactsCSV, the
     * progress notification and the open and share actions all read it.
     */
    private File file;
    /**
     * Kept so a second call can see whether an export is still pending or running.
     */
    private ExportAsyncTask task = null;
    private MainActivity activity;
    /**
     * Prefix of the file name; it is set from type before the task starts, so getFilePath reads
     * the current value.
     */
    private String operation = "Contacts";

    /**
     * context and activity are replaced before the status check, so even a call that starts
     * nothing changes the values a running task's callbacks will use.
     */
    public void performExport(Context context, String type, MainActivity activity) throws FileNotFoundException, DocumentException {
        this.context = context;
        this.activity = activity;
        Random rand = new Random();

        int rid = rand.nextInt(100000);
        // A task that is PENDING or RUNNING blocks a new one, so repeated taps give a single
        // export.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            operation = type;
            task = new ExportAsyncTask(context, type, rid, activity);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "10");
        }
    }

    /**
     * The result is "Done" on success and null on any exception; onPostExecute branches on that.
     * Progress is the 1-based number of the contact just processed.
     */
    class ExportAsyncTask extends AsyncTask<String, Double, String> {
        /**
         * Row count of the contacts query; it is the denominator shown in progress messages and
         * the count in the final message.
         */
        private int totalCount = 0;
        String[] setting = new String[4];
        CSVWriter writer = null;
        int i, colCount = 1;
        Document document;
        Paragraph titlePage;
        Context mContext;
        String title;
        int rid;
        private ProgressDialog dialog;
        private NotificationCompat.Builder mBuilder;
        private NotificationManager mNotifyManager;

        /**
         * The dialog is built on the activity's window; backing out of it only hides the dialog
         * and shows a toast, while the export keeps running.
         */
        ExportAsyncTask(Context context, String title, int rid, Activity activity) {
            this.mContext = context;
            this.title = title;
            this.rid = rid;
            this.dialog = new ProgressDialog(activity);
            this.dialog.setMessage("Exporting " + title);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(mContext, "Exporting in background", Toast.LENGTH_SHORT).
                            show();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up before any progress
            // arrives.
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // This creates the one file that createContactsCSV writes.
                filepath = getFilePath();
                setting = MyConstants.getSettings(context);
                createContactsCSV();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Releases the file handle on failure; a close error is ignored because the
                    // export has already failed.
                    if (writer != null) writer.close();
                } catch (IOException ignored) {
                }
                // A failed export is told as such in onPostExecute.
                return null;
            }
            return "Done";
        }

        /**
         * Rows are collected in memory and written by a single writeAll at the end, so an
         * exception part-way leaves the file empty, header included.
         */
        private String createContactsCSV() throws DocumentException, IOException {
            writer = new CSVWriter(new FileWriter(file));

            List<String[]> list = new ArrayList<>();
            // Header with five columns, in the same order as each row added below.
            list.add(new String[]{"SNo",
                    "Name",
                    "Phone",
                    "Email",
                    "Address"});
            ContentResolver cr = mContext.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            totalCount = cur.getCount();
            // With no contacts nothing is written, and the file is left empty.
            if (totalCount == 0) {
                cur.close();
                writer.close();
                return null;
            }
            int sno = 0;
            while (cur.moveToNext()) {

                ContactsAK contactsAK = new ContactsAK();
                contactsAK.reset();
                // sno starts at 1 and feeds both the SNo column and the progress value.
                contactsAK.sno = ++sno;
                contactsAK.id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                contactsAK.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // The provider returns this flag as text, so it is parsed; phones are queried only
                // when it is positive.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactsAK.id}, null);
                    if (pCur != null) {
                        // keep at most six non-empty numbers
                        int i = 0;
                        while (pCur.moveToNext()) {
                            // A blank number does not advance i, so the next number overwrites its
                            // slot: "111", " ", "222" end up as "111" in slot 0 and "222" in slot
                            // 1.
                            contactsAK.mobile[i] = pCur.
                                    getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (contactsAK.mobile[i].trim().length() != 0)
                                i++;
                            if (i == 6)
                                break;

                        }
                        pCur.close();
                    }
                }
                Cursor eCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contactsAK.id}, null);
                if (eCur != null) {
                    while (eCur.moveToNext()) {
                        String email = eCur
                                .getString(
                                        eCur.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Email.DATA));

                        // The first email replaces the starting value and later ones are joined
                        // with commas, so rows a@x and b@y give "a@x,b@y".
                        if (contactsAK.email.length() > 0)
                            contactsAK.email += "," + email;
                        else
                            contactsAK.email = email;
                    }
                    eCur.close();
                }

                // Selects only postal-address rows of this contact from the generic Data table,
                // with both values bound as parameters.
                String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
                String[] addrWhereParams = new String[]{contactsAK.id,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

                Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);

                if (addrCur != null) {
                    // Each postal row overwrites the fields, so a contact with several addresses
                    // keeps only the last one returned.
                    while (addrCur.moveToNext()) {
                        contactsAK.poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        contactsAK.street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        contactsAK.city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        contactsAK.state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        contactsAK.postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        contactsAK.country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    }
                    addrCur.close();
                }

                list.add(new String[]{sno + "",
                        contactsAK.name,
                        contactsAK.getMobiles(),
                        contactsAK.email,
                        contactsAK.getAddress()});
                // Cast to double because the task's progress type is Double; onProgressUpdate
                // strips the ".0" again.
                publishProgress((double) sno);
            }
            cur.close();
            writer.writeAll(list);
            writer.close();
            return "Done";
        }

        /**
         * Builds app_name under the app's external files directory and names the file
         * operation_date.csv, for example Contacts_05-Mar-2024-15_15.csv on the 24-hour clock; an
         * export in the same minute takes the next free name, Contacts_05-Mar-2024-15_15(1).csv.
         */
        private String getFilePath() throws IOException {
            // getExternalFilesDir(null) is the app's own external directory, so no storage
            // permission is needed to write here.
            file = new File(mContext.getExternalFilesDir(null).
                    getAbsolutePath() + "/"
                    + mContext.getResources().
                    getString(R.string.app_name));
            // The result is not checked; if the directory is missing, createNewFile below throws
            // IOException, and doInBackground returns null.
            file.mkdirs();
            String name = file.getAbsolutePath()
                    + "/" + operation + "_" + (new
                    SimpleDateFormat("dd-MMM-yyyy-HH_mm")).
                    format(new Date());
            file = new File(name + ".csv");
            // createNewFile returns false when the name exists, so the loop tries (1), (2) and so
            // on until one is created.
            for (int n = 1; !file.createNewFile(); n++)
                file = new File(name + "(" + n + ").csv");
            filepath = file.getAbsolutePath();
            return filepath;
        }

        @Override
        protected void onProgressUpdate(final Double... progress) {
            super.onProgressUpdate(progress);
            // A progress of 12.0 becomes "12.0" and then "12", giving a message such as "Exporting
            // Contacts  (12/250)".
            String sprogress = String.valueOf(progress[0]).replace(".0", "");
            String msg = "Exporting " + title + "  (" + sprogress + "/" + totalCount + ")";
            dialog.setMessage(msg);
            // Posted once per contact, so the notification follows the dialog even when the dialog
            // has been dismissed with back.
            FileOpen.showNotification(mContext, "Contact To CSV",
                    msg, file.getAbsolutePath(), true);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String msg = totalCount + " " + title + " Exported  Successfully.";
            // The progress dialog goes and the notification tells the end even while the
            // activity is hidden or finishing.
            if (dialog != null && dialog.isShowing()) {
                // dismiss can throw when the activity's window is already gone; the error is
                // swallowed so the notifications below still run.
                try {
                    dialog.setMessage(msg);
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
            if (result == null) {
                // Failure is reported without a file path and ends the callback before any result
                // dialog.
                FileOpen.showFailure(mContext, "Contact To CSV", title);
                return;
            }
            // Only the success message carries the saved file's path.
            msg = msg + "\nFile Saved at storage " + file.getAbsolutePath();
            FileOpen.showNotification(mContext, "Contact To CSV",
                    msg, file.getAbsolutePath(), true);
            // The result dialog is skipped when the activity is hidden or finishing, since it
            // needs a live window.
            if (MyConstants.isactivityVisible && !activity.isFinishing()) {


                if (MyConstants.isactivityVisible) {
                    new AlertDialog.
                            Builder(activity).
                            setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher)).
                            setTitle(context.getString(R.string.app_name)).
                            setMessage(msg).
                            setCancelable(true).
                            setPositiveButton("Open", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The authority must match a FileProvider declared for the
                                        // app, or getUriForFile throws and the catch shows the
                                        // toast.
                                        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // Lets the chosen viewer read the content URI without
                                        // storage access.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        if (file.toString().contains(".pdf")) {
                                            intent.setDataAndType(uri, "application/pdf");
                                        } else if (file.toString().contains(".xls") || file.toString().contains(".xlsx")) {
                                            intent.setDataAndType(uri, "application/vnd.ms-excel");
                                        } else {
                                            intent.setDataAndType(uri, "*/*");
                                        }
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(Intent.createChooser(intent, "Open File Using"));
                                    } catch (Exception e) {
                                        // Any failure, whether building the URI or finding an app
                                        // to start, ends here.
                                        Toast.makeText(context, "Please install any csv app", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).setNegativeButton("Share File", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The file is attached as EXTRA_STREAM with read permission, and the
                            // message/rfc822 type narrows the chooser to email apps.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            Uri uri = FileProvider.getUriForFile(
                                    context,
                                    context.getApplicationContext().getPackageName() + ".my.package.name.provider",
                                    file);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                            // The subject and body carry the current date through Date.toString,
                            // not the export time.
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().
                                    getString(R.string.app_name) + " : Date => " + new Date().toString());
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear \nBackup taken from App on Date => " + new Date());
                            emailIntent.setType("message/rfc822");
                            Intent chooser = Intent.createChooser(emailIntent, "Choose an Email client :");
                            activity.startActivity(chooser);

                        }
                    }).
                            setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                // Empty handler: an AlertDialog button closes the dialog by
                                // itself, so Ok just dismisses it.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).
                            create().show();
                }
            }
        }
    }
}
