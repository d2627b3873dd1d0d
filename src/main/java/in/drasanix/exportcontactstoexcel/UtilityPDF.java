/*
 * Exports the device's contacts to a PDF table in the app's external files directory, doing the
 * work in a background AsyncTask. performExport stores the context, activity and export type in
 * shared fields and starts ExportAsyncTask. The task shows a progress dialog, reserves a new file
 * in getFilePath and writes a title; createContactsPDF then fills a table whose columns follow
 * four saved settings. Each contact row updates the dialog and a notification. At the end the task
 * dismisses the dialog, posts a final notification and, if the activity is visible, offers to open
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class UtilityPDF {
    /**
     * Replaced on every performExport call; the task reads this outer field, not its own mContext,
     * when it loads the settings and builds the result dialog.
     */
    private Context context;
    private ExportAsyncTask task = null;
    private String operation = "Contacts";
    /**
     * Written by getFilePath and then used by doInBackground to open the PDF output stream.
     */
    private String filepath;
    private MainActivity activity;
    /**
     * First holds the export directory, then the reserved PDF file. onProgressUpdate and
     * onPostExecute read it, so getFilePath must have run before the first progress update.
     */
    private File file;

    /**
     * Only one export runs per instance. A call that comes while the previous task is still
     * pending or running is ignored, and so is its type. The notification id is random in
     * 0..99999, and the task keeps it but never reads it.
     */
    public void performExport(Context context, String type, MainActivity activity) throws FileNotFoundException,
            DocumentException {
        // These two fields are replaced even when the call below is ignored. A task that is
        // already running reads the outer activity and context fields, so it then uses the newest
        // ones for its settings and its result dialog.
        this.context=context;
        this.activity=activity;
        Random r = new Random();
        int rid = r.nextInt(100000);
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            this.operation = type;
            task = new ExportAsyncTask(context,type,rid,activity);
            // The parallel pool is used so the export does not have to wait behind other
            // AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "10");
        }
    }

    /**
     * Header cells pass border width 2 and data cells pass 1, both with colspan 1. The fixed
     * padding of 10 applies to every cell.
     */
    public PdfPCell createCell(String content, float borderWidth, int colspan,
                               int alignment) {
        PdfPCell cell = new PdfPCell(new Phrase(content));
        cell.setBorderWidth(borderWidth);
        cell.setColspan(colspan);
        cell.setHorizontalAlignment(alignment);
        cell.setPadding(10.0f);
        return cell;
    }

    /**
     * onPreExecute shows the dialog on the UI thread, and doInBackground builds the PDF off it.
     * onProgressUpdate and onPostExecute run on the UI thread again and read totalCount, which
     * createContactsPDF sets before its first progress call.
     */
    class ExportAsyncTask extends AsyncTask<String, Double, String> {
        String title;
        Context mContext;
        private ProgressDialog dialog;
        private int totalCount = 0;
        int rid;
        int index;
        Document document;
        Paragraph titlePage;
        String[] setting = new String[4];
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;

        ExportAsyncTask(Context context, String title, int rid,Activity activity) {
            mContext = context;
            this.title = title;
            this.rid = rid;
            // The dialog is tied to the activity passed in, so it can only be shown while that
            // activity's window exists.
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Exporting " + title);
            // Touches outside the dialog are ignored. The back key still cancels it, which only
            // hides the dialog and shows a toast; the task keeps running.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(mContext, "Exporting in background", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // The Double count is turned back into a whole number for display: 12.0 becomes "12",
            // giving "Exporting Contacts  (12/250)" when totalCount is 250.
            String progress = String.valueOf(values[0]).replace(".0", "");
            String msg = "Exporting " + title + "  (" + progress + "/" + totalCount + ")";
            dialog.setMessage(msg);
            FileOpen.showNotification(mContext, "Contact To PDF", msg, file.getAbsolutePath(), true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Any failure, such as a missing permission or an I/O error, is printed and closes the
            // file's stream; onPostExecute then tells that the export failed.
            FileOutputStream out = null;
            try {
                // getFilePath creates the empty file first so that its name is reserved; the
                // FileOutputStream below then writes into that same file.
                filepath=getFilePath();
                Font f = new Font(Font.FontFamily.TIMES_ROMAN, 18.0f, Font.BOLD);
                // The four entries are read in order Name, Phone, Email, Address. Each must be
                // non-null because createContactsPDF calls equalsIgnoreCase on all of them.
                setting = MyConstants.getSettings(context);
                titlePage = new Paragraph();
                titlePage.setFont(f);
                titlePage.setAlignment(Paragraph.ALIGN_CENTER);
                // The export type heads the page, for example "Contacts List", followed by two
                // blank lines.
                titlePage.add(operation+" List\n\n");
                document = new Document(PageSize.A4);
                // iText needs the writer bound to the document before open(), and open() before
                // any add(). Reordering these steps throws a DocumentException.
                PdfWriter.getInstance(document, out = new FileOutputStream(filepath));
                document.open();
                document.add(titlePage);
                // Its return value is not checked, so an address book with no contacts still ends
                // as "Done" and is reported as 0 contacts exported successfully.
                createContactsPDF();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
                return null;
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The message is built before the result is checked. On failure it is dropped and
            // showFailure is shown instead.
            String msg = totalCount + " " + title + " Exported  Successfully.";
            // The progress dialog goes and the notification tells the end even while the
            // activity is hidden or finishing.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.setMessage(msg);
                    dialog.dismiss();
                } catch (Exception e) {}
            }
            if (s == null) {
                FileOpen.showFailure(mContext, "Contact To PDF", title);
                return;
            }
            msg += "\nFile Saved at storage "+file.getAbsolutePath();
            FileOpen.showNotification(mContext, "Contact To PDF", msg, file.getAbsolutePath(), true);
            // The dialog is shown only when the app marks its activity as visible and that
            // activity is not finishing. Otherwise the notification is the only sign that the
            // export finished.
            if (MyConstants.isactivityVisible && !activity.isFinishing()) {
                if(MyConstants.isactivityVisible)
                    new AlertDialog.Builder(activity)
                        .setIcon(ContextCompat.getDrawable(context,R.mipmap.ic_launcher))
                        .setTitle(context.getString(R.string.app_name))
                        .setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The authority is the package name plus a fixed suffix. It
                                    // must match a FileProvider declared under that name, and the
                                    // file must lie in a path that provider exposes, or
                                    // getUriForFile throws.
                                    Uri uri = FileProvider.getUriForFile(context,
                                            context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The MIME type is picked by a substring of the path. A file
                                    // from this export ends in .pdf, so it opens as
                                    // application/pdf.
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
                                    // Any exception in this block, including a FileProvider path
                                    // error, ends in this toast.
                                    Toast.makeText(context, "Please install any pdf app", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Share File", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Uri uri = FileProvider.getUriForFile(context,
                                        context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.putExtra(Intent.EXTRA_STREAM, uri);
                                i.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) + " : Date => " + new Date().toString());
                                i.putExtra(Intent.EXTRA_TEXT, "Dear \nBackup taken from App on Date => " + new Date());
                                // The message/rfc822 type narrows the chooser toward email apps.
                                // The read-grant flag lets the chosen app read the content URI.
                                i.setType("message/rfc822");
                                activity.startActivity(Intent.createChooser(i, "Choose an Email client :"));
                            }
                        })
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create()
                        .show();
            }
        }

        /**
         * Looks up a phone number through PhoneLookup and returns the first matching display name.
         * It returns null when the query gives no cursor or no row matches.
         */
        public String getContactName(Context context, String phoneNumber) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            }
            String contactName = null;
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            // The cursor cannot be null at this point, because the null case has already returned.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return contactName;
        }

        /**
         * Builds the table and closes the document. With zero contacts it closes the document with
         * the title alone.
         */
        private String createContactsPDF() throws DocumentException {
            // The column count is the serial-number column plus one per "true" setting. For
            // example, Name, Phone and Address on with Email off gives 4 columns.
            int columns = 1;
            for (String aSetting : setting) {
                if (aSetting.equalsIgnoreCase("true")) {
                    columns++;
                }
            }
            PdfPTable table = new PdfPTable(columns);
            // The serial column gets weight 1 and each other column weight 2. With 4 columns the
            // weights are {1,2,2,2}, so SNo takes 1/7 of the page width.
            int[] widths=new int[columns];
            widths[0]=1;
            for (int i=1;i<columns;i++){
                widths[i]=2;
            }
            table.setWidths(widths);
            table.setWidthPercentage(100.0f);
            // Headers are added in the same order as the data cells below. PdfPTable wraps to a
            // new row after each columns cells, so the two orders must match or cells shift
            // between columns.
            table.addCell(createCell("SNo", 2f, 1, PdfPCell.ALIGN_CENTER));
            if (setting[0].equalsIgnoreCase("true"))
                table.addCell(createCell("Name", 2f, 1, PdfPCell.ALIGN_CENTER));
            if (setting[1].equalsIgnoreCase("true"))
                table.addCell(createCell("Phone", 2f, 1, PdfPCell.ALIGN_CENTER));
            if (setting[2].equalsIgnoreCase("true"))
                table.addCell(createCell("Email", 2f, 1, PdfPCell.ALIGN_CENTER));
            if (setting[3].equalsIgnoreCase("true"))
                table.addCell(createCell("Address", 2f, 1, PdfPCell.ALIGN_CENTER));
            ContentResolver cr = mContext.getContentResolver();
            // Contacts are sorted by display name with localized collation. If the query returns a
            // null cursor, getCount throws, and doInBackground catches that as a failed export.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            totalCount = cur.getCount();
            if (totalCount == 0) {
                cur.close();
                document.close();
                return null;
            }
            // This local counter, not the field of the same name, numbers the rows from 1 and
            // drives the progress updates.
            int index = 0;

            while (cur.moveToNext()) {
                ContactsAK contactsAK = new ContactsAK();
                contactsAK.reset();
                index++;
                contactsAK.sno = index;
                contactsAK.id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                contactsAK.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (setting[1].equalsIgnoreCase("true")) {
                    // HAS_PHONE_NUMBER is read as a numeric string, so the phone query runs only
                    // when the value is above 0.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactsAK.id}, null
                        );
                        if (pCur != null) {
                            // ti moves on only after a non-blank number, so a blank number is
                            // overwritten by the next one. The loop stops once six non-blank
                            // numbers fill slots 0 to 5.
                            int ti = 0;
                            while (pCur.moveToNext()) {
                                contactsAK.mobile[ti] = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (contactsAK.mobile[ti].trim().length() != 0)
                                    ti++;
                                if (ti == 6)
                                    break;
                            }
                            pCur.close();
                        }
                    }
                }
                // All emails are kept and joined with commas in cursor order. For example, a@x
                // then b@y gives "a@x,b@y".
                if (setting[2].equalsIgnoreCase("true")) {
                    Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactsAK.id}, null);
                    if (emailCur != null) {
                        while (emailCur.moveToNext()) {
                            String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (contactsAK.email.length() > 0) {
                                contactsAK.email = contactsAK.email + "," + email;
                            } else {
                                contactsAK.email = email;
                            }
                        }
                        emailCur.close();
                    }
                }
                if (setting[3].equalsIgnoreCase("true")) {
                    String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] addrWhereParams = new String[]{contactsAK.id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                    Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
                    if (addrCur != null) {
                        // Each postal row overwrites the address fields, so when a contact has
                        // several addresses only the last row read ends up in the PDF.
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
                }
                // One data row is written per contact, using the same column order as the header.
                table.addCell(createCell(contactsAK.sno + "", 1, 1, PdfPCell.ALIGN_CENTER));
                if (setting[0].equalsIgnoreCase("true"))
                    table.addCell(createCell(contactsAK.name, 1, 1, PdfPCell.ALIGN_LEFT));
                if (setting[1].equalsIgnoreCase("true"))
                    table.addCell(createCell(contactsAK.getMobiles(), 1, 1, PdfPCell.ALIGN_LEFT));
                if (setting[2].equalsIgnoreCase("true"))
                    table.addCell(createCell(contactsAK.email, 1, 1, PdfPCell.ALIGN_LEFT));
                if (setting[3].equalsIgnoreCase("true"))
                    table.addCell(createCell(contactsAK.getAddress(), 1, 1, PdfPCell.ALIGN_LEFT));
                // Progress is sent after each contact, so the dialog counts from 1 up to
                // totalCount.
                publishProgress((double) index);
            }
            cur.close();
            // The whole table is kept in memory and added once after the last contact. Closing the
            // document then finishes the PDF and closes its output stream.
            document.add(table);
            document.close();
            return "Done";
        }

        private String getFilePath() throws IOException {
            // The directory is named after the app-name string under the app's external files
            // directory. mkdirs does nothing if it already exists.
            file=new File(mContext.getExternalFilesDir(null).getAbsolutePath()+"/"+mContext.getResources().getString(R.string.app_name));
            file.mkdirs();
            // The name has minute resolution on the 24-hour clock. An export of the same type in
            // the same minute takes the next free name, with (1), (2)... before ".pdf".
            String name=file.getAbsolutePath()+"/"+operation+"_"+ new SimpleDateFormat("dd-MMM-yyyy-HH_mm").format(new Date());
            file=new File(name+".pdf");
            for (int n = 1; !file.createNewFile(); n++)
                file=new File(name+"("+n+").pdf");
            filepath=file.getAbsolutePath();
            return filepath;
        }
    }
}
