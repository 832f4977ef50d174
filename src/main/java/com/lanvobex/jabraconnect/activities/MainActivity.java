/*
 * Runs the app's main screen: five menu option views that swap fragments into the host container,
 * a battery bar fed by headset status events, and routing of runtime permission results. onCreate
 * checks the overlay permission and the service version, wires the menu, restores or picks the
 * starting fragment, then registers infoReceiver with HeadsetStatus, which onDestroy unregisters.
 * switchView keeps currentFragment pointing at the fragment on screen, and onPause, onResume and
 * onRequestPermissionsResult branch on its type. onResume uses ActivityWatcher to tell a return
 * from background, then clears cached headset values and requests them again.
 */
package com.lanvobex.jabraconnect.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.jabraassist.activities.GooglePlayServicesTestActivity;
import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.lib.utils.DialogBuilder;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.pairing.ActionSelectionActivity;
import com.lanvobex.jabraconnect.fragments.AudioNotesFragment;
import com.lanvobex.jabraconnect.fragments.MainSettingsFragment;
import com.lanvobex.jabraconnect.fragments.ManualMenuFragment;
import com.lanvobex.jabraconnect.fragments.WorkerAppFragment;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.Preferences;
import com.lanvobex.jabraconnect.utils.VersionChecker;

/**
 * Main Activity for the application.
 * <p/>
 * This is where all the functionality of the app is being handled from.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Log tag
     */
    public static final String CLASS_NAME = "MainActivity";

    /**
     * Request codes that come back to onRequestPermissionsResult; 201 and 202 are handled by
     * handleAudioNotesPermission and 203 and 204 by handleLocationPermission, so each value must
     * stay distinct.
     */
    public static final int PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE = 201;

    public static final int PERMISSION_REQUEST_CODE_RECORD = 202;

    /**
     * After a grant, 203 and 204 lead to different activities in handleLocationPermission; a retry
     * keeps the same code, so the destination survives a second prompt.
     */
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 203;

    public static final int PERMISSION_REQUEST_CODE_LOCATION_PAIRING = 204;

    /**
     * Bundle key under which onSaveInstanceState stores the fully qualified class name of
     * currentFragment; onCreate reads it back to rebuild the screen.
     */
    public static final String CURRENT_FRAGMENT_NAME = "Current_fragment_name";
    /**
     * Set to true by onActivityResult once the overlay settings screen returns with the permission
     * held. It is static, so its value is shared by every instance in the process, and nothing
     * here sets it back to false.
     */
    public static boolean canAddOverLay = false;
    FrameLayout host;
    /**
     * All five option views share optionOnClick, which uses the clicked view's id to pick the
     * fragment.
     */
    View mainOpt0;
    View mainOpt1;
    View mainOpt2;
    View mainOpt3;
    View mainOpt4;
    /**
     * Fragment fields checked before a switch; while a field is null, each switch to that screen
     * builds a new fragment.
     */
    private MainSettingsFragment mainSettingsFragment;
    private AudioNotesFragment audioNotesFragment;
    private WorkerAppFragment workerAppFragment;
    private ManualMenuFragment manualMenuFragment;
    /**
     * Fragment on screen in the host, assigned only by switchView; its type decides which
     * permission handler runs and whether the settings fragment's resource hooks run on pause and
     * resume.
     */
    private Fragment currentFragment;
    /**
     * Request code for the overlay settings screen, matched in onActivityResult; the value 1 does
     * not clash with the permission codes 201 to 204.
     */
    int REQUEST_CODE = 1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener instance registered at the end of onCreate, so
        // HeadsetStatus stops calling into a destroyed activity.
        HeadsetStatus.getInstance().unregisterListener(infoReceiver);
    }

    /**
     * Receives a type code and a string payload, possibly off the UI thread, so the work is posted
     * to the UI thread because it touches views. Battery events redraw the bar; primary connection
     * events either request a fresh level on connect or reset the bar otherwise.
     */
    final HeadsetStatus.HeadsetStatusListener infoReceiver = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(final int what, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        case ServiceModule.TYPE_BATTERY_LEVEL:
                            // The payload is parsed as a decimal percentage; workWithBatteryData
                            // treats anything unparsable as -1.
                            workWithBatteryData(message);
                            break;
                        case ServiceModule.TYPE_CONNECTION_PRIMARY:
                            if (message.equals(ServiceModule.CONNECTION_CONNECTED)) {
                                // On connect the bar is not drawn here; only a battery level is
                                // requested, and the bar is drawn later by workWithBatteryData.
                                JabraServiceUtils.get(JabraServiceConnector.COMMAND_BATTERY_LEVEL);
                            } else {
                                // Null parses to -1, so the bar is set to 0 and the label is
                                // picked from the last stored connection state.
                                workWithBatteryData(null);
                            }
                            break;
                        default:
                            // Ignore other messages.
                            break;
                    }
                }

            });
        }
    };

    /**
     * Clears every selection, shows the battery frame, switches to the fragment for the clicked id
     * and marks that view selected. deselectAll has to run before setSelected, or two items would
     * stay highlighted.
     */
    final View.OnClickListener optionOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deselectAll();

            int id = v.getId();
            // Decide where to switch to
            View battery = findViewById(R.id.main_battery_frame);
            // Shown for every option except opt0, whose branch hides it again after the switch.
            battery.setVisibility(View.VISIBLE);

            if (id == R.id.main_opt0) {
                // The worker fragment is created on the first click and the same instance is
                // reused on later clicks.
                if (workerAppFragment == null) {
                    workerAppFragment = new WorkerAppFragment();
                }
                switchView(workerAppFragment);

                // Hide battery-frame for WorkerIDN
                battery.setVisibility(View.GONE);
            } else if (id == R.id.main_opt1) {
                switchView(mainSettingsFragment == null ? new MainSettingsFragment() : mainSettingsFragment);
            } else if (id == R.id.main_opt2) {
                switchView(audioNotesFragment == null ? new AudioNotesFragment() : audioNotesFragment);
            } else if (id == R.id.main_opt3) {
                switchView(manualMenuFragment == null ? new ManualMenuFragment() : manualMenuFragment);
            } else if (id == R.id.main_opt4) {
                // Same target as opt3. The restore path in onCreate selects opt4 for this
                // fragment, and opt3 is hidden at the end of onCreate.
                switchView(manualMenuFragment == null ? new ManualMenuFragment() : manualMenuFragment);
            }

            // Make this one selected
            v.setSelected(true);
        }
    };

    /**
     * Saves only the class name, not the fragment's state. When no fragment is on screen nothing
     * is stored, and onCreate then falls back to the worker fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save the current fragment name
        if (currentFragment != null)
            outState.putString(CURRENT_FRAGMENT_NAME, currentFragment.getClass().getName());

        super.onSaveInstanceState(outState);
    }

    /**
     * Overriding the Pause Method of Main Activity
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Marks this activity as no longer started; onResume reads ActivityWatcher before marking
        // itself started again, and that read decides whether data is refreshed.
        ActivityWatcher.setActivityEnded();
        // The cached sound mode is dropped on every pause; the onResume refresh also drops it.
        HeadsetStatus.getInstance().removeData(ServiceModule.TYPE_SOUND_MODE);
        // Sends code 102 through JabraServiceUtils.get; the onResume refresh sends the same code.
        JabraServiceUtils.get(102);

        // freeResources runs only when the settings fragment is on screen; onResume calls
        // refreshResources under the same test, so the two calls pair up.
        if ((currentFragment instanceof MainSettingsFragment) && currentFragment != null)
            ((MainSettingsFragment) currentFragment).freeResources();
    }

    /**
     * Overriding the Resume Method of Main Activity
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Read before setActivityStarted so it reflects the state left by earlier pauses; reading
        // it afterwards would see this activity's own start. True means the cached values are
        // cleared and requested again.
        boolean refreshData = ActivityWatcher.isApplicationForeground() ? false : true;
        ActivityWatcher.setActivityStarted();

        if ((currentFragment instanceof MainSettingsFragment) && currentFragment != null)
            ((MainSettingsFragment) currentFragment).refreshResources();

        /* Make an information refresh here */
        if (refreshData) {
            // Remove old data from memory
            HeadsetStatus headsetStatus = HeadsetStatus.getInstance();
            // Cached values are removed so getLastData does not serve values from before the
            // background period while new ones are requested below.
            headsetStatus.removeData(ServiceModule.TYPE_MOTION_ANSWER_CALL);
            headsetStatus.removeData(ServiceModule.TYPE_MOTION_ECO_MODE);
            headsetStatus.removeData(ServiceModule.TYPE_MOTION_ENVIR_MODE);
            headsetStatus.removeData(ServiceModule.TYPE_MUTE_REMINDER_TIME);
            headsetStatus.removeData(ServiceModule.TYPE_BUSYLIGHT_STATE);
            headsetStatus.removeData(ServiceModule.TYPE_PRESENCE);
            headsetStatus.removeData(ServiceModule.TYPE_ANC_LEVEL);
            headsetStatus.removeData(ServiceModule.TYPE_SOUND_MODE);
            headsetStatus.removeData(ServiceModule.TYPE_VOICE_PROMPTS_STATE);

            //Request battery level information with delay
            new Thread(new Runnable() {
                // The battery request runs on its own thread after a 3000 ms sleep, so the UI
                // thread is not blocked and the configuration request below is sent first. An
                // interrupt is ignored and the request is then sent at once.
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    AppLog.msg(CLASS_NAME, "Requesting battery info");
                    JabraServiceUtils.get(JabraServiceConnector.COMMAND_BATTERY_LEVEL);
                }
            }).start();

            // The configuration and code 102 are requested at once, ahead of the delayed battery
            // request.
            JabraServiceUtils.get(JabraServiceConnector.COMMAND_CONFIG);
            JabraServiceUtils.get(102);

        }
    }

    /**
     * This method will check if the app has the permission on the device to draw over lay text, icon, etc on other app's screens
     */
    public void checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= 23) {
            // Only on API 23 and above. It probes by adding an invisible system alert TextView to
            // the WindowManager and removing it at once. If addView throws, the overlay settings
            // screen for this package opens with REQUEST_CODE. A successful probe opens nothing
            // and leaves canAddOverLay unchanged.
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                try {
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    TextView displayTextView = new TextView(this);
                    WindowManager.LayoutParams params;

                    // Wrap-content window at position 0,0 that neither takes focus nor blocks
                    // touches outside it, so the short probe does not disturb input.
                    params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

                    displayTextView.setVisibility(View.INVISIBLE);

                    wm.addView(displayTextView, params);
                    wm.removeView(displayTextView);


                } catch (Exception e) {
                    /** if not construct intent to request permission */
                    Log.d("OverlayException", e.getMessage());
                    // The package URI makes the settings screen open directly on this app's entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    /** request permission via start activity for result */
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** check if received result code is equal our requested code for draw permission */
        if (requestCode == REQUEST_CODE) {
            // resultCode and data are not used; the grant is read back from
            // Settings.canDrawOverlays.
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    canAddOverLay = true;
                }
            }
        }

    }

    /**
     * Main Activity's onCreate method
     *
     * @param savedInstanceState The saved instance state ({@link android.os.Bundle})
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Check for Drawoverlay permission for the app
        checkDrawOverlayPermission();

        // Render last known battery value
        workWithBatteryData(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_BATTERY_LEVEL));

        // Inform end user if JabraService is not present or is of wrong version
        if (!VersionChecker.isJabraServiceVersionOk(this)) {
            // On a failed version check the service is flagged disabled in Preferences, stopped,
            // and a yes/no dialog offers the store page; the message differs between a service
            // that is too old and one that is not installed.
            Preferences.setEnabled("service_disabled", true);
            stopService(new Intent(this, JabraServiceConnector.class));

            // Opens the store listing in a new task, sleeps 1 s on the thread that runs it, then
            // ends the whole process with System.exit rather than just finishing this activity.
            Runnable goToMarket = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("http://market.android.com/details?id=com.gnnetcom.jabraservice");

                    intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    System.exit(0);
                }
            };

            // Declining only finishes this activity; the service stays stopped and flagged
            // disabled.
            Runnable dontGoToMarket = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };

            // Create one dialog texts for both cases
            if (VersionChecker.isJabraServiceInstalled(this)) {
                DialogBuilder.showYesNoDialog(this, getResources().getString(R.string.jabra_service_required), getResources().getString(R.string.jabra_service_too_old) + getResources().getString(R.string.question_open_android_market), goToMarket, dontGoToMarket);
            } else {
                DialogBuilder.showYesNoDialog(this, getResources().getString(R.string.jabra_service_required), getResources().getString(R.string.jabra_service_nonexistent) + getResources().getString(R.string.question_open_android_market), goToMarket, dontGoToMarket);
            }
        } else {
            // Cleared when the version is acceptable, so an earlier disabled flag does not
            // persist.
            Preferences.setEnabled("service_disabled", false);
        }

        host = (FrameLayout) findViewById(R.id.host);

        // Find menu items
        mainOpt0 = findViewById(R.id.main_opt0);
        mainOpt1 = findViewById(R.id.main_opt1);
        mainOpt2 = findViewById(R.id.main_opt2);
        mainOpt3 = findViewById(R.id.main_opt3);
        mainOpt4 = findViewById(R.id.main_opt4);

        // Set onclick listeners
        mainOpt0.setOnClickListener(optionOnClick);
        mainOpt1.setOnClickListener(optionOnClick);
        mainOpt2.setOnClickListener(optionOnClick);
        mainOpt3.setOnClickListener(optionOnClick);
        mainOpt4.setOnClickListener(optionOnClick);

        // Starts with nothing selected; the branches below select exactly one item when a fragment
        // is switched.
        deselectAll();

        // Maps a saved class name back to its fragment and menu item. For example, a saved
        // ManualMenuFragment name selects opt4, because opt3 is hidden. A name that matches none
        // of the four switches nothing and leaves every item deselected.
        if (savedInstanceState != null) {

            String prevFgmntName = savedInstanceState.getString(CURRENT_FRAGMENT_NAME);

            // Check the fragment first we need to populate
            if (prevFgmntName != null) {
                if (prevFgmntName.equalsIgnoreCase(WorkerAppFragment.class.getName()))        // WorkerAppFragment
                {
                    switchView(workerAppFragment == null ? new WorkerAppFragment() : workerAppFragment);
                    mainOpt0.setSelected(true);
                } else if (prevFgmntName.equalsIgnoreCase(MainSettingsFragment.class.getName()))    // MainSettingsFragment
                {
                    switchView(mainSettingsFragment == null ? new MainSettingsFragment() : mainSettingsFragment);
                    mainOpt1.setSelected(true);
                } else if (prevFgmntName.equalsIgnoreCase(AudioNotesFragment.class.getName()))        // AudioNotesFragment
                {
                    switchView(audioNotesFragment == null ? new AudioNotesFragment() : audioNotesFragment);
                    mainOpt2.setSelected(true);
                } else if (prevFgmntName.equalsIgnoreCase(ManualMenuFragment.class.getName())) {
                    switchView(manualMenuFragment == null ? new ManualMenuFragment() : manualMenuFragment);    // ManualMenuFragment

                    mainOpt4.setSelected(true);
                }
            } else {
                // If it is null load default fragment
                switchView(workerAppFragment == null ? new WorkerAppFragment() : workerAppFragment);
                mainOpt0.setSelected(true);
            }
        } else {
            // On a fresh start the worker fragment is shown with opt0 selected.
            switchView(workerAppFragment == null ? new WorkerAppFragment() : workerAppFragment);
            mainOpt0.setSelected(true);
        }

        // Hide battery-view
        findViewById(R.id.main_battery_frame).setVisibility(View.GONE);

        // Registered only after the views exist, because the listener draws into them; onDestroy
        // unregisters it.
        HeadsetStatus.getInstance().registerListener(infoReceiver);

        // Hide audio notes where Bluetooth SCO may crash
        if (VersionChecker.isBluetoothSCOCrashable())
            mainOpt2.setVisibility(View.GONE);

        // opt3 is always hidden; its fragment is still reachable through opt4.
        mainOpt3.setVisibility(View.GONE);
    }

    /**
     * Deselect all menu items for main activity
     */
    void deselectAll() {
        // Looks each view up by id instead of using the mainOpt fields.
        findViewById(R.id.main_opt0).setSelected(false);
        findViewById(R.id.main_opt1).setSelected(false);
        findViewById(R.id.main_opt2).setSelected(false);
        findViewById(R.id.main_opt3).setSelected(false);
        findViewById(R.id.main_opt4).setSelected(false);
    }

    /**
     * Overriden on back pressed method
     */
    @Override
    public void onBackPressed() {
        // super pops the fragment back stack or finishes; the finish call that follows closes the
        // activity either way, so Back never returns to an earlier fragment.
        super.onBackPressed();
        finish();
    }

    /**
     * Method to switch views
     *
     * @param fragment Fragment to show in the host container
     */
    synchronized void switchView(Fragment fragment) {
        // Pops the back stack down to the entry named after the fragment's class; flag 0 keeps
        // that entry on top. currentFragment becomes the fragment already carrying that tag, if
        // any, or else the one passed in. A new replace transaction is committed only when nothing
        // was popped and no fragment has the tag. Example: worker, then settings, then worker pops
        // the settings entry and commits nothing new.
        FragmentManager fm = getSupportFragmentManager();

        boolean fragmentPopped = fm.popBackStackImmediate(fragment.getClass().getName(), 0);
        // The lifecycle and permission callbacks reach the instance on screen: the earlier one with
        // this tag when its entry was popped or it is attached, else the passed one, added below.
        Fragment attached = fm.findFragmentByTag(fragment.getClass().getName());
        currentFragment = attached != null ? attached : fragment;
        // Guarding on both the pop and the tag keeps one back stack entry per fragment class.
        if (!fragmentPopped && fm.findFragmentByTag(fragment.getClass().getName()) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.host, fragment, fragment.getClass().getName());
            ft.addToBackStack(fragment.getClass().getName());
            // commit is asynchronous, and currentFragment was already set above, so callbacks see
            // the new fragment before it appears.
            ft.commit();
        }
    }

    /**
     * Method to deal with battery data
     *
     * @param message Message to be parsed
     */
    public void workWithBatteryData(String message) {
        // Handle battery information
        int percentage = -1;
        // Null or non-numeric input leaves -1. The value is forced to -1 unless the last stored
        // primary connection state is connected. Worked cases: "57" while connected draws 57; "0"
        // while connected draws 0 with a blank label; "57" while disconnected draws 0 with the
        // not-connected label.
        try {
            percentage = Integer.parseInt(message);
        } catch (NumberFormatException e) {
            // Ignore
        } catch (NullPointerException e) {
            // Ignore
        }

        // Ignore the battery level when the headset is not connected
        if (!ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY))) {
            percentage = -1;
        }

        // A level of exactly 0 falls into the else branch, the same as -1.
        if (percentage > 0) {
            try {
                ProgressBar batteryProgress = (ProgressBar) findViewById(R.id.main_battery_progressbar);
                batteryProgress.setProgress(percentage);

                TextView batteryLabel = (TextView) findViewById(R.id.main_battery_text);
                batteryLabel.setText(getBaseContext().getResources().getString(R.string.battery_battery_level));
            } catch (NullPointerException e) {
                // Current activity probably not focused.
            }
        } else {
            // Unlike the branch above, this one does not catch a missing view.
            ProgressBar batteryProgress = (ProgressBar) findViewById(R.id.main_battery_progressbar);
            batteryProgress.setProgress(0);

            if (ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY)))
                ((TextView) findViewById(R.id.main_battery_text)).setText(getBaseContext().getResources().getString(R.string.blank));
            else
                ((TextView) findViewById(R.id.main_battery_text)).setText(getBaseContext().getResources().getString(R.string.battery_not_connected));

        }
    }

    /**
     * Chains storage, then microphone, then RecordDialog2Activity. After a storage grant on M and
     * above, audio recording is requested if not yet held, otherwise the recorder opens; below M
     * it opens at once. A denial shows either a rationale dialog whose retry asks again or, when
     * no rationale is due, a dialog that sends the user to app settings. Only grantResults[0] is
     * read, and the caller makes sure it exists.
     */
    private void handleAudioNotesPermission(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            Log.v(AudioNotesFragment.class.getSimpleName(), "Permission is granted");

                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_RECORD);
                        } else {
                            // Create the audio notes record dialog
                            Intent i = new Intent(MainActivity.this, RecordDialog2Activity.class);
                            startActivity(i);
                        }
                    } else {
                        // Create the audio notes record dialog
                        Intent i = new Intent(MainActivity.this, RecordDialog2Activity.class);
                        startActivity(i);
                    }
                } else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.permission_required_title)).setMessage(getString(R.string.permission_required_external_storage, getString(R.string.permission_denial_sure_text))).setPositiveButton(getString(R.string.permission_im_sure_text), new DialogInterface.OnClickListener() {
                            // The confirm button has no action, so the dialog just closes and no
                            // new request is sent.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setNegativeButton(getString(R.string.permission_retry_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    if (MainActivity.this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        Log.v(AudioNotesFragment.class.getSimpleName(), "Permission is granted");

                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE);
                                    }
                                }
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    } else {


                        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.permission_required_title)).setMessage(getString(R.string.permission_mic_storage_app_settings)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
                break;

            case PERMISSION_REQUEST_CODE_RECORD:
                // A denied microphone request gets the same two dialogs; a grant opens the
                // recorder.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        final String denialConfirm = getString(R.string.permission_denial_sure_text);
                        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.permission_required_title)).setMessage(getString(R.string.permission_required_record_audio, denialConfirm)).setPositiveButton(getString(R.string.permission_im_sure_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setNegativeButton(getString(R.string.permission_retry_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    if (MainActivity.this.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        Log.v(AudioNotesFragment.class.getSimpleName(), "Permission is granted");

                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_RECORD);
                                    }
                                }
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    } else {
                        new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.permission_required_title)).setMessage(getString(R.string.permission_mic_storage_app_settings)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                } else {
                    // Create the audio notes record dialog
                    Intent i = new Intent(MainActivity.this, RecordDialog2Activity.class);
                    startActivity(i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached for any result while the worker fragment is on screen. A denial shows a rationale
     * dialog whose retry asks again with the same requestCode, or an app settings hint when no
     * rationale is due. A grant starts the activity for 203 or the pairing ActionSelectionActivity
     * for 204; any other granted code does nothing.
     */
    private void handleLocationPermission(final int requestCode, String permissions[], int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                final String denialConfirm = getString(R.string.permission_denial_sure_text);

                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.permission_required_title)).setMessage(getString(R.string.permission_required_location, denialConfirm)).setPositiveButton(getString(R.string.permission_im_sure_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setNegativeButton(getString(R.string.permission_retry_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (MainActivity.this.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Log.v(AudioNotesFragment.class.getSimpleName(), "Permission is granted");

                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                            }
                        }
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.permission_required_title)).setMessage(getString(R.string.permission_location_app_settings)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_LOCATION:
                    startActivity(new Intent(MainActivity.this, GooglePlayServicesTestActivity.class));
                    break;
                case PERMISSION_REQUEST_CODE_LOCATION_PAIRING:
                    startActivity(new Intent(MainActivity.this, ActionSelectionActivity.class));
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty results, as when the request is cancelled, are ignored. Routing goes by the type
        // of currentFragment, not by request code, so a code that arrives with another fragment on
        // screen falls into that handler's default or unmatched path. Both branches run only on M
        // and above, and results that arrive while any other fragment is on screen are dropped.
        if (grantResults.length > 0) {
            if (currentFragment instanceof AudioNotesFragment) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    handleAudioNotesPermission(requestCode, permissions, grantResults);
                }
            } else if (currentFragment instanceof WorkerAppFragment) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    handleLocationPermission(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
