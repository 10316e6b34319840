/*
 * Shows a crash log passed in the "CRASH_LOG" extra and lets the user email it or restart the app.
 * onCreate displays the raw log and then appends app and device details from CreateInfoString, so
 * the emailed text holds more than the screen shows. Any failure while building the screen shows a
 * toast and closes the activity.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReportDialog extends Activity
        implements View.OnClickListener {

    /**
     * Placeholder text that is used when the extra is absent; after onCreate it holds the full
     * email body.
     */
    String crashLog = "TEXT";
    private Button buttonSubmitReport;
    private Button buttonSubmitCancel;
    private TextView textViewAppName;
    Context mContext;

    //Create info string data
    String PackageName;
    String Board;
    String Brand;
    String Device;
    String Display;
    String FingerPrint;
    String Host;
    String ID;
    String Model;
    String PhoneModel;
    String Product;
    String Tags;
    long Time;
    String Type;
    String User;
    String VersionName;
    String AndroidVersion;
    String FilePath;
    String Manufacturer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.crashreport_activity);

            // getVersionData and CreateInfoString read package data through this context.
            mContext = this;

            Intent crashIntent = getIntent();
            if (crashIntent.getStringExtra("CRASH_LOG") != null) {
                crashLog = crashIntent.getStringExtra("CRASH_LOG");
            }

            TextView aText = (TextView) findViewById(R.id.textCrashDetails);
            // The text is set before the info is appended, so the screen shows only the log while
            // the email carries the log plus the info block.
            aText.setText(crashLog);
            crashLog += CreateInfoString();

            buttonSubmitReport = (Button) findViewById(R.id.buttonSubmitReport);
            buttonSubmitCancel = (Button) findViewById(R.id.buttonCancelReport);

            buttonSubmitReport.setOnClickListener(this);
            buttonSubmitCancel.setOnClickListener(this);

            textViewAppName = (TextView) findViewById(R.id.textViewAppName);
            textViewAppName.setText(mContext.getString(mContext.getApplicationInfo().labelRes));


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Crash Report failed.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override //Handle Button presses
    public void onClick(View v) {

        int btnPressed = v.getId();

        // Submit sends the report by email; cancel restarts the app without sending anything.
        if (btnPressed == R.id.buttonSubmitReport) {
            sendEmailErrorReport(crashLog);
        } else if (btnPressed == R.id.buttonCancelReport) {
            restartApp();
        }
    }

    //Create email intent
    public void sendEmailErrorReport(String text) {

        String emailAddress = getString(R.string.support_email);
        String subject = getString(R.string.app_name) + " " + getString(R.string.support_crash_subj);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);

        // The chooser is started after finish, from this same instance. It lists handlers for
        // "message/rfc822" with the support address, subject and body already filled in.
        Activity host = this;
        finish();
        host.startActivity(Intent.createChooser(emailIntent, getString(R.string.Send_Report) ));
    }
    //END Create email intent


    //Retrieve app version data
    void getVersionData(Context context)
    {
        PackageInfo packageInfo;
        try
        {
            // If this lookup throws, none of the fields below are assigned, and the info string
            // prints "null" in their place.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            this.VersionName = packageInfo.versionName;
            this.PackageName = packageInfo.packageName;
            this.PhoneModel = android.os.Build.MODEL;
            this.AndroidVersion = android.os.Build.VERSION.RELEASE;

            this.Board = Build.BOARD;  // if available on the device
            this.Brand = Build.BRAND;
            this.Device = Build.DEVICE; // the industrial name of the device
            this.Display = Build.DISPLAY;
            this.FingerPrint = Build.FINGERPRINT;
            this.Host = Build.HOST;
            this.ID = Build.ID;
            this.Model = Build.MODEL;
            this.Product = Build.PRODUCT;
            this.Tags = Build.TAGS;
            this.Time = Build.TIME;
            this.Type = Build.TYPE;
            this.User = Build.USER;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //general info string
    public String CreateInfoString()
    {
        // Refreshes the fields on every call and then builds a fixed text block: package, app and
        // Android versions, make, model, report time and ticket.
        getVersionData(mContext);

        String infoString = "--- APP INFO ---\n\n" + PackageName;
        infoString += "\n\n";
        infoString += "App Version: " + VersionName;
        infoString += "\n";
        infoString += "Android Version : " + AndroidVersion;
        infoString += "\n";
        infoString += "Make: " + Brand;
        infoString += "\n";

        infoString += "Model: " + PhoneModel;
        infoString += "\n";

        //Launch time
        String pattern = "MMM dd, yyyy HH:mm:ss";
        // Uses the device's default locale. The time shown is when the report was built, not when
        // the crash happened.
        SimpleDateFormat dateManager = new SimpleDateFormat(pattern);
        infoString += "Time : " + dateManager.format(new Date());
        infoString += "\n\n";

        //Ticket ID. Extra Task! (not critical)
        try {
            // The ticket joins the two user-id parts with a dash, for example {12, 34} gives
            // "12-34", the same form DeepLinkActivity uses. Any failure is only logged, and the
            // ticket line is left out.
            int[] aValues = new HelperFunctions(mContext).getUserID();
            String ticketID = aValues[0] + "-" + aValues[1];
            infoString += "Ticket: " + ticketID;
            infoString += "\n";
        }catch (Exception e) {
            MainLogger.debugLog("CrashReportDialog", e.getMessage(), Log.ERROR);
        }

        infoString += "\n";

        return infoString;
    }

    //Restart app after button pressed.
    public void restartApp() {
        // Relaunches the app through the package's launch intent with CLEAR_TOP, after finishing
        // this dialog.
        Context context = getBaseContext();
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(mStartActivity);
    }
}
