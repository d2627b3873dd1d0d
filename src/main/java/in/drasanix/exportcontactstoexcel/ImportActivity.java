/*
 * Imports phone contacts from an .xlsx workbook in three steps: pick a file, pick a sheet, then
 * map header columns to contact fields. Choosing a file opens an InputStream in the stream field,
 * and LoadSheetColumnsAsyncTask parses it into the workbook field and fills the sheet spinner.
 * Choosing a sheet sets sheet, rowsCount and formulaEvaluator and loads the header cells into the
 * field spinners. ContactImportNotificationAsyncTask later reads those same fields and spinner
 * positions off the UI thread, inserting one contact per data row and reporting progress in a
 * dialog, on the progress button and in a notification. The import task must therefore start only
 * after a sheet has been chosen, and the sheet must not change while it runs.
 */
package in.drasanix.exportcontactstoexcel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportActivity extends AppCompatActivity {

    /**
     * Holds the application context, which is used for toasts, drawables and strings; dialogs are
     * built with the activity instead.
     */
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Written by LoadSheetColumnsAsyncTask on a background thread and read on the UI thread when a
     * sheet is chosen.
     */
    private XSSFWorkbook workbook;
    private FormulaEvaluator formulaEvaluator;
    /**
     * The chosen sheet, which the import task reads row by row; it is replaced each time another
     * sheet is selected.
     */
    private XSSFSheet sheet;
    /**
     * Shown in place of btnImportNow while an import runs, and it also carries the "r/total"
     * progress text.
     */
    private Button btnImportingProgress;
    /**
     * True from onCreate until onDestroy. The import task checks it so that an import finishing
     * after the activity is gone only posts its notification.
     */
    boolean isrunning;
    private LinearLayout llmapping;
    private LinearLayout llsheetnames;
    private Button btnImportNow;
    /**
     * Set to the last row index plus one; the import loop stops below it and the progress total is
     * this minus one.
     */
    private int rowsCount;
    private TextView tvFileName;

    private Spinner spinnerName, spinnerEmail, spinnerMobile1, spinnerMobile2, spinnerMobile3, spinnerMobile4, spinnerAddress, spinnerSheetNames;
    /**
     * Entry 0 is the placeholder, so spinner position p refers to sheet column p - 1.
     */
    private String[] columnNames;
    private Toast toast;
    String[] sheetNameArray;

    /**
     * Opened when a file is chosen and consumed once by the workbook parser. Each new file choice
     * replaces it.
     */
    InputStream stream;
    File fileXLS;

    private ProgressDialog progressDialog;
    /**
     * Kept so onBackPressed can tell whether an import is still pending or running, and can cancel
     * it.
     */
    private ContactImportNotificationAsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        context = getApplicationContext();
        isrunning = true;
        contentResolver = getContentResolver();
        btnImportingProgress = findViewById(R.id.btnImportingProgress);
        // Tapping this button only repeats a toast. The previous toast is cancelled first, so
        // repeated taps don't queue up long toasts.
        btnImportingProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, "Already Importing wait..", Toast.LENGTH_LONG);
                toast.show();
            }
        });

        llmapping = findViewById(R.id.llmapping);
        llsheetnames = findViewById(R.id.llsheetnames);
        btnImportNow = findViewById(R.id.btnImportNow);
        tvFileName = findViewById(R.id.tvFileName);
        tvFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFileDialog();
            }
        });
        findViewById(R.id.imageViewBrowse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFileDialog();
            }
        });
        spinnerSheetNames = findViewById(R.id.spinnerSheetNames);
        spinnerName = findViewById(R.id.spinnerName);
        spinnerEmail = findViewById(R.id.spinnerEmail);
        spinnerAddress = findViewById(R.id.spinnerAddress);
        spinnerMobile1 = findViewById(R.id.spinnerMobile1);
        spinnerMobile2 = findViewById(R.id.spinnerMobile2);
        spinnerMobile3 = findViewById(R.id.spinnerMobile3);
        spinnerMobile4 = findViewById(R.id.spinnerMobile4);

        spinnerSheetNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "---Select---" placeholder, so the mapping step stays hidden
                // until a real sheet is picked.
                if (i < 1) {
                    llmapping.setVisibility(View.INVISIBLE);
                } else {
                    llmapping.setVisibility(View.VISIBLE);
                    // The spinner is offset by the placeholder: with sheets "Sheet1" and "Sheet2",
                    // position 2 selects getSheetAt(1).
                    sheet = workbook.getSheetAt(i - 1);
                    formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
                    // Row 0 is taken as the header row; its cells become the column choices
                    // offered to every field spinner. The count runs to the last row, empty rows
                    // between included.
                    rowsCount = sheet.getLastRowNum() + 1;
                    if (rowsCount > 0) {
                        Row row = sheet.getRow(0);
                        // When the sheet has no row 0, the field spinners keep the adapters they
                        // already had.
                        if (row == null) return;
                        // getLastCellNum is -1 for a row without cells; clamping it to 0 leaves
                        // only the placeholder to choose.
                        int cells = Math.max(row.getLastCellNum(), 0);
                        columnNames = new String[cells + 1];
                        columnNames[0] = "---Select---";
                        // Runs to the last header cell, so a blank cell between column names
                        // keeps every later column at its real index.
                        for (int j = 0; j < cells; j++) {
                            String columnName = getCellAsString(row, j, formulaEvaluator);
                            columnNames[j + 1] = columnName;
                        }
                        // One shared adapter for all seven spinners. With headers "Name" and
                        // "Phone", the choices are "---Select---", "Name" and "Phone", and picking
                        // "Phone" (position 2) later reads column 1 of each row.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ImportActivity.this, android.R.layout.simple_spinner_item, columnNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spinnerName.setAdapter(adapter);
                        spinnerEmail.setAdapter(adapter);
                        spinnerAddress.setAdapter(adapter);
                        spinnerMobile1.setAdapter(adapter);
                        spinnerMobile2.setAdapter(adapter);
                        spinnerMobile3.setAdapter(adapter);
                        spinnerMobile4.setAdapter(adapter);
                    } else {
                        Toast.makeText(context, "Sheet Does Not Contains Row 1 with Coloumns Names", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        btnImportNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the Name mapping is required; the email, address and mobile fields may stay
                // on the placeholder and then import as null.
                if (spinnerName.getSelectedItemPosition() < 1) {
                    new AlertDialog.Builder(ImportActivity.this)
                            .setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher))
                            .setTitle(getString(R.string.app_name))
                            .setMessage("Map the Name Coloumns for importing contacts fields in step 3.")
                            .setPositiveButton("Ok", null)
                            .create().show();
                    return;
                }
                Random rand = new Random();
                // A random id from 0 to 99999 is used as this import's notification id, so its
                // start, progress and completion updates all replace one notification.
                int n = rand.nextInt(100000);
                task = new ContactImportNotificationAsyncTask(ImportActivity.this,
                        "Importing Contacts", n);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);
            }
        });


        MobileAds.initialize(getApplicationContext(), context.getString(R.string.app_id));
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }

    /**
     * Lets the user pick a workbook and then starts parsing it. Below Android M it browses the
     * public Downloads folder with FileDialogClass and opens the file directly. From M on it asks
     * the system document picker for .xlsx files, and the result arrives in onActivityResult under
     * request code 400.
     */
    private void loadFileDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            File mPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
            FileDialogClass fdc = new FileDialogClass(this, mPath);
            fdc.addFileListener(new FileDialogClass.FileSelectedListener() {
                public void fileSelected(final File file) {

                    fileXLS = file;
                    tvFileName.setText("1. Select File  -  " + file.getName());
                    try {
                        // The stream is read later by LoadSheetColumnsAsyncTask; if opening fails,
                        // there is no stream and loading tells that the file can't be read.
                        stream = new FileInputStream(fileXLS);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        stream = null;
                    }
                    llsheetnames.setVisibility(View.VISIBLE);
                    // The dialog and parsing run right away here, because this path needs no
                    // activity result.
                    LoadSheetColumnsAsyncTask task = new LoadSheetColumnsAsyncTask(ImportActivity.this, "Loading Sheets..", 3);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);


                }
            });
            fdc.showDialog();
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            startActivityForResult(intent, 400);

        }
    }


    /**
     * Returns the cell's value as display text using DataFormatter, so a numeric cell comes back
     * as text rather than a double. A null row throws inside the try and yields the initial empty
     * string. A missing cell is formatted by DataFormatter as an empty string.
     */
    protected String getCellAsString(Row row, int c, FormulaEvaluator formulaEvaluator) {
        String value = "";
        try {
            Cell cell = row.getCell(c);
            DataFormatter formatter = new DataFormatter();
            value = formatter.formatCellValue(cell);
        } catch (NullPointerException e) {
            Log.d("akkk",e.toString());
        }
        return value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 400 is the one used by loadFileDialog. A cancelled picker delivers null
        // data and falls through to the toast.
        if (requestCode == 400 && data != null) {
            Uri uri = data.getData();
            int length = 20;
            // Long paths are shortened to their last 20 characters after "...", so a 35-character
            // path shows characters 15 to 34.
            if (uri.getPath().length() <= 20)
                length = 0;
            try {
                tvFileName.setText("1. Select File  -  ..." + uri.getPath().substring(uri.getPath().length() - length));
                // The stream comes from the content resolver because the picker returns a content
                // URI, not a file path.
                stream = getBaseContext().getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                stream = null;
            }
            llsheetnames.setVisibility(View.VISIBLE);
            LoadSheetColumnsAsyncTask task = new LoadSheetColumnsAsyncTask(ImportActivity.this, "Loading Sheets..", 3);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);

        } else
            Toast.makeText(context, "No File Selected", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the import task know that the activity's views and dialogs should no longer be
        // touched.
        isrunning = false;

    }

    @Override
    public void onBackPressed() {

        // While an import is pending or running, Back offers a choice instead of finishing the
        // activity.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            new AlertDialog.Builder(this).setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher))
                    .setTitle(context.getString(R.string.app_name))
                    .setMessage("Enter Your Choice.")
                    .setPositiveButton("1. Import In Background", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opening the home screen moves the app to the background without
                            // finishing this activity, so the import continues and its
                            // notification keeps showing progress.
                            startActivity(new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME));
                        }
                    })
                    .setNegativeButton("2. Cancel Importing Contacts", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling makes isCancelled true, so the row loop stops before the
                            // next row; contacts already inserted stay. A cancelled AsyncTask
                            // calls onCancelled instead of onPostExecute, so the buttons are
                            // restored here and no completion notification is posted.
                            task.cancel(true);
                            task = null;

                            btnImportingProgress.setVisibility(View.GONE);
                            btnImportNow.setVisibility(View.VISIBLE);

                        }
                    })
                    .create().show();
        } else {
            finish();
        }
    }

    /**
     * Inserts one contact per data row of the chosen sheet on a thread-pool thread. onPreExecute
     * posts the start notification and shows the dialog. Each finished row updates the dialog, the
     * progress button and the notification with the row index. onPostExecute posts the completion
     * notification and, while the activity is alive, reports the number of contacts inserted.
     */
    public class ContactImportNotificationAsyncTask extends AsyncTask<Integer, Double, Void> {

        /**
         * This is the activity passed in by the button handler, which is required for the
         * AlertDialogs built here.
         */
        private final Context mContext;
        private final String mTitle;
        private final int mId;

        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;
        private int contactCount;
        private ProgressDialog dialog;


        public ContactImportNotificationAsyncTask(Context context, String title, int id) {
            mContext = context;
            mTitle = title;
            mId = id;
            dialog = new ProgressDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            // Backing out of the progress dialog only closes the dialog; the import keeps running,
            // and this alert points the user to the notification.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    new AlertDialog.Builder(mContext)
                            .setIcon(ContextCompat.getDrawable(mContext, R.mipmap.ic_launcher))
                            .setTitle(getString(R.string.app_name))
                            .setMessage("Importing Contacts in Progress..Check Progress Status on Notification Bar.")
                            .setPositiveButton("Ok", null)
                            .create().show();
                }
            });
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // Collects only the contacts whose insert succeeded.
            ArrayList<ContactBean> contactList = new ArrayList<>();
            // Starts at 1 to skip the header row and runs to the last row, gaps included; a
            // cancelled import stops before the next row.
            for (int r = 1; r < rowsCount && !isCancelled(); r++) {
                ContactBean contact = new ContactBean();
                Row row = sheet.getRow(r);
                if (row == null)
                    continue;

                int cells = row.getPhysicalNumberOfCells();
                // The mapping is read again for every cell, but the result depends only on the
                // row, so the last pass decides the contact. A row with no physical cells, or with
                // all its mapped fields empty, inserts no contact and is not counted.
                for (int c = 0; c < cells; c++) {
                    // A selected position p reads sheet column p - 1, so position 1 reads column
                    // 0.
                    if (spinnerName.getSelectedItemPosition() > 0)
                        contact.name = getCellAsString(row, spinnerName.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.name = null;
                    Log.d("importak",String.valueOf(spinnerName.getSelectedItemPosition()));
                    if (spinnerEmail.getSelectedItemPosition() > 0)
                        contact.email = getCellAsString(row, spinnerEmail.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.email = null;
                    if (spinnerAddress.getSelectedItemPosition() > 0)
                        contact.city = getCellAsString(row, spinnerAddress.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.city = null;

                    if (spinnerMobile1.getSelectedItemPosition() > 0)
                        contact.mobile[0] = getCellAsString(row, spinnerMobile1.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.mobile[0] = null;
                    if (spinnerMobile2.getSelectedItemPosition() > 0)
                        contact.mobile[1] = getCellAsString(row, spinnerMobile2.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.mobile[1] = null;
                    if (spinnerMobile3.getSelectedItemPosition() > 0)
                        contact.mobile[2] = getCellAsString(row, spinnerMobile3.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.mobile[2] = null;
                    if (spinnerMobile4.getSelectedItemPosition() > 0)
                        contact.mobile[3] = getCellAsString(row, spinnerMobile4.getSelectedItemPosition() - 1, formulaEvaluator);
                    else
                        contact.mobile[3] = null;

                }
                // The contact is written through the activity's ContentResolver; only a true
                // result adds it to contactList.
                if (ContactHelper.insertContact(contentResolver, contact))
                    contactList.add(contact);

                // Progress reports the row index, not the number inserted, and rows that are
                // absent skip this call because of the continue above.
                publishProgress((double) r);

            }
            // The contacts actually inserted, for the completion messages.
            contactCount = contactList.size();


            return null;
        }

        /**
         * Must run before any of the notification methods, since they all use mBuilder and
         * mNotifyManager; onPreExecute calls it first.
         */
        private void initNotification() {
            mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(mContext, null);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Posted before the isrunning check, so the user still gets the result in the
            // notification after the activity is destroyed.
            setCompletedNotification();
            if (!isrunning) {
                return;
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The buttons are swapped back so another import can be started.
            btnImportNow.setVisibility(View.VISIBLE);
            btnImportingProgress.setVisibility(View.GONE);
            new AlertDialog.Builder(mContext)
                    .setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher))
                    .setTitle(getString(R.string.app_name))
                    .setMessage(contactCount + " Contacts Imported Successfully.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).setNegativeButton("Open Contact", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens the system contact picker so the imported contacts can be checked.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivity(intent);
                }
            })
                    .create().show();


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the notification exists before the
            // first progress update.
            initNotification();
            setStartedNotification();
            btnImportNow.setVisibility(View.GONE);
            btnImportingProgress.setVisibility(View.VISIBLE);
            dialog.setMessage("Importing Contacts...");
            dialog.show();
        }


        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // The value is the row index r sent by doInBackground.
            int value = values[0].intValue();
            if (value == 0) // setProgressNotification
            {
                setProgressNotification();
            }

            updateProgressNotification(value);
        }

        /**
         * Replaces the progress notification under the same mId: setProgress(0, 0, false) removes
         * the bar. A tap opens MainActivity with the result text in the "msg" extra, built on top
         * of its parent stack, and auto-cancel dismisses the notification after the tap.
         */
        private void setCompletedNotification() {
            String updateDetails = contactCount + " Contact Imported Successfully";
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setProgress(0, 0, false)
                    .setContentTitle(mTitle)
                    .setContentText(updateDetails);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent resultIntent = new Intent(ImportActivity.this, MainActivity.class);
            resultIntent.putExtra("msg", updateDetails);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ImportActivity.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setSound(defaultSoundUri);
            mBuilder.setAutoCancel(true);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        private void setProgressNotification() {
            // Sets the initial title for the notification
            mBuilder.setContentTitle(mTitle)
                    .setContentText("Download in progress")
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        private void setStartedNotification() {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(mTitle)
                    .setContentText("Importing Contacts Please wait..");
            // Posts the first notification under mId; the later updates replace it.
            mNotifyManager.notify(mId, mBuilder.build());
        }

        private void updateProgressNotification(int value) {

            // With data rows 1 to 10 this shows "3/10 Importing Contacts..." for row 3.
            String progressUpdate = value + "/" + (rowsCount - 1) + " Importing Contacts...";
            // Runs on the UI thread through onProgressUpdate, so views can be changed here.
            btnImportingProgress.setText(progressUpdate);
            if (dialog != null && dialog.isShowing()) {
                dialog.setMessage(progressUpdate);
            }
            mBuilder.setContentText(progressUpdate);
            // The bar runs over the data rows, and the shown notification follows each row.
            mBuilder.setProgress(rowsCount - 1, value, false);
            mNotifyManager.notify(mId, mBuilder.build());
        }


    }

    /**
     * Parses the workbook from the stream field on a background thread and offers its sheet names,
     * led by a placeholder, in spinnerSheetNames. On failure it hides the sheet and mapping steps
     * and shows a toast. The progress dialog is shown before parsing and dismissed afterwards in
     * both cases.
     */
    public class LoadSheetColumnsAsyncTask extends AsyncTask<Integer, Double, Void> {

        private final Context mContext;
        private ProgressDialog dialog;


        public LoadSheetColumnsAsyncTask(Context context, String title, int id) {
            mContext = context;
            dialog = new ProgressDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            // Backing out of the dialog only shows a toast; parsing continues and onPostExecute
            // still runs.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    Toast.makeText(mContext, "Loading Excel Sheet...", Toast.LENGTH_SHORT).show();


                }
            });
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            try {
                // On any failure sheetNameArray is null, so no sheet of an earlier file stays
                // offered and onPostExecute tells that the file can't be read.
                workbook = new XSSFWorkbook(stream);
                int numberOfSheets = workbook.getNumberOfSheets();
                // Slot 0 is the placeholder, so workbook sheet i is shown at position i + 1.
                sheetNameArray = new String[numberOfSheets + 1];
                sheetNameArray[0] = "---Select---";
                for (int i = 0; i < numberOfSheets; i++) {
                    sheetNameArray[i + 1] = workbook.getSheetName(i);

                }
            } catch (Exception e) {
                e.printStackTrace();
                sheetNameArray = null;
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (sheetNameArray != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ImportActivity.this, android.R.layout.simple_spinner_item, sheetNameArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                if (spinnerSheetNames != null)
                    spinnerSheetNames.setAdapter(adapter);
            } else {
                // GONE removes the sheet step entirely, while INVISIBLE hides the mapping step but
                // keeps its space.
                llsheetnames.setVisibility(View.GONE);
                llmapping.setVisibility(View.INVISIBLE);
                Toast.makeText(mContext, "Unable to Read the Excel File", Toast.LENGTH_SHORT).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Reading Excel File... Please Wait..");
            dialog.show();

        }

    }
}
