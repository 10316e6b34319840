package com.caldatra.basealarmclock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Analytics hits, the user's two random ids and the next scheduled alarm.
 */
public class HelperFunctions {

    /**
     * The same preferences file holds other settings under other keys, such as LocaleKey and
     * SongsSetKey.
     */
    static final String MyPREFERENCES = "MyPrefs";
    static final String MyPREFS_User_ID1_Key = "User_ID1_Key";
    static final String MyPREFS_User_ID2_Key = "User_ID2_Key";

    private Context mContext;

    public HelperFunctions(Context context) {
        mContext = context;
        // The ids exist before anything reads them, such as the invite link's referrer.
        getUserID();
    }

    /**
     * Sends one event hit with four custom dimensions and two custom metrics, the screen name set
     * on the shared tracker.
     */
    public void sendHit(String screenName, String category, String action, String label,
                        String dimension1, String dimension2, String dimension3, String dimension4,
                        float metric1, float metric2) {
        Tracker tracker = MainLogger.getDefaultTrackerAndSetScreenName(screenName, mContext);
        // With no tracker the hit is dropped without notice.
        if (tracker == null) {
            return;
        }
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        hit.put("&cd1", dimension1);
        hit.put("&cd2", dimension2);
        hit.put("&cd3", dimension3);
        hit.put("&cd4", dimension4);
        // A float is sent in Java's form, for example 3 becomes "3.0".
        hit.put("&cm1", String.valueOf(metric1));
        hit.put("&cm2", String.valueOf(metric2));
        tracker.send(hit);
    }

    /**
     * The user's two ids, drawn once at random (never negative) and kept in "MyPrefs".
     */
    public int[] getUserID() {
        SharedPreferences prefs = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // If either key is missing, both ids are drawn again, so a lone stored id is replaced too.
        if (!prefs.contains(MyPREFS_User_ID1_Key) || !prefs.contains(MyPREFS_User_ID2_Key)) {
            Random random = new Random();
            prefs.edit()
                    .putInt(MyPREFS_User_ID1_Key, random.nextInt(Integer.MAX_VALUE))
                    .putInt(MyPREFS_User_ID2_Key, random.nextInt(Integer.MAX_VALUE))
                    .commit();
        }
        return new int[] { prefs.getInt(MyPREFS_User_ID1_Key, 0), prefs.getInt(MyPREFS_User_ID2_Key, 0) };
    }

    /**
     * The time of the next alarm clock that AlarmManagerHelper registered, Long.MAX_VALUE when
     * there is none.
     */
    public static long getNextAlarmTimeMillis(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo next = alarmManager.getNextAlarmClock();
        // Long.MAX_VALUE sorts after every real trigger time, so callers can compare without a
        // null check.
        return next != null ? next.getTriggerTime() : Long.MAX_VALUE;
    }
}
