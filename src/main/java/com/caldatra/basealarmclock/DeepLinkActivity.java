/*
 * Handles an opened invite deep link. onCreate reports the open and loads a background picture
 * from assets. onDestroy reads the link's referrer, timestamp, promo and invitation_id, and writes
 * them to this user's document in the Firestore "users" collection when "MyPrefs" has no referrer
 * stored yet. The referrer and date are stored locally only after the write succeeds, so a failed
 * write lets a later link try again. The OK button returns to whichever screen's player is
 * playing, and the share button builds a new invite link carrying this user's id.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity shown for a received Firebase deep link.
 */
public class DeepLinkActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "DeepLinkActivity";
    final String MyPREFERENCES = "MyPrefs" ;
    /**
     * "None" is the default that means no referrer is recorded; onDestroy writes only when it
     * reads that value.
     */
    public final String MyPREFS_Referrer = "Referrer_Key"; //This is the person who invited you.
    public final String MyPREFS_ReferDate = "ReferDate_Key";
    /**
     * The two int halves of the user id, joined as "ID1-ID2" for the referrer parameter.
     */
    public final String MyPREFS_User_ID1_Key = "User_ID1_Key";
    public final String MyPREFS_User_ID2_Key = "User_ID2_Key";

    HelperFunctions helperFunctions;
    Context mContext;

    /**
     * Request code that matches the share chooser to its result in onActivityResult.
     */
    private static final int REQUEST_INVITE = 789;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.deep_link_activity);

        // Button listeners
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_share).setOnClickListener(this);

        mContext = this;
        helperFunctions = new HelperFunctions(this);
        //Log first that you got the intent.
        helperFunctions.sendHit(TAG, "Deep Link Opened!", "Opened!", "DLA.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);

        try {
            String picFileName = getString(R.string.alarm_details_background);
            // The asset name comes from a string resource. An IOException is reported, and the
            // layout keeps its default background.
            InputStream ims = getAssets().open("pictures/" + picFileName + ".jpg");
            Drawable d = Drawable.createFromStream(ims, null);
            ims.close();

            // setBackground exists from API 16 (JELLY_BEAN); older versions use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                findViewById(R.id.linearLayoutDeeplinkBackground).setBackground(d);
            } else {
                findViewById(R.id.linearLayoutDeeplinkBackground).setBackgroundDrawable(d);
            }

        } catch (IOException e) {
            helperFunctions.sendHit(TAG, "Problem setting Deep Link Background!", e.getMessage(), "DLA.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null && getIntent().getData() != null) {

            Uri deepLink = getIntent().getData();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The referral work runs here, as the activity is destroyed, and only when the launch
        // intent carried a data URI.
        if (getIntent() != null && getIntent().getData() != null) {

            Uri deepLink = getIntent().getData();
            final CollectionReference usersRef = FirebaseFirestore.getInstance().collection("users");

            String referrer = deepLink.getQueryParameter("referrer");
            long timeStamp = 0;
            // A missing or non-numeric timestamp leaves 0, which makes the elapsed time count from
            // the epoch.
            try{ //Defensively Get Time Stamp
                String timestamp = deepLink.getQueryParameter("timestamp");
                timeStamp = Long.parseLong(timestamp);
            }catch (Exception timestampException){
                //pass
            }
            // Elapsed hours are scaled by 1000, rounded, and scaled back. For example, 5,400,000
            // ms gives 1500 and then 1.5 hours; the message truncates this to 1.
            double diff = ((System.currentTimeMillis() - timeStamp) * 1000.0 / (1000.0*60*60));
            double displayHours = Math.round(diff) / 1000.0;
            String promo = deepLink.getQueryParameter("promo");
            String invitation_id = deepLink.getQueryParameter("invitation_id");

            final String message = "Referrer: " + referrer + ", time since invite: " + (long) displayHours + ", promo: " + promo + ", invitation_id: " + invitation_id + ".";
            MainLogger.debugLog(TAG + ".Destroy", message, Log.INFO);

            Map<String, Object> dbMaps = new HashMap<>();
            dbMaps.put("referrer_id", referrer);
            dbMaps.put("timestamp", timeStamp);
            dbMaps.put("promo", promo);
            dbMaps.put("invitation_id", invitation_id);
            final Map<String, Object> aInvite = new HashMap<>();
            // set() without merge options replaces the whole user document with this single
            // "referrer" map.
            aInvite.put("referrer", dbMaps); // user.referrer.x,  user.timestamp.y, user.promo.b, user.invite_id.a

            final SharedPreferences pref = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            int[] aValues = helperFunctions.getUserID();
            // Same "ID1-ID2" form as the referrer built in showInvitesDialog, so comparing the two
            // detects users opening their own link.
            final String userID = aValues[0] + "-" + aValues[1];
            long installTime = 0;
            try {
                // The install time feeds only the days-since-install figure in the skipped branch.
                // On failure the current time is used, which gives about 0 days.
                PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                installTime = packageInfo.firstInstallTime;
            } catch (Exception nameException) {
                installTime = System.currentTimeMillis();
                helperFunctions.sendHit(TAG, "Failed to get Install Time!", message, "DLA.onSuccessListener", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
            }
            //Only store a referrer if the sharedPrefs has none yet.
            if ("None".equals(pref.getString(MyPREFS_Referrer, "None"))) {
                //Depending on if the invite is from self, log it a little differently
                if (referrer != null && referrer.equals(userID) ){
                    // Self opens and friend opens differ only in the reported label and the toast;
                    // both go on to the database write.
                    helperFunctions.sendHit(TAG, "Deep Link Self Opened!", message, "DLA.onSuccessListener", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                    Toast.makeText(this, getString(R.string.Congratulations_You_invited_yourself), Toast.LENGTH_LONG).show();
                } else {
                    helperFunctions.sendHit(TAG, "Deep Link Friend Opened!", message, "DLA.onSuccessListener", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                    Toast.makeText(this, getString(R.string.You_opened_your_friends_invite), Toast.LENGTH_LONG).show();
                }
                try { //Defensive layer for Database Commit
                    // The write is asynchronous. The try only catches errors thrown while starting
                    // it, and server-side failures arrive in onFailure instead.
                    usersRef.document(userID).set(aInvite)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    helperFunctions.sendHit(TAG, "Invite Firestore DB Commit Success!", message, "DLA.onSuccessListener", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                                    SharedPreferences.Editor pEdit;
                                    pEdit = pref.edit();
                                    // Stored only on success, after which the "None" check blocks
                                    // further writes. A null referrer is treated by putString like
                                    // a removal, so the next read returns "None" again.
                                    pEdit.putString(MyPREFS_Referrer, referrer);
                                    pEdit.putLong(MyPREFS_ReferDate, System.currentTimeMillis());
                                    pEdit.commit();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    helperFunctions.sendHit(TAG, "Invite Firestore DB Commit Failed!", message, "DLA.onFailureListener", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                                }
                            });
                } catch (Exception e) {
                    helperFunctions.sendHit(TAG, "Invite Firestore DB Commit Failed! (Exception)", e.getMessage(), "DLA.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                    Toast.makeText(mContext, getString(R.string.Unable_to_connect_to_database), Toast.LENGTH_LONG).show();
                }
            } else { //Prexisting referrer
                // Reports days since install. For example, 172,800,000 ms gives 2.0 days.
                helperFunctions.sendHit(TAG, "Invite Firestore Commit Skipped. (Already has referrer)", (System.currentTimeMillis() - installTime)/(1000.0*60.0*60.0*24.0)+" days", "DLA.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123F, 0.456F);
                Toast.makeText(this, getString(R.string.App_Invite_already_used), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // OK finishes this screen and brings back the alarm screen if its player is playing, then
        // the details screen, and otherwise the alarm list. REORDER_TO_FRONT and SINGLE_TOP reuse
        // an existing instance rather than creating a new one.
        int viewId = view.getId();
        if (viewId == R.id.button_ok) {
            finish();
            SingletonHelper sHelper = SingletonHelper.getInstance();
            Intent backIntent;
            if (sHelper.getMediaPlayerAlarmScreen().isPlaying())
                backIntent = new Intent(this, AlarmScreen.class);

            else if (sHelper.getMediaPlayerDetailsScreen().isPlaying())
                backIntent = new Intent(this, AlarmDetailsActivity.class);
            else
                backIntent = new Intent(this, AlarmListActivity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(backIntent);
        } else if (viewId == R.id.button_share) {
            showInvitesDialog();
        }
    }

    /**
     * Builds the invite deep link carrying the user's ID as referrer.
     */
    public void showInvitesDialog() {
        // Both ids default to 0, which gives a referrer of "0-0" when none are stored.
        SharedPreferences pref = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        //Update invite link part two to reflect user ID2 and ID1.
        int userID1 = pref.getInt(MyPREFS_User_ID1_Key, 0);
        int userID2 = pref.getInt(MyPREFS_User_ID2_Key, 0);
        Uri.Builder aBuilder = new Uri.Builder();
        // Query parameters carry the referrer id, the send time in milliseconds (which onDestroy
        // on the receiving side subtracts from its clock) and a fixed promo value.
        aBuilder.scheme("http")
                .authority("invite-host.example")
                .path("share")
                .appendQueryParameter("referrer", userID1 + "-" + userID2)
                .appendQueryParameter("timestamp", ""+System.currentTimeMillis())
                .appendQueryParameter("promo", "adholiday");
        Uri deepLink = aBuilder.build();

        String mInviteDialogTitle = this.getString(R.string.Hi_I_found);
        boolean isEnglish = "en".equals(Resources.getSystem().getConfiguration().locale.getLanguage());
        // Sends the greeting and link as plain text through the system chooser; its result returns
        // under REQUEST_INVITE.
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mInviteDialogTitle + " " + deepLink), null), REQUEST_INVITE);
    }

    /**
     * After the invite is sent, we receive the results in the standard onActivityResult
     * callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A congratulation toast is shown only when the chooser returns RESULT_OK for the invite
        // request.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, this.getString(R.string.Congratulations_You_invited_your_friend), Toast.LENGTH_LONG).show();
                Toast.makeText(this, this.getString(R.string.Congratulations_You_invited_your_friend), Toast.LENGTH_LONG).show();
            }
        }
    }
}
