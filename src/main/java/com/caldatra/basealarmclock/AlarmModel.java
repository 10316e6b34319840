package com.caldatra.basealarmclock;

import android.net.Uri;

/**
 * One alarm as it is stored by AlarmDBHelper. An id of -1 marks an alarm that is not stored yet.
 * Repeating days are indexed 0 = Sunday to 6 = Saturday.
 */
public class AlarmModel {

    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;

    /**
     * Always seven entries. A day index outside 0 to 6 throws ArrayIndexOutOfBoundsException in
     * both accessors.
     */
    private boolean repeatingDays[];

    /**
     * Stays -1 until createAlarm stores the alarm.
     */
    public long id = -1;
    public int timeHour;
    public int timeMinute;
    public boolean repeatWeekly;
    public Uri alarmTone;
    public String alarmTitle;
    public String alarmBackground;
    public String name;
    public boolean isEnabled;

    public AlarmModel() {
        repeatingDays = new boolean[7];
    }

    public void setRepeatingDay(int dayOfWeek, boolean value) {
        repeatingDays[dayOfWeek] = value;
    }

    public boolean getRepeatingDay(int dayOfWeek) {
        return repeatingDays[dayOfWeek];
    }
}
