/*
 * Records one audio note from the microphone in a dialog that can show over the lock screen, and
 * stores it as a note. onCreate turns on voice recognition routing, loads the start and stop
 * sounds and fills the title with a generated name. The combined button first calls startRecording
 * and then rewires itself to call stopRecording. startRecording creates the 3GP file and a note
 * record in the notesDB store; stopRecording stops the recorder, drops the note and its file when
 * stopping fails with a non-state error, and finishes the activity in every case. onPause also
 * stops and finishes, and onDestroy releases the sound pool and turns voice recognition off.
 */
package com.lanvobex.jabraconnect.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.App;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.audio.FileManager;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.VoiceRecognitionSwitcher;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RecordDialog2Activity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    View recText;
    ImageView recImage;
    EditText editText;

    /**
     * Preference keys used by generateName: the next per-day note number and the time of the last
     * generated name.
     */
    final String AUDIO_NOTE_INDEX = "AudioNoteIndex";
    final String AUDIO_NOTE_TIME = "AudioNoteTime";
    private MediaRecorder mRecorder = null;
    private String TAG = "RecordDialog2Activity";
    /**
     * Set at the start of startRecording and cleared by stopRecording; together with a non-null
     * mRecorder it tells stopRecording that there is a recorder to stop.
     */
    private boolean isRecording;

    /**
     * Sample ids returned by SoundPool.load, passed to play when recording starts and when it
     * stops.
     */
    int mStartRecordingSound;
    int mStopRecordingSound;
    SoundPool mSoundPoll;
    // The note stored for the recording in progress.
    DataRecord mRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityWatcher.setActivityStarted();
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the dialog appear over the lock screen, wake the screen and keep it on
        // while recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_record);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // The Runnable shows the same not-on-headset toast as the exception path; when it runs
            // is decided by the switcher.
            VoiceRecognitionSwitcher.enable(this, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RecordDialog2Activity.this, R.string.audio_route_not_headset, Toast.LENGTH_LONG).show();
                }
            });
            AppLog.msg("Voice recognition seems to be on");
        } catch (VoiceRecognitionSwitcher.VoiceRecognitionException e) {
            AppLog.msg("Problems with voice recognition\n"+e.getMessage());
            Toast.makeText(this, R.string.audio_route_not_headset, Toast.LENGTH_LONG).show();
        }

        // API 21 and later build the pool from AudioAttributes, and older releases use the
        // constructor. Both allow two streams and use the voice call stream type for the cue
        // sounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mSoundPoll = new SoundPool.Builder().setMaxStreams(2)
                    .setAudioAttributes(audioAttributes).build();
        } else {
            mSoundPoll = new SoundPool(2,AudioManager.STREAM_VOICE_CALL, 0);
        }

        mStartRecordingSound = mSoundPoll.load(this, R.raw.record_on_sound, 1);
        mStopRecordingSound = mSoundPoll.load(this, R.raw.record_off_sound, 1);

        recImage = (ImageView) findViewById(R.id.record_dialog_rec_button);
        recText = findViewById(R.id.record_dialog_rec_text);
        // Tag 0 is the blink indicator's off state; the runnable in startRecording flips it
        // between 0 and 1.
        recImage.setTag(0);
        editText = (EditText)findViewById(R.id.record_dialog_title_input);
        editText.setText(generateName());
        // The first click starts recording and installs a new listener, so every later click stops
        // it.
        findViewById(R.id.record_dialog_combo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
                findViewById(R.id.record_dialog_combo_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopRecording();
                    }
                });
            }
        });

        findViewById(R.id.record_dialog_rec_text).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because stopRecording also calls finish, the dialog does not outlive a pause; leaving
        // the screen ends the recording.
        stopRecording();
    }

    @Override
    protected void onDestroy() {
        ActivityWatcher.setActivityEnded();
        // onPause always runs before onDestroy and has already cleared mRecorder, so this call
        // only clears the flag and calls finish again.
        stopRecording();
        mSoundPoll.release();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            VoiceRecognitionSwitcher.disable();
            AppLog.msg("Voice recognition seems to be off");
        } catch (VoiceRecognitionSwitcher.VoiceRecognitionException e) {
            AppLog.msg("Problems with voice recognition disabling\n"+e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Builds "<untitled> dd.MM.yy <n>". n continues from the stored index when the stored time
     * falls on the same day of the year as now, and restarts at 1 otherwise. For example, index 3
     * stored earlier today gives <3> and stores 4, while an index stored on another day gives <1>
     * and stores 2.
     */
    private String generateName() {
        Date dateNow = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy");

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        int index = shp.getInt(AUDIO_NOTE_INDEX, 1);
        long lastTime = shp.getLong(AUDIO_NOTE_TIME, 0);
        Calendar dateThen = Calendar.getInstance();
        Calendar dateCurr = Calendar.getInstance();
        dateThen.setTimeInMillis(lastTime);
        dateCurr.setTimeInMillis(System.currentTimeMillis());

        index = dateThen.get(Calendar.DAY_OF_YEAR) == dateCurr.get(Calendar.DAY_OF_YEAR) ?
                index : 1;

        // Saving happens on every call from onCreate, so each opening of the dialog uses up a
        // number even when nothing is recorded.
        shp.edit().putInt(AUDIO_NOTE_INDEX, index+1).commit();
        shp.edit().putLong(AUDIO_NOTE_TIME, dateCurr.getTimeInMillis()).commit();

        String name = App.getContext().getResources().getString(R.string.notes_dialog_untitled) + " " +
                format.format(dateNow) + " <" + index +">";
        return name;
    }

    private void startRecording() {
        isRecording = true;
        mSoundPoll.play(mStartRecordingSound, 1.f, 1.f, 1, 0, 1.f);
        // Blinks the record indicator: each run flips the tag, the image and the text visibility,
        // then reposts itself after 1000 ms.
        recImage.post(new Runnable() {
            @Override
            public void run() {
                switch ((int)recImage.getTag()) {
                    case 0:
                        recImage.setTag(1);
                        recImage.setImageResource(R.drawable.rec);
                        recText.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        recImage.setTag(0);
                        recImage.setImageResource(R.drawable.rec2);
                        recText.setVisibility(View.INVISIBLE);
                    default:
                        break;
                }
                recImage.postDelayed(this,1000);
            }
        });
        // A null filename means no file could be made; stopRecording then finds no recorder, so it
        // only clears the flag and finishes.
        String filename = FileManager.getCurrentTimeFullFilename("3gp");
        if (filename == null) {
            AppLog.msg("prepare() failed");
            Toast.makeText(this, R.string.fs_error, Toast.LENGTH_LONG).show();
            stopRecording();
        } else {
            // The record is filled here but stored by putRecord only after the recorder has
            // started, so a failed prepare or start leaves no note in the store.
            DataStore data = DataStore.getDB("notesDB");

            DataRecord record = data.createRecord();
            // The title field is locked once recording begins, so the title saved below stays the
            // one on screen.
            findViewById(R.id.record_dialog_title_input).setEnabled(false);
            findViewById(R.id.record_dialog_title_input).setClickable(false);
            findViewById(R.id.record_dialog_rec_text).setVisibility(View.VISIBLE);

            String savedName = editText.getText().toString();
            ((TextView)findViewById(R.id.record_dialog_combo_button)).setText(getString(R.string.record_dialog_save));
            record.put("title", savedName);
            record.put("filename", filename);
            record.put("time", System.currentTimeMillis());
            // Setter order follows MediaRecorder's state machine: audio source, then output
            // format, then output file and encoder, then prepare and start.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(filename);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                mRecorder.prepare();
            } catch (IOException e) {
                AppLog.msg("prepare() failed");
                Toast.makeText(this, R.string.audio_error, Toast.LENGTH_LONG).show();
                // isRecording is already true and mRecorder is set, so stopRecording goes on to
                // stop, release and finish.
                stopRecording();
                return;
            }
            try {
                mRecorder.start();
            } catch (IllegalStateException e) {
                Toast.makeText(this, R.string.audio_error, Toast.LENGTH_LONG).show();
                stopRecording();
                return;
            }
            data.putRecord(record, true);
            // mRecord is the note that stopRecording deletes, together with its file, when
            // stopping fails.
            mRecord = record;
        }
    }

    private void stopRecording() {
        // The stop cue and teardown run only for a live recorder. Without one, the method just
        // clears the flag and finishes, so repeated calls from onPause and onDestroy only finish
        // again.
        if (mRecorder != null && isRecording) {
            mSoundPoll.play(mStopRecordingSound, 1.f, 1.f, 1, 0, 1.f);
            try {
                mRecorder.stop();
            } catch (IllegalStateException e) {
                Toast.makeText(this, R.string.audio_error, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Stopped before any audio arrived: the note has no sound, so it is not kept.
                Toast.makeText(this, R.string.audio_error, Toast.LENGTH_LONG).show();
                new File(mRecord.get("filename")).delete();
                DataStore.getDB("notesDB").deleteRecord(mRecord);
            }
            mRecorder.release();
            // Nulling the field makes any later stopRecording call skip the teardown.
            mRecorder = null;
        }
        isRecording = false;
        finish();
    }
}
