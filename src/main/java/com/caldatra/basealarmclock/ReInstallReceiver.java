package com.caldatra.basealarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast Receiver that receives a broadcast when the package is replaced. (Updated or Re-installed)
 * Resets the AlarmManager.
 */
public class ReInstallReceiver extends BroadcastReceiver {

    /**
     * Receives broadcast when the package has been replaced. (Update or Re-install)
     * Resets all the AlarmManager alarms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the AlarmManager alarms again
        MainLogger.debugLog("ReInstallReceiver.onReceive", "App Upgraded or Reinstalled. Restarting service", Log.INFO);
        // Scheduled AlarmManager alarms are lost when the package is replaced, so they are
        // registered again here.
        AlarmManagerHelper.setAlarms(context);
    }
}
