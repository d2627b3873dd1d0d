/*
 * Serves as the home screen. onCreate wires six buttons to onClick, restores the four field check
 * boxes from MyConstants and saves each change back, asks for the contacts permissions, loads an
 * ad, and shows any message its launching intent carries. onClick hands each export to its utility
 * object, passing the activity as both the first and third argument, or starts the import or help
 * screen; any exception it catches becomes a toast. onResume and onPause keep
 * MyConstants.isactivityVisible in step with whether this screen is in front.
 */
package in.drasanix.exportcontactstoexcel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

/**
 * The launcher screen: a button for each export, the import and the help, and the fields that the
 * Excel and PDF exports hold.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * The order matters: box i here saves to and reads from index i of MyConstants (name, phone,
     * email, address).
     */
    private static final int[] FIELD_BOXES = {R.id.cbName, R.id.cbPhone, R.id.cbEmail, R.id.cbAddress};

    private final UtilityXLSX utilityXLSX = new UtilityXLSX();
    private final UtilityPDF utilityPDF = new UtilityPDF();
    private final UtilityCSV utilityCSV = new UtilityCSV();
    private final UtilityVCF utilityVCF = new UtilityVCF();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (int id : new int[]{R.id.btnExportExcel, R.id.btnExportPdf, R.id.btnExportCsv, R.id.btnExportVcf,
                R.id.btnImport, R.id.btnFileLocationHelp}) {
            findViewById(id).setOnClickListener(this);
        }
        String[] setting = MyConstants.getSettings(this);
        for (int i = 0; i < FIELD_BOXES.length; i++) {
            // Captured by the listener below so each box saves to its own index.
            final int index = i;
            CheckBox checkBox = findViewById(FIELD_BOXES[i]);
            checkBox.setChecked(setting[i].equalsIgnoreCase("true"));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MyConstants.setSetting(MainActivity.this, index, isChecked);
                }
            });
        }

        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // A single missing permission is enough to request both together under request
                // code 1; the break keeps this to one request.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                break;
            }
        }

        MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        showMessage(getIntent());
    }

    /**
     * Shows the message that a notification's intent carries, and offers to open its file.
     */
    private void showMessage(Intent intent) {
        String msg = intent.getStringExtra("msg");
        final String filepath = intent.getStringExtra("filepath");
        // Without a msg extra, as on a plain launch, no dialog is shown, and a filepath on its own
        // is ignored.
        if (msg == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher))
                .setTitle(getString(R.string.app_name))
                .setMessage(msg)
                .setNeutralButton("Ok", null);
        // The Open button is added only when a file path came with the message.
        if (filepath != null) {
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openFile(new File(filepath));
                }
            });
        }
        builder.create().show();
    }

    private void openFile(File file) {
        // Any exception from building the URI or starting the chooser ends in the toast below.
        try {
            // The authority is the package name plus this suffix, so it has to match the
            // FileProvider that the app declares for these files.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".my.package.name.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (file.toString().contains(".pdf")) {
                intent.setDataAndType(uri, "application/pdf");
            } else if (file.toString().contains(".xls")) {
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            } else if (file.toString().endsWith(".vcf")) {
                intent.setDataAndType(uri, "text/x-vcard");
            } else {
                intent.setDataAndType(uri, "*/*");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "Open File Using"));
        } catch (Exception e) {
            Toast.makeText(this, "Please install any app to open this file", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnExportExcel:
                    utilityXLSX.performExport(this, "Contacts", this);
                    break;
                case R.id.btnExportPdf:
                    utilityPDF.performExport(this, "Contacts", this);
                    break;
                case R.id.btnExportCsv:
                    utilityCSV.performExport(this, "Contacts", this);
                    break;
                case R.id.btnExportVcf:
                    utilityVCF.performExport(this, "Contacts", this);
                    break;
                case R.id.btnImport:
                    startActivity(new Intent(this, ImportActivity.class));
                    break;
                case R.id.btnFileLocationHelp:
                    startActivity(new Intent(this, FileLocationHelpActivity.class));
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume and cleared on pause, so it is true only while this screen is in the
        // foreground.
        MyConstants.isactivityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyConstants.isactivityVisible = false;
    }
}
