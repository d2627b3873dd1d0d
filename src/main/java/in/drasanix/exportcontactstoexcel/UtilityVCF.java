/*
 * Exports every contact as vCard text into one .vcf file in the app's external files directory,
 * doing the work in a background AsyncTask. performExport stores the context, activity and export
 * type in shared fields and starts ExportAsyncTask. doInBackground reserves a new file in
 * getFilePath. createContactVCF then walks the contacts sorted by display name, reads each
 * contact's vCard from the contacts provider and appends it to that file. Progress goes to a
 * dialog and a notification after each contact. The end is shown as a notification and, when the
 * activity is visible, as a dialog offering to open or share the file.
 */
package in.drasanix.exportcontactstoexcel;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class UtilityVCF {
    private Context context;
    private ExportAsyncTask task = null;
    private String operation = "Contacts";
    private String filepath,name;
    /**
     * Both name and currentCount are written by the loop in createContactVCF; currentCount is the
     * zero-based position of the contact being exported.
     */
    private int currentCount;
    private MainActivity activity;
    private File file;

    /**
     * This follows the same rule as the PDF export. A call made while a task is pending or running
     * is ignored, but context and activity are still replaced, and the running task reads them.
     */
    public void performExport(Context context, String type, MainActivity activity) {
        this.context = context;
        this.activity = activity;
        Random r = new Random();
        int rid = r.nextInt(100000);
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            this.operation = type;
            task = new ExportAsyncTask(context, type, rid, activity);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "10");
        }
    }

    /**
     * This task has the same life cycle as the PDF task. totalCount is set in createContactVCF
     * before any progress is published, and file is set by getFilePath before that.
     */
    class ExportAsyncTask extends AsyncTask<String, Double, String> {
        String title;
        Context mContext;
        private ProgressDialog dialog;
        private int totalCount = 0;
        int rid;
        int index;
        String[] setting = new String[4];
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;

        ExportAsyncTask(Context context, String title, int rid, Activity activity) {
            mContext = context;
            this.title = title;
            this.rid = rid;
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Exporting " + title);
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
            // A count of 7.0 is shown as "7", giving for example "Exporting Contacts  (7/120)".
            String progress = String.valueOf(values[0]).replace(".0", "");
            String msg = "Exporting " + title + "  (" + progress + "/" + totalCount + ")";
            dialog.setMessage(msg);
            FileOpen.showNotification(mContext, "Contact To VCF", msg, file.getAbsolutePath(), true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                filepath=getFilePath();
                // The settings are loaded here, but createContactVCF writes each contact's full
                // vCard whatever they say.
                setting = MyConstants.getSettings(context);
                createContactVCF();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed export is told as such in onPostExecute.
                return null;
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            String msg = totalCount + " " + title + " Exported  Successfully.";
            // This dismiss has no visibility or finishing check, so the dialog goes even while the
            // activity is hidden; it can throw if the window has already gone.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.setMessage(msg);
                    dialog.dismiss();
                } catch (Exception e) {}
            }
            if (s == null) {
                FileOpen.showFailure(mContext, "Contact To VCF", title);
                return;
            }
            msg += "\nFile Saved at storage " + file.getAbsolutePath();
            FileOpen.showNotification(mContext, "Contact To VCF", msg, file.getAbsolutePath(), true);
            Log.d("AKAKK",MyConstants.isactivityVisible+"");
            // Only the visibility flag is checked here, so the result dialog is built on the
            // stored activity whenever that flag is set.
            if(MyConstants.isactivityVisible)
                new AlertDialog.Builder(activity)
                    .setIcon(ContextCompat.getDrawable(context,R.mipmap.ic_launcher))
                    .setTitle(context.getString(R.string.app_name))
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Uri uri = FileProvider.getUriForFile(context,
                                        context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // This export's file ends in .vcf, so it normally opens as
                                // text/x-vcard. That branch is reached only when no earlier
                                // contains check matches another part of the path.
                                if (file.toString().contains(".pdf")) {
                                    intent.setDataAndType(uri, "application/pdf");
                                } else if (file.toString().contains(".xls") || file.toString().contains(".xlsx")) {
                                    intent.setDataAndType(uri, "application/vnd.ms-excel");
                                } else if (file.toString().endsWith(".vcf")) {
                                    intent.setDataAndType(uri, "text/x-vcard");
                                } else {
                                    intent.setDataAndType(uri, "*/*");
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(Intent.createChooser(intent, "Open File Using"));
                            } catch (Exception e) {
                                Toast.makeText(context, "Please install any vcf app", Toast.LENGTH_LONG).show();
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

        private String createContactVCF() {
            ContentResolver cr = context.getContentResolver();
            // A null cursor, for example without contacts permission, throws here. doInBackground
            // catches it, the file is left empty and the export is told as failed.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // The loop is driven by the count, not by the return value of moveToNext. The cursor
            // is moved after each contact, so its position stays in step with currentCount.
            cur.moveToFirst();
            totalCount = cur.getCount();
            for (currentCount = 0; currentCount < totalCount; currentCount++) {
                // The lookup key appended to CONTENT_VCARD_URI makes the provider return the vCard
                // of this single contact.
                String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                try {
                    // A failure for one contact is logged and that contact is skipped. The loop
                    // goes on, and the progress count still includes the skipped contact.
                    AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    byte[] buf;
                    // Closing the stream closes the descriptor too.
                    try (InputStream in = fd.createInputStream()) {
                        buf = readBytes(in);
                    }
                    // The bytes are decoded and then encoded again with the platform default
                    // charset.
                    String s = new String(buf);
                    // Opened in append mode, so the cards follow one another in one file; each
                    // export has a file of its own. It is closed even when the write fails.
                    try (FileOutputStream fout = new FileOutputStream(filepath, true)) {
                        fout.write(s.getBytes());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("AK Error", " " + e.getMessage());
                }
                cur.moveToNext();
                publishProgress((double) (currentCount + 1));
            }
            cur.close();
            return "Done";
        }

        /**
         * Reads the stream in 1024-byte chunks until read returns -1 and returns everything read.
         * An empty stream gives an empty array.
         */
        public byte[] readBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        }

        private String getFilePath() throws IOException {
            // This is the same app-named directory as the PDF export, so both kinds of file sit
            // side by side.
            file = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/" + mContext.getResources().getString(R.string.app_name));
            file.mkdirs();
            // This uses the same minute-resolution, 24-hour name as the PDF export; an export in
            // the same minute takes the next free name, so no cards are appended to an earlier file.
            String name = file.getAbsolutePath() + "/" + operation + "_" + new SimpleDateFormat("dd-MMM-yyyy-HH_mm").format(new Date());
            file = new File(name + ".vcf");
            for (int n = 1; !file.createNewFile(); n++)
                file = new File(name + "(" + n + ").vcf");
            filepath = file.getAbsolutePath();
            return filepath;
        }
    }
}
