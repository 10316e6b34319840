/*
 * Adapts a list of alarms to rows, each built from an AlarmModel. A row shows the time in 24-hour
 * or 12-hour form according to a flag in the private "MyPrefs" preferences file, along with the
 * name, seven weekday labels coloured by the repeat flags, and a tone title. When an alarm has no
 * stored title, the row resolves one from its ringtone and writes it back through AlarmDBHelper,
 * so later renders reuse it. The context is cast to AlarmListActivity by every row listener. The
 * toggle also silences a ringing alarm by resetting the shared SingletonHelper player, handlers
 * and vibrator, then restores the saved alarm volume.
 */
package com.caldatra.basealarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;
import java.util.Locale;

public class AlarmListAdapter extends BaseAdapter implements AlarmListActivity.ActivityDestroyedListener {

    private Context mContext;
    private List<AlarmModel> mAlarms;
    List<String> mRingtoneTitles;
    /**
     * Names of the private preferences file and of the keys read from it; getView and the toggle
     * handler both open this same file.
     */
    final String MyPREFERENCES = "MyPrefs";
    final String MyPREFS_OldVolume = "OldVolumeKey";
    final String MyPREFS_Format24HrKey = "Format24HrKey";
    final String MyPREFS_DefaultRingtoneTitle = "DefaultRingtoneTitle";

    final AlarmListAdapter me;

    /**
     * The context must be an AlarmListActivity, because the click handlers cast it to one; the
     * list is held by reference.
     */
    public AlarmListAdapter(Context context, List<AlarmModel> alarms)
    {
        me = this;
        mContext = context;
        mAlarms = alarms;
    }

    /**
     * Only swaps the reference; the list view shows the new rows after notifyDataSetChanged is
     * called.
     */
    public void setAlarms(List<AlarmModel> alarms){
        mAlarms = alarms;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the adapter reports zero rows.
        if (mAlarms != null)
            return mAlarms.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mAlarms != null)
            return mAlarms.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the alarm's own id rather than its position, and 0 when there is no list.
        if (mAlarms != null)
            return mAlarms.get(position).id;

        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and every field below is set again so nothing stale from
        // its previous alarm remains.
        View rowView = convertView;

        if (rowView == null) {
            // Cloning the inflater with a LightTheme wrapper styles rows with that theme
            // regardless of the activity's theme.
            ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, R.style.LightTheme);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater = inflater.cloneInContext(ctx);

            rowView = inflater.inflate(R.layout.alarm_list_item, parent, false);

        }
        ConstraintLayout constraintLayout = (ConstraintLayout) rowView.findViewById(
                R.id.alarm_item_constraint_layout);

        AlarmModel item = (AlarmModel)getItem(position);
        SharedPreferences prefs = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // A missing key means 12-hour display.
        boolean Is24Hr = prefs.contains(MyPREFS_Format24HrKey) ?
                prefs.getBoolean(MyPREFS_Format24HrKey, false) : false;

        TextView timeView = (TextView) rowView.findViewById(R.id.alarm_item_time);
        TextView AMPMView = (TextView) rowView.findViewById(R.id.alarm_item_ampm);

        if (Is24Hr) {
            timeView.setText(String.format(Locale.US, "%02d : %02d", item.timeHour, item.timeMinute));
            AMPMView.setText("");
        } else{
            // Converts to a 12-hour clock: 0 becomes 12, 12 stays 12 because the subtraction
            // starts at 13, 13 becomes 1, and 23 becomes 11.
            int hour = item.timeHour;

            if (hour >= 13) {
                hour -= 12;
            }
            if (hour == 0) {
                hour = 12;
            }

            timeView.setText(String.format(Locale.US, "%01d : %02d", hour, item.timeMinute));

            // AM or PM is judged from the unconverted hour, so 12:05 shows PM and 0:05 shows AM.
            if (item.timeHour >= 12) {
                AMPMView.setText("PM");
            } else {
                AMPMView.setText("AM");
            }
        }

        TextView name = (TextView) rowView.findViewById(R.id.alarm_item_name);
        name.setText(item.name);

        // Day indices run from 0 for Sunday through 6 for Saturday.
        TextView dayView = (TextView) rowView.findViewById(R.id.alarm_item_sunday);
        updateTextColor(dayView, item.getRepeatingDay(0));

        dayView = (TextView) rowView.findViewById(R.id.alarm_item_monday);
        updateTextColor(dayView, item.getRepeatingDay(1));

        dayView = (TextView) rowView.findViewById(R.id.alarm_item_tuesday);
        updateTextColor(dayView, item.getRepeatingDay(2));

        dayView = (TextView) rowView.findViewById(R.id.alarm_item_wednesday);
        updateTextColor(dayView, item.getRepeatingDay(3));

        dayView = (TextView) rowView.findViewById(R.id.alarm_item_thursday);
        updateTextColor(dayView, item.getRepeatingDay(4));

        dayView = (TextView) rowView.findViewById(R.id.alarm_item_friday);
        updateTextColor(dayView, item.getRepeatingDay(5));

        dayView = (TextView) rowView.findViewById(R.id.alarm_item_saturday);
        updateTextColor(dayView, item.getRepeatingDay(6));

        // The default ringtone's title is read from preferences if cached; otherwise it is asked
        // from RingtoneManager and saved with commit(). Any failure leaves "Default".
        String DefaultRingtoneTitle = "Default";
        try{
            if(prefs.contains(MyPREFS_DefaultRingtoneTitle)) {
                SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                DefaultRingtoneTitle = sharedpreferences.getString(MyPREFS_DefaultRingtoneTitle, "Default");
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Settings.System.DEFAULT_RINGTONE_URI);
                DefaultRingtoneTitle = ringtone.getTitle(mContext);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(MyPREFS_DefaultRingtoneTitle, DefaultRingtoneTitle);
                editor.commit();
            }
        } catch(Exception e){}

        // A stored title is shown directly, with no ringtone lookup.
        if(item.alarmTitle != null) {
            try {
                TextView song1 = (TextView) rowView.findViewById(R.id.alarm_item_song);
                song1.setText(item.alarmTitle);
            } catch(Exception e){
                TextView song1 = (TextView) rowView.findViewById(R.id.alarm_item_song);
                song1.setText("Title.");
                HelperFunctions hf = new HelperFunctions(mContext);
                hf.sendHit("AlarmListAdapter", "Problem setting title text, not null!!", item.alarmTone.toString() + ", ", "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                MainLogger.debugPrintStackTrace(e);
            }
        } else {

            // With no stored title, the ringtone is looked up. A null ringtone falls back to the
            // URI text; otherwise the cleaned title is used. Either result is saved on the item
            // and in the database, so the next render takes the branch above.
            String toneTitle;
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, item.alarmTone);
                if(ringtone == null){
                    toneTitle = item.alarmTone.toString();
                } else {
                    toneTitle = cleanString(ringtone.getTitle(mContext));
                }
                item.alarmTitle = toneTitle;
                AlarmDBHelper.getInstance(mContext).updateAlarm(item);
            } catch (Exception e){
                // On failure the URI text is shown but not saved, so the lookup is tried again on
                // the next render.
                toneTitle = item.alarmTone.toString();
                MainLogger.debugPrintStackTrace(e);
                HelperFunctions hf = new HelperFunctions(mContext);
                hf.sendHit("AlarmListAdapter", "Problem getting Ringtone title!", item.alarmTone.toString(), "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
            }

            try {
                TextView song1 = (TextView) rowView.findViewById(R.id.alarm_item_song);
                song1.setText(toneTitle);
            } catch(Exception e){
                TextView song1 = (TextView) rowView.findViewById(R.id.alarm_item_song);
                song1.setText("Title.");
                MainLogger.debugPrintStackTrace(e);
                HelperFunctions hf = new HelperFunctions(mContext);
                hf.sendHit("AlarmListAdapter", "Problem setting title text, after getting title!", item.alarmTone.toString() + ", " + toneTitle, "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
            }

        }

        final ToggleButton btnToggle = (ToggleButton) rowView.findViewById(R.id.alarm_item_toggle);
        // The tag carries the alarm id; onClick unboxes it with the (long) cast.
        btnToggle.setTag(item.id);
        btnToggle.setChecked(item.isEnabled);
        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click listener runs, the toggle has already flipped, so
                // isChecked() is the new state.
                boolean on = btnToggle.isChecked();
                ((AlarmListActivity) mContext).setAlarmEnabled((long) v.getTag(), on);

                // An alarm that is currently ringing gets dismissed
                SingletonHelper singleton = SingletonHelper.getInstance();
                MediaPlayer m_mediaPlayer = singleton.getMediaPlayerAlarmScreen();
                // Any tap on any row's toggle, on or off, dismisses an alarm that is playing.
                if (m_mediaPlayer.isPlaying()) {
                    ((AlarmListActivity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    ((AlarmListActivity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ((AlarmListActivity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    ((AlarmListActivity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                    // The player is muted before stopping, and reset returns it to the idle state
                    // so it can be prepared again.
                    m_mediaPlayer.setVolume(0, 0);
                    m_mediaPlayer.stop();
                    m_mediaPlayer.reset();

                    // The volume ramp state is zeroed, and each handler's pending callbacks are
                    // dropped, so no volume, vibration, brightness, snooze or wake-lock release
                    // task runs after dismissal.
                    singleton.setiVolume(0.0);
                    singleton.setDeltaVolume(-1.0);
                    Handler timerHandler = SingletonHelper.getHandlerVolume();
                    timerHandler.removeCallbacksAndMessages(null);

                    Handler handlerVibrator = SingletonHelper.getHandlerVibrate();
                    handlerVibrator.removeCallbacksAndMessages(null);

                    SingletonHelper.setBrightness(0.0);
                    Handler handlerBrightness = SingletonHelper.getHandlerBrightness();
                    handlerBrightness.removeCallbacksAndMessages(null);

                    Handler handlerSnooze = SingletonHelper.getHandlerSnooze();
                    handlerSnooze.removeCallbacksAndMessages(null);

                    Handler myHandlerReleaseWakeLock = SingletonHelper.getHandlerReleaseWakeLock();
                    myHandlerReleaseWakeLock.removeCallbacksAndMessages(null);

                    //CANCEL VIBRATE IF PLAYING
                    Vibrator vibrator = singleton.getVibrator(mContext);

                    if (vibrator == null) {
                        vibrator = singleton.getVibrator(mContext);
                    }
                    vibrator.cancel();

                    // Alarms are scheduled again after the dismissal.
                    AlarmManagerHelper.setAlarms(mContext);

                    SharedPreferences prefs = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    // Restores the alarm stream to the volume saved under OldVolumeKey, or 100 if
                    // none was saved.
                    final int old_streamMusicValue = prefs.getInt(MyPREFS_OldVolume, 100);

                    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_ALARM,
                            old_streamMusicValue,
                            0);

                    Toast toast = Toast.makeText(mContext, mContext.getString(R.string.Alarm_dismissed), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        // The row tag holds the alarm id, read by both the click and the long-click handler.
        rowView.setTag(item.id);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long id = (long) v.getTag();
                ((AlarmListActivity) mContext).startAlarmDetailsActivity(id);
            }
        });


        // A long click deletes the alarm, and returning true consumes the event so no plain click
        // follows.
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long id = (long) v.getTag();
                ((AlarmListActivity) mContext).deleteAlarm(id);

                return true;
            }
        });

        return rowView;
    }

    /**
     * Repeat days are shown green and other days black.
     */
    private void updateTextColor(TextView view, boolean checked) {
        if (checked) {
            view.setTextColor(Color.GREEN);
        } else {
            view.setTextColor(Color.BLACK);
        }
    }

    // Prefers a string resource named after the title; otherwise drops a known file extension
    private String cleanString(String input) {
        if(input == null){
            return "";
        }

        try {
            // Example: "Morning_Bells.mp3" is looked up as the string resource "MorningBellsmp3".
            // If no such resource exists, the extension branch returns "Morning Bells". Errors in
            // the lookup are ignored.
            String resourceName = input.replaceAll("[^A-Za-z0-9]", "");
            int nameVal = mContext.getResources().getIdentifier(resourceName,
                    "string", mContext.getPackageName());
            if (nameVal != 0) {
                return mContext.getString(nameVal);
            }
        }
        catch (Exception e){}

        if(input.toLowerCase().endsWith(".mp3") || input.toLowerCase().endsWith(".jpg")
                || input.toLowerCase().endsWith(".png") || input.toLowerCase().endsWith(".ogg")
                || input.toLowerCase().endsWith(".flac")){
            // Everything from the last dot onward is cut, so "a.b.ogg" becomes "a.b", and
            // underscores become spaces.
            return input.substring(0, input.lastIndexOf(".")).replace("_", " ");
        }

        return input;
    }

    /**
     * Empty on purpose; it only satisfies the ActivityDestroyedListener interface.
     */
    @Override
    public void onActivityDestroyed(){
    }

}
