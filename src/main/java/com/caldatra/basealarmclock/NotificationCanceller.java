/*
 * Handles a broadcast naming one of two notification types. It reads the type from the intent and
 * stores a true flag that turns that kind of notification off. It then removes the notification
 * and sends an analytics hit carrying the app's first install time.
 */
package com.caldatra.basealarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * Cancels the notification and updates the preferences about whether or not
 * to send out the appropriate notification.
 */

public class NotificationCanceller extends BroadcastReceiver {

    /**
     * Keys in the MyPrefs file; this class only ever sets them to true.
     */
    static final String MyPREFS_DisableNextAlarmNotiKey = "DisableNextAlarmNotiKey";
    static final String MyPREFS_DisableAlarmNotSetNotiKey = "DisableAlarmNotSetNotiKey";

    /**
     * The system creates a manifest-declared receiver through the public no-argument constructor;
     * the String and int variants only log.
     */
    public NotificationCanceller() {
        MainLogger.debugLog("NotificationCanceller", "NotificationCanceller Constructor called!", Log.INFO);
    }

    public NotificationCanceller(String n) {
        MainLogger.debugLog("NotificationCanceller", "NotificationCanceller Constructor called! String", Log.INFO);
    }

    public NotificationCanceller(int n) {
        MainLogger.debugLog("NotificationCanceller", "NotificationCanceller Constructor called! Int", Log.INFO);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MainLogger.debugLog("NotificationCanceller", "NotificationCanceller Constructor called! Receive", Log.INFO);

        // Defaults to 0 when the extra is missing; a value matching neither type changes no
        // preference and leaves notifications alone.
        int notiType = intent.getIntExtra(AlarmManagerHelper.NOTI_TYPE, 0);

        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        if(notiType == AlarmManagerHelper.NOTI_NEXT_ALARM) {
            // commit writes synchronously, so the flag is stored before the notification is
            // removed and before onReceive returns.
            sharedPreferences.edit().putBoolean(MyPREFS_DisableNextAlarmNotiKey, true).commit();
            AlarmManagerHelper.deleteNoti(context);

            // Failures in the install lookup or the hit are swallowed, so the flag and the
            // deletion above still take effect.
            try {
                long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;

                Calendar firstInstallCal = Calendar.getInstance();
                firstInstallCal.setTimeInMillis(firstInstall);

                HelperFunctions hf = new HelperFunctions(context);

                hf.sendHit("AlarmListActivity", "Disabled Next Alarm Notification.", "Installed: " + firstInstallCal.toString(), "NC.onReceive", "Uri 1", "Uri 2", "d", "d2", .123f, .456f);

            } catch (Exception e) {
            }


        } else if (notiType == AlarmManagerHelper.NOTI_ALARM_NOT_SET) {
            // Same steps as the branch above, using the alarm-not-set key.
            sharedPreferences.edit().putBoolean(MyPREFS_DisableAlarmNotSetNotiKey, true).commit();
            AlarmManagerHelper.deleteNoti(context);
            try {
                long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;

                Calendar firstInstallCal = Calendar.getInstance();
                firstInstallCal.setTimeInMillis(firstInstall);

                HelperFunctions hf = new HelperFunctions(context);

                hf.sendHit("AlarmListActivity", "Disabled Alarm Not Set Notification.", "Installed: " + firstInstallCal.toString(), "NC.onReceive", "Uri 1", "Uri 2", "d", "d2", .123f, .456f);

            } catch (Exception e) {
            }

        }

    }

}
