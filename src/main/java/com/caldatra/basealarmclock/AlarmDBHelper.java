/*
 * Keeps every alarm as a row of one table and maps rows to AlarmModel objects and back. Reads go
 * through populateModel and writes through populateContent, which must agree on column names and
 * on the text form of the seven repeating days. SQLiteOpenHelper opens the database on the first
 * getReadableDatabase or getWritableDatabase call and runs onCreate when the file is new. Each
 * query closes its cursor before returning.
 */
package com.caldatra.basealarmclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the alarms in one SQLite table. One instance serves the whole process.
 */
public class AlarmDBHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "alarmclock.db";

    static final String TABLE_NAME = "alarm";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_NAME_ALARM_NAME = "name";
    static final String COLUMN_NAME_ALARM_TIME_HOUR = "hour";
    static final String COLUMN_NAME_ALARM_TIME_MINUTE = "minute";
    static final String COLUMN_NAME_ALARM_REPEAT_DAYS = "days";
    static final String COLUMN_NAME_ALARM_REPEAT_WEEKLY = "weekly";
    static final String COLUMN_NAME_ALARM_TONE = "tone";
    static final String COLUMN_NAME_ALARM_TITLE = "title";
    static final String COLUMN_NAME_ALARM_BACKGROUND = "background";
    static final String COLUMN_NAME_ALARM_ENABLED = "enabled";

    private static final String SQL_CREATE_ALARM = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_NAME_ALARM_NAME + " TEXT," +
            COLUMN_NAME_ALARM_TIME_HOUR + " INTEGER," +
            COLUMN_NAME_ALARM_TIME_MINUTE + " INTEGER," +
            COLUMN_NAME_ALARM_REPEAT_DAYS + " TEXT," +
            COLUMN_NAME_ALARM_REPEAT_WEEKLY + " INTEGER," +
            COLUMN_NAME_ALARM_TONE + " TEXT," +
            COLUMN_NAME_ALARM_TITLE + " TEXT," +
            COLUMN_NAME_ALARM_BACKGROUND + " TEXT," +
            COLUMN_NAME_ALARM_ENABLED + " INTEGER)";

    /**
     * Set once by getInstance and kept for the life of the process.
     */
    private static AlarmDBHelper sInstance;

    /**
     * Synchronized so two threads asking at once cannot build two helpers; only the application
     * context is kept, so the helper holds no activity alive.
     */
    public static synchronized AlarmDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlarmDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private AlarmDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ALARM);
    }

    /**
     * Any version change drops the table with every stored alarm, then builds the empty table
     * again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Reads the row the cursor is on; the caller moves and closes the cursor. Integer flags come
     * back true for any non-zero value, and a null tone stays a null Uri.
     */
    private AlarmModel populateModel(Cursor c) {
        AlarmModel model = new AlarmModel();
        model.id = c.getLong(c.getColumnIndexOrThrow(COLUMN_ID));
        model.name = c.getString(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_NAME));
        model.timeHour = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_TIME_HOUR));
        model.timeMinute = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_TIME_MINUTE));
        model.repeatWeekly = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_REPEAT_WEEKLY)) != 0;
        String tone = c.getString(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_TONE));
        model.alarmTone = tone != null ? Uri.parse(tone) : null;
        model.alarmTitle = c.getString(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_TITLE));
        model.alarmBackground = c.getString(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_BACKGROUND));
        model.isEnabled = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_ENABLED)) != 0;

        // The stored text ends with a comma, which split drops:
        // "true,false,false,false,false,false,true," gives seven entries, with Sunday and Saturday
        // set. Any entry other than "false" counts as set.
        String[] repeatingDays = c.getString(c.getColumnIndexOrThrow(COLUMN_NAME_ALARM_REPEAT_DAYS)).split(",");
        for (int i = 0; i < repeatingDays.length; ++i) {
            model.setRepeatingDay(i, !repeatingDays[i].equals("false"));
        }
        return model;
    }

    /**
     * Builds the values for both insert and update; the id is left out, so insert gets a new one
     * from AUTOINCREMENT and update matches on it in its where clause.
     */
    private ContentValues populateContent(AlarmModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_ALARM_NAME, model.name);
        values.put(COLUMN_NAME_ALARM_TIME_HOUR, model.timeHour);
        values.put(COLUMN_NAME_ALARM_TIME_MINUTE, model.timeMinute);
        values.put(COLUMN_NAME_ALARM_REPEAT_WEEKLY, model.repeatWeekly);
        values.put(COLUMN_NAME_ALARM_TONE, model.alarmTone != null ? model.alarmTone.toString() : null);
        values.put(COLUMN_NAME_ALARM_TITLE, model.alarmTitle);
        values.put(COLUMN_NAME_ALARM_BACKGROUND, model.alarmBackground);
        values.put(COLUMN_NAME_ALARM_ENABLED, model.isEnabled);

        // Each day is written as its boolean text plus a comma, seven in Sunday-to-Saturday order,
        // which is the form populateModel splits.
        String repeatingDays = "";
        for (int i = 0; i < 7; ++i) {
            repeatingDays += model.getRepeatingDay(i) + ",";
        }
        values.put(COLUMN_NAME_ALARM_REPEAT_DAYS, repeatingDays);
        return values;
    }

    /** Stores a new alarm and gives the model its new id. */
    public long createAlarm(AlarmModel model) {
        // insert returns the new row id, or -1 when the insert fails, and that value is written
        // into the model either way.
        model.id = getWritableDatabase().insert(TABLE_NAME, null, populateContent(model));
        return model.id;
    }

    /**
     * Overwrites every column of the row whose id equals model.id and returns the number of rows
     * changed, 0 when no row has that id.
     */
    public long updateAlarm(AlarmModel model) {
        return getWritableDatabase().update(TABLE_NAME, populateContent(model), COLUMN_ID + " = ?",
                new String[] { String.valueOf(model.id) });
    }

    /** Null when no alarm has that id. */
    public AlarmModel getAlarm(long id) {
        // The id is bound as a selection argument; at most one row can match because _id is the
        // primary key.
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, COLUMN_ID + " = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        try {
            return c.moveToNext() ? populateModel(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Every alarm in id order, which is creation order because AUTOINCREMENT ids only grow; an
     * empty table gives an empty list.
     */
    public List<AlarmModel> getAlarms() {
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COLUMN_ID);
        List<AlarmModel> alarmList = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                alarmList.add(populateModel(c));
            }
        } finally {
            c.close();
        }
        return alarmList;
    }

    /**
     * Returns the number of rows removed, 0 for an unknown id.
     */
    public int deleteAlarm(long id) {
        return getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /** The whole table as text, a row a line, for error reports. */
    public String getTableAsString() {
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COLUMN_ID);
        StringBuilder table = new StringBuilder(TABLE_NAME + ":\n");
        try {
            while (c.moveToNext()) {
                for (String column : c.getColumnNames()) {
                    // getString gives text for any column type, and a null value appends as
                    // "null".
                    table.append(column).append('=').append(c.getString(c.getColumnIndexOrThrow(column))).append("; ");
                }
                table.append('\n');
            }
        } finally {
            c.close();
        }
        return table.toString();
    }
}
