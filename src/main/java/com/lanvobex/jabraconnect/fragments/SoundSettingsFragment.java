/*
 * Measures the phone microphone's peak level on a background thread while the fragment is visible,
 * and shows the headset's sound settings (sound profiles, ANC, voice commands, intelligent volume)
 * as checkboxes. onStart launches a watcher thread that compares mVisible with mRecording and
 * calls startMeasure or stopMeasure until they agree; onStop stops measuring and tells the watcher
 * to end. The recorder thread turns each buffer into a peak dBFS value and passes it to the
 * subclass through updateDecibelsText and updateSoundView. Headset status events are applied on
 * the UI thread, and onRefreshViews reapplies the last cached values from HeadsetStatus.
 */
package com.lanvobex.jabraconnect.fragments;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.lib.views.AlwaysScrollingTextView;

public abstract class SoundSettingsFragment extends SettingsFragment {
    private static final int SAMPLE_RATE = 8000;
    /**
     * Samples per read: 266 samples at 8000 Hz is about 33 ms of audio, so the meter updates
     * roughly 30 times a second.
     */
    private static final int BUFFER_SIZE = 266;

    AudioRecord mRecorder;
    short[] mData;
    Thread mRecorderThread;
    /**
     * mVisible follows onStart/onStop. mRecording is the run request that the recorder loop polls.
     * Both are volatile because the UI, watcher and recorder threads all read them.
     */
    volatile boolean mVisible = false;
    volatile boolean mRecording = false;
    RadioGroup mSoundGroup;

    boolean mServiceHsConnected = false;
    boolean mServiceSetup = false;

    volatile boolean mWatcherThreadToKill = false;
    long mHeartbeatCounter = 0;

    /**
     * Set from startRecord until the recorder thread has released the AudioRecord. stopMeasure
     * waits on it, so it must only be cleared after release.
     */
    volatile boolean mRecorderRunning = false;

    /**
     * Counts the watcher's start attempts. The recorder loop resets it on every read, so only
     * attempts with no successful read between them count toward the limit of three.
     */
    int measureStartCount = 0;

    void startRecord() {
        // Blocks a second recorder thread while one still holds the AudioRecord.
        if (!mRecorderRunning) {
            mRecorderRunning = true;
            // Set before the thread starts so the watcher immediately sees recording and
            // visibility agree and does not start again.
            mRecording = true;
            mRecorderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The AudioRecord gets the platform's minimum buffer size, while reads below
                    // use BUFFER_SIZE samples.
                    mRecorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                    boolean running = false;
                    // This loop runs at most once: either startRecording succeeds and sets
                    // running, or the catch returns.
                    while (!running) {
                        try {
                            mRecorder.startRecording();
                            running = true;
                        } catch (IllegalStateException e) {
                            // Clearing both flags on failure lets the watcher see that it is not
                            // recording and try again, up to its limit.
                            AppLog.msg("Illegal state :(");
                            mRecorder.release();
                            mRecorderRunning = false;
                            mRecording = false;
                            return;
                        }
                    }
                    mData = new short[BUFFER_SIZE];
                    while (mRecording) {
                        // A successful pass through the loop means audio works, so the watcher's
                        // failure count starts over.
                        measureStartCount = 0;
                        // read returns the number of 16-bit samples read, or a negative error
                        // code.
                        int read = mRecorder.read(mData, 0, BUFFER_SIZE);
                        if (read > 0) {
                            double max = 0;
                            // Peak is the largest absolute sample. Because of int promotion,
                            // -32768 gives 32768, not an overflow.
                            for (int i = 0; i < read; i++) {
                                if (max < Math.abs(mData[i])) {
                                    max = Math.abs(mData[i]);
                                }
                            }
                            // Peak level in dB relative to full scale; silence reads as a peak of 1
                            max = (float) (20 * Math.log10(Math.max(max, 1) / 32767));

                            // Example: a peak of 3277 gives 20*log10(3277/32767) ≈ -20, so the
                            // text is "-20". Silence (peak 1) gives about -90.
                            updateDecibelsText(String.valueOf((int)max));

                            // Map the dB value onto a 0..100 scale
                            max = (max + 70) / 0.7;
                            // Maps -70 dB to 0 and 0 dB to 100, so -20 dB becomes 71. Values below
                            // -70 dB go negative (silence gives about -28), so subclasses must
                            // clamp.
                            updateSoundView((int) max);
                        } else if (read == AudioRecord.ERROR_BAD_VALUE) {
                            AppLog.msg("Audio - Bad VALUE");
                            mRecording = false;
                        }
                    }
                    // stop and release are wrapped separately so release still runs when stop
                    // throws.
                    try {
                        mRecorder.stop();
                    } catch (IllegalStateException e) {
                    }
                    try {
                        mRecorder.release();
                    } catch (IllegalStateException e) {
                    }
                    // Cleared only after release, so stopMeasure's wait ends only once the
                    // microphone is free.
                    mRecorderRunning = false;
                    mRecording = false;
                }
            });

            mRecorderThread.start();
        }
    }

    /**
     * Called from the recorder thread with values that can fall outside 0..100, and from
     * stopMeasure with 100. Implementations must post to the UI thread.
     */
    abstract void updateSoundView(int i);

    /**
     * Receives the integer dB value as text, from the recorder thread.
     */
    abstract void updateDecibelsText(String s);

    /**
     * Keeps measuring in step with visibility. It is started once per onStart and ends on
     * mWatcherThreadToKill, on replacement, or after three failed starts.
     */
    final Runnable visibilityWathcer = new Runnable() {
        @Override
        public void run() {
            // Clears a kill request left by an earlier onStop so the new watcher can run.
            mWatcherThreadToKill = false;
            // A watcher that a newer one replaced ends too, though the newer one cleared the flag.
            while (!mWatcherThreadToKill && mWatcherThread == Thread.currentThread()) {
                // True exactly when mRecording differs from mVisible. This branch does not sleep,
                // so when a call blocks startMeasure and nothing changes, the three attempts run
                // back to back and the watcher gives up.
                if ((!mRecording || !mVisible) && (mRecording || mVisible)) {
                    if (mRecording && !mVisible) {
                        AppLog.msg("Watcher STOP MEASURE");
                        stopMeasure();
                    } else {
                        AppLog.msg("Watcher START MEASURE");

                        // After three attempts the watcher ends its loop, and measurement stays
                        // off until the next onStart.
                        if(measureStartCount < 3) {
                            startMeasure();
                        } else {
                            AppLog.msg("Failed to get audio ;(");
                            mWatcherThreadToKill = true;
                        }

                        measureStartCount++;
                    }
                } else {
                    // Polls once a second while the states agree. onStop's interrupt cuts the
                    // sleep short so the kill flag is seen promptly.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // Counts idle one-second polls of the watcher.
                    mHeartbeatCounter++;
                }
            }
            // Whatever ends the loop, the recorder is stopped and the meter reset before the
            // watcher thread finishes.
            stopMeasure();
        }
    };

    /**
     * Volatile so a watcher sees at once that onStart has assigned a newer thread in its place.
     */
    private volatile Thread mWatcherThread;

    @Override
    public void onStart() {
        super.onStart();
        // Set before the watcher starts so its first pass begins measuring.
        mVisible = true;
        // Each start gets a fresh watcher, with fresh attempts. onStop ends the previous one
        // through mWatcherThreadToKill.
        measureStartCount = 0;
        mWatcherThread = new Thread(visibilityWathcer);
        mWatcherThread.start();
    }

    @Override
    public void onStop() {
        // Stops the recorder synchronously before dropping visibility, so the watcher does not
        // restart it before it is told to end.
        stopMeasure();
        mVisible = false;
        mWatcherThreadToKill = true;
        if(mWatcherThread != null) {
            mWatcherThread.interrupt();
        }
        AppLog.msg("ON STOP");
        super.onStop();
    }

    /**
     * Synchronized with stopMeasure so the watcher and UI threads cannot interleave start and
     * stop. Recording starts only when the cached primary call state is CALL_IDLE; otherwise
     * nothing changes.
     */
    private synchronized void startMeasure() {
        if(ServiceModule.CALL_IDLE.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CALL_PRIMARY))) {
            startRecord();
        } else {
            AppLog.msg("Not allowed while in call");
        }
    }

    /**
     * Blocks the caller, which can be the UI thread, polling every 10 ms until the recorder thread
     * has released the AudioRecord. It then sets the meter to a full 100.
     */
    private synchronized void stopMeasure() {
        mRecording = false;
        while (mRecorderRunning) {
            mRecorderThread.interrupt();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        updateSoundView(100);
    }

    @Override
    public void onReceiveHeadsetStatus(final int type, final String data) {
        // Status arrives off the UI thread, so checkbox updates are posted to the activity's UI
        // thread. A detached fragment makes getActivity null here.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (type) {
                    case ServiceModule.TYPE_SOUND_MODE:
                        AppLog.msg("Got SOUND MODE! Data: " + data);
                        setupSoundMode(data);

                        break;

                    case ServiceModule.TYPE_CONNECTION_PRIMARY:
                        if(data.equals(ServiceModule.CONNECTION_CONNECTED)) {
                            // When the headset reports it is connected, this asks the service for
                            // item 114 once (throttled).
                            JabraServiceUtils.getOnceThrottled(114); // sound status
                        }
                        break;

                    case ServiceModule.TYPE_ANC_LEVEL:
                        setupANC(data);

                        break;

                    case ServiceModule.TYPE_VOICE_PROMPTS_STATE:
                        setupVoiceCommands(data);
                        break;

                    case ServiceModule.TYPE_MOTION_ENVIR_MODE:
                        setupIntelligentVolume(data);

                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * With data while connected, only the profile matching data is checked, and all three are
     * disabled when data is NOT_SUPPORTED. With no data, or no headset, all are unchecked and
     * disabled, and item 102 is requested if a headset is connected.
     */
    private void setupSoundMode(String data) {
        if(data != null && isHeadsetConnected()) {
            setCheckboxState(R.id.settings_profile_1, ServiceModule.SOUND_MODE_P1.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
            setCheckboxState(R.id.settings_profile_2, ServiceModule.SOUND_MODE_P2.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
            setCheckboxState(R.id.settings_profile_3, ServiceModule.SOUND_MODE_P3.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));

        } else {
            setCheckboxState(R.id.settings_profile_1, false, false);
            setCheckboxState(R.id.settings_profile_2, false, false);
            setCheckboxState(R.id.settings_profile_3, false, false);

            if(isHeadsetConnected()) {
                JabraServiceUtils.getOnceThrottled(102); // sound status
            }
        }
    }

    /**
     * Same pattern for one checkbox: checked when data is ENABLED, disabled when NOT_SUPPORTED. If
     * data is missing, item 122 is requested.
     */
    private void setupIntelligentVolume(String data) {
        if(data != null && isHeadsetConnected()) {
            setCheckboxState(R.id.settings_intelligent_volume_control, ServiceModule.ENABLED.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
        } else {
            setCheckboxState(R.id.settings_intelligent_volume_control, false, false);

            if(isHeadsetConnected()) {
                JabraServiceUtils.getOnceThrottled(122); // VC setting
            }
        }
    }

    /**
     * Expects at least three comma-separated fields and checks the box when the second equals the
     * third. For example, "a,2,2" is checked and "a,1,2" is unchecked but enabled. Fewer fields
     * throw and leave it unchecked and disabled.
     */
    private void setupANC(String data) {
        if(data != null && isHeadsetConnected()) {
            try {
                String parts[] = data.split(",");
                if(parts[1].equals(parts[2])) {
                    setCheckboxState(R.id.settings_active_noise_cancellation, true, true);
                } else {
                    setCheckboxState(R.id.settings_active_noise_cancellation, false, true);
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                setCheckboxState(R.id.settings_active_noise_cancellation, false, !true);
            }
        } else {
            setCheckboxState(R.id.settings_active_noise_cancellation, false, false);

            if(isHeadsetConnected()) {
                JabraServiceUtils.getOnceThrottled(122); // VC setting
            }
        }
    }

    /**
     * Checked when data is ENABLED, disabled when NOT_SUPPORTED. If data is missing while
     * connected, item 120 is requested.
     */
    private void setupVoiceCommands(String data) {
        if(data != null && isHeadsetConnected()) {
            setCheckboxState(R.id.settings_voice_commands, ServiceModule.ENABLED.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
        } else {
            setCheckboxState(R.id.settings_voice_commands, false, false);

            if(isHeadsetConnected()) {
                JabraServiceUtils.getOnceThrottled(120); // voice command setting
            }
        }
    }

    /**
     * Sends the chosen profile and asks for a fresh sound status. It marks the choice on screen
     * right away instead of waiting for the headset's reply, then shows that profile's info toast.
     */
    private void processSelection(String mode) {
        JabraServiceUtils.set(JabraServiceConnector.COMMAND_SOUND_PROFILE, mode);
        JabraServiceUtils.getOnceThrottled(102); // sound settings

        setupSoundMode(mode);

        // getResources throws IllegalStateException when the fragment is no longer attached, so
        // the toast is skipped in that case.
        try {
            if(ServiceModule.SOUND_MODE_P1.equals(mode)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.sound_profile_1_info), Toast.LENGTH_SHORT).show();
            }
            if(ServiceModule.SOUND_MODE_P2.equals(mode)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.sound_profile_2_info), Toast.LENGTH_SHORT).show();
            }
            if(ServiceModule.SOUND_MODE_P3.equals(mode)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.sound_profile_3_info), Toast.LENGTH_SHORT).show();
            }
        } catch(IllegalStateException ex) {
        }
    }

    /**
     * Rebuilds every checkbox from the last values cached in HeadsetStatus. Any value that is
     * still missing triggers a request through the setup methods.
     */
    @Override
    protected void onRefreshViews() {
        HeadsetStatus hs = HeadsetStatus.getInstance();

        // Sound profiles
        String data = hs.getLastData(ServiceModule.TYPE_SOUND_MODE);
        setupSoundMode(data);

        // Intelligent volume control
        data = hs.getLastData(ServiceModule.TYPE_MOTION_ENVIR_MODE);
        setupIntelligentVolume(data);

        // Voice commands
        data = hs.getLastData(ServiceModule.TYPE_VOICE_PROMPTS_STATE);
        setupVoiceCommands(data);

        // ANC setting
        data = hs.getLastData(ServiceModule.TYPE_ANC_LEVEL);
        setupANC(data);

        try {
            // getView is null when there is no view yet, and the NullPointerException that follows
            // is ignored.
            AlwaysScrollingTextView tv = (AlwaysScrollingTextView) getView().findViewById(R.id.anc_scrollable_hack);
            if(tv != null) {
                tv.setSelected(true);  // Enables content scrolling
            }
        } catch(NullPointerException ex) {
        }
    }

    /**
     * Profile buttons act only on the checked event, so unchecking the previous profile sends
     * nothing. The other three options pass the new state straight to the service.
     */
    @Override
    protected void onSettingChanged(int optionId, boolean btnState) {
        switch(optionId) {
            case R.id.settings_profile_1: {
                if(btnState) {
                    processSelection(ServiceModule.SOUND_MODE_P1);
                }
            }  break;

            case R.id.settings_profile_2: {
                if(btnState) {
                    processSelection(ServiceModule.SOUND_MODE_P2);
                }
            } break;

            case R.id.settings_profile_3: {
                if(btnState) {
                    processSelection(ServiceModule.SOUND_MODE_P3);
                }
            } break;

            case R.id.settings_voice_commands: {
                JabraServiceUtils.setEnabled(JabraServiceUtils.FEATURE_VOICE_COMMANDS, btnState);
            } break;

            case R.id.settings_active_noise_cancellation: {
                JabraServiceUtils.setEnabled(JabraServiceUtils.FEATURE_ANC, btnState);
            } break;

            case R.id.settings_intelligent_volume_control: {
                JabraServiceUtils.set(JabraServiceConnector.COMMAND_MOTION_ENV, Boolean.toString(btnState));
            } break;

            default:
                break;
        }
    }
}
