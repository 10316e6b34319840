/*
 * Fills the layout from the alarm being edited, lets the user change it, and then either saves it
 * or previews it. The views hold the time, name, days and weekly flag. updateModelFromLayout
 * copies these into the model on pause, save and preview, while tone and background are written to
 * the model as soon as they are chosen. The tone button starts a chain of dialogs: theme songs or
 * other media, and other media leads to a stream list, the system ringtone picker or no sound. The
 * background button leads to a picture list or the gallery, and picker results come back through
 * onActivityResult.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

/**
 * Edits one alarm, given by the "id" extra (-1 for a new one). The alarm being edited is the model
 * held by SingletonHelper, so the edits survive the round trip through a preview of the alarm
 * screen, whose dismiss comes back here with the "previewIdExtra" extra.
 */
public class AlarmDetailsActivity extends Activity implements
        DialogFragmentMainBirdsOrOther.YesNoListener,
        DialogFragmentBirdSongs.YesNoListener,
        DialogFragmentOtherMedia.YesNoListener,
        DialogFragmentStreaming.YesNoListener,
        DialogFragmentBackgroundDrawablesFiles.YesNoListener,
        DialogFragmentWarning.OKListener {

    private static final String TAG = "AlarmDetailsActivity";
    /**
     * These request codes tell the ringtone result and the gallery result apart in
     * onActivityResult.
     */
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_GALLERY = 2;

    /**
     * Set in onCreate from SingletonHelper or the database; every chosen tone and background is
     * written here.
     */
    private AlarmModel alarmDetails;
    private TimePicker timePicker;
    private EditText editName;
    private CompoundButton[] dayButtons;
    private CheckBox checkWeekly;
    private Button toneButton;
    private Button backgroundButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_details);

        // -1 when the extra is missing, the same value that marks a new alarm.
        long id = getIntent().getLongExtra("id", -1);
        // A recreated screen and the return from a preview go on with the model being edited.
        if (savedInstanceState != null || getIntent().hasExtra("previewIdExtra")) {
            alarmDetails = SingletonHelper.getAlarmModel(this);
        } else if (id == -1) {
            // Drops a model left over from an edit that was never saved, so the default is built.
            SingletonHelper.deleteAlarmModel();
            alarmDetails = SingletonHelper.getAlarmModel(this);
        } else {
            // An existing alarm is read from the database and handed to SingletonHelper, so
            // recreation or a preview round trip continues with it.
            alarmDetails = AlarmDBHelper.getInstance(this).getAlarm(id);
            SingletonHelper.setAlarmModel(alarmDetails);
        }
        MainLogger.debugLog(TAG, "Editing alarm " + alarmDetails.id, Log.INFO);

        timePicker = (TimePicker) findViewById(R.id.alarm_details_time_picker);
        editName = (EditText) findViewById(R.id.alarm_details_name);
        dayButtons = new CompoundButton[] {
                (CompoundButton) findViewById(R.id.alarm_details_repeat_sunday),
                (CompoundButton) findViewById(R.id.alarm_details_repeat_monday),
                (CompoundButton) findViewById(R.id.alarm_details_repeat_tuesday),
                (CompoundButton) findViewById(R.id.alarm_details_repeat_wednesday),
                (CompoundButton) findViewById(R.id.alarm_details_repeat_thursday),
                (CompoundButton) findViewById(R.id.alarm_details_repeat_friday),
                (CompoundButton) findViewById(R.id.alarm_details_repeat_saturday)};
        checkWeekly = (CheckBox) findViewById(R.id.alarm_details_repeat_weekly);
        toneButton = (Button) findViewById(R.id.alarm_details_tone);
        backgroundButton = (Button) findViewById(R.id.alarm_details_background_button);

        timePicker.setCurrentHour(alarmDetails.timeHour);
        timePicker.setCurrentMinute(alarmDetails.timeMinute);
        editName.setText(alarmDetails.name);
        // Index i is AlarmModel's day i, 0 = Sunday.
        for (int i = 0; i < 7; i++) {
            dayButtons[i].setChecked(alarmDetails.getRepeatingDay(i));
        }
        checkWeekly.setChecked(alarmDetails.repeatWeekly);
        // Shows the tone's title when one is known, otherwise the tone Uri in its string form.
        toneButton.setText(alarmDetails.alarmTitle != null ? alarmDetails.alarmTitle : String.valueOf(alarmDetails.alarmTone));
        backgroundButton.setText(getBackgroundTitle(alarmDetails.alarmBackground));

        toneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the first dialog; its answer arrives in onYesBirdSongsOrOther or
                // onNoBirdSongsOrOther on this activity.
                SingletonHelper.getDFMainSound().show(getFragmentManager(), "MainSound");
            }
        });
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingletonHelper.getDFBackGroundDrawables().show(getFragmentManager(), "Backgrounds");
            }
        });
        findViewById(R.id.alarm_details_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview();
            }
        });
        findViewById(R.id.alarm_details_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the model current for a recreated screen.
        updateModelFromLayout();
    }

    /**
     * Copies only the values the views own; tone, title and background are set on the model when
     * chosen, so they are not touched here.
     */
    private void updateModelFromLayout() {
        alarmDetails.timeHour = timePicker.getCurrentHour();
        alarmDetails.timeMinute = timePicker.getCurrentMinute();
        alarmDetails.name = editName.getText().toString();
        for (int i = 0; i < 7; i++) {
            alarmDetails.setRepeatingDay(i, dayButtons[i].isChecked());
        }
        alarmDetails.repeatWeekly = checkWeekly.isChecked();
    }

    /**
     * Saving always turns the alarm on, even one that was off in the list.
     */
    private void save() {
        // The views are read again because onPause has not run since the last edit on this screen.
        updateModelFromLayout();
        alarmDetails.isEnabled = true;
        AlarmDBHelper dbHelper = AlarmDBHelper.getInstance(this);
        // -1 means the alarm has no row yet; createAlarm writes the new row id into the model, so
        // the log below shows it.
        if (alarmDetails.id == -1) {
            dbHelper.createAlarm(alarmDetails);
        } else {
            dbHelper.updateAlarm(alarmDetails);
        }
        // Comes after the create or update, so the alarm is already in the database when this call
        // runs.
        AlarmManagerHelper.setAlarms(this);
        // Clears the held model so a later start of this screen does not pick up this edit.
        SingletonHelper.deleteAlarmModel();
        MainLogger.debugLog(TAG, "Saved alarm " + alarmDetails.id, Log.INFO);

        // After a preview this screen was started by the alarm screen, so the list is brought
        // forward rather than relying on the back stack.
        startActivity(new Intent(this, AlarmListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Closes this screen once the list has been started.
        finish();
    }

    /**
     * Shows the alarm screen with the model being edited. No alarm id is passed, so the alarm
     * screen never changes the stored alarm; its dismiss starts this screen again with the
     * preview id.
     */
    private void preview() {
        // Layout values are copied first, so the preview shows edits that are not saved yet.
        updateModelFromLayout();
        Intent intent = new Intent(this, AlarmScreen.class);
        intent.putExtra(AlarmScreen.NAME, alarmDetails.name);
        intent.putExtra(AlarmScreen.TIME_HOUR, alarmDetails.timeHour);
        intent.putExtra(AlarmScreen.TIME_MINUTE, alarmDetails.timeMinute);
        // The tone Uri is sent in its string form.
        intent.putExtra(AlarmScreen.TONE, String.valueOf(alarmDetails.alarmTone));
        intent.putExtra(AlarmScreen.BACKGROUND, alarmDetails.alarmBackground);
        intent.putExtra("isPreviewExtra", true);
        // The id comes back with the dismiss, and the presence of this extra makes onCreate reuse
        // the held model instead of reloading the alarm.
        intent.putExtra("previewIdExtra", alarmDetails.id);
        startActivity(intent);
        // This screen closes; the edit lives on in the held model until the preview's dismiss
        // starts a new one.
        finish();
    }

    /**
     * Model and button change together, so the label always names the tone that save will store.
     */
    private void setTone(Uri tone, String title) {
        alarmDetails.alarmTone = tone;
        alarmDetails.alarmTitle = title;
        toneButton.setText(title);
    }

    /**
     * null and the two fixed names map to translated labels; anything else is taken as a Uri or
     * path and shown by its last segment. Only the last dot is cut, so "night.sky.png" shows as
     * "night.sky", and ".hidden" keeps its name because lastIndexOf must be above 0.
     */
    private String getBackgroundTitle(String background) {
        if (background == null || "None".equals(background)) {
            return getString(R.string.None);
        } else if ("Random Daily Background".equals(background)) {
            return getString(R.string.Random_Daily_Background);
        }
        // A file name such as "blue_sky.jpg" shows as "blue sky".
        String title = Uri.parse(background).getLastPathSegment();
        if (title.lastIndexOf(".") > 0) {
            title = title.substring(0, title.lastIndexOf("."));
        }
        return title.replace("_", " ");
    }

    @Override
    public void onYesBirdSongsOrOther(int choice) {
        // Index 0 is the theme songs row; every other index opens the other-media list.
        if (choice == 0) {
            SingletonHelper.getDFBirdSongs().show(getFragmentManager(), "BirdSongs");
        } else {
            SingletonHelper.getDFOther().show(getFragmentManager(), "OtherMedia");
        }
    }

    @Override
    public void onNoBirdSongsOrOther(int choice) {
        MainLogger.debugLog(TAG, "Sound type not chosen, the tone stays " + alarmDetails.alarmTone, Log.INFO);
    }

    @Override
    public void onYesBirdSongs(Uri archiveURL, String songTitle) {
        setTone(archiveURL, songTitle);
    }

    @Override
    public void onNoBirdSongs() {
        MainLogger.debugLog(TAG, "Theme song not chosen, the tone stays " + alarmDetails.alarmTone, Log.INFO);
    }

    @Override
    public void onYesOtherMedia(int choice) {
        // Choices follow DialogFragmentOtherMedia's constants; the ringtone picker's answer
        // returns in onActivityResult under REQUEST_RINGTONE.
        if (choice == DialogFragmentOtherMedia.STREAMED_SONGS) {
            SingletonHelper.getDFStreaming().show(getFragmentManager(), "Streaming");
        } else if (choice == DialogFragmentOtherMedia.DEVICE_SOUND) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            // Hides the picker's silent entry, so a result is a real sound or nothing.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            startActivityForResult(intent, REQUEST_RINGTONE);
        } else {
            // NO_SOUND, or any other index, stores the literal "None" Uri with the translated
            // label.
            setTone(Uri.parse("None"), getString(R.string.None));
        }
    }

    @Override
    public void onNoOtherMedia(int choice) {
        MainLogger.debugLog(TAG, "Other media not chosen, the tone stays " + alarmDetails.alarmTone, Log.INFO);
    }

    @Override
    public void onYesStreaming(Uri uri, String songTitle) {
        setTone(uri, songTitle);
    }

    @Override
    public void onNoStreaming() {
        MainLogger.debugLog(TAG, "Stream not chosen, the tone stays " + alarmDetails.alarmTone, Log.INFO);
    }

    @Override
    public void onYesBackgroundDrawables(String archiveURL, String pictureTitle) {
        // This value is a marker rather than a picture, so it opens the system image chooser
        // instead of being stored.
        if ("Choose from Gallery".equals(archiveURL)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        } else {
            alarmDetails.alarmBackground = archiveURL;
            backgroundButton.setText(getBackgroundTitle(archiveURL));
        }
    }

    @Override
    public void onNoBackgroundDrawables() {
        MainLogger.debugLog(TAG, "Background not chosen, it stays " + alarmDetails.alarmBackground, Log.INFO);
    }

    @Override
    public void onOK(int position) {
        MainLogger.debugLog(TAG, "Warning read, the tone stays " + alarmDetails.alarmTone, Log.INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker keeps the old choice.
        if (resultCode != RESULT_OK || data == null) {
            MainLogger.debugLog(TAG, "Picker " + requestCode + " cancelled.", Log.INFO);
            return;
        }
        if (requestCode == REQUEST_RINGTONE) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The alarm screen reads the tone through the content resolver, so a sound that
            // cannot be opened here would not ring: the user is told and the tone stays.
            try {
                getContentResolver().openInputStream(picked).close();
            } catch (Exception e) {
                MainLogger.debugLog(TAG, "Cannot open " + picked + ": " + e, Log.WARN);
                SingletonHelper.getInstance().setWarningMessage(getString(R.string.details_device_sound_cannot_be_opened) + " " + picked);
                // The message is stored in SingletonHelper before the warning dialog is shown.
                SingletonHelper.getDFWarning().show(getFragmentManager(), "Warning");
                return;
            }
            String title;
            try {
                // Any failure in getting the title, including getRingtone returning null, falls
                // back to the Uri's last path segment.
                title = RingtoneManager.getRingtone(this, picked).getTitle(this);
            } catch (Exception e) {
                title = picked.getLastPathSegment();
            }
            setTone(picked, title);
        } else if (requestCode == REQUEST_GALLERY) {
            // The gallery result is kept as Uri text; getBackgroundTitle then shows its last
            // segment.
            alarmDetails.alarmBackground = data.getData().toString();
            backgroundButton.setText(getBackgroundTitle(alarmDetails.alarmBackground));
        }
    }
}
