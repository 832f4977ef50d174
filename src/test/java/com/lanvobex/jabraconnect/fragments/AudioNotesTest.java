/*
 * Covers audio notes, both on MainActivity's option 2 and in the older AudioNotesActivity:
 * recording through RecordDialog2Activity, the permission steps before it, refusal during a call,
 * and the rows' play, pause, share and delete actions. note() puts notes straight into the notesDB
 * DataStore with an empty .3gp file, so list tests need no recording. The adapter puts a spacer at
 * each end of the real rows, so one note gives a count of 3 at position 1, while an empty store
 * gives 0. Each screen handed off to is launched by hand from the intent the previous screen
 * started.
 */
package com.lanvobex.jabraconnect.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.AudioNotesActivity;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.activities.RecordDialog2Activity;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Audio notes: recording through the dialog, the list, playing, sharing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class AudioNotesTest {

    private final Phone phone = new Phone().installHeadsetService();
    /**
     * Kept so a test can pause and resume the main screen around the recorder dialog.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Settling after the option click lets the notes fragment attach before list() looks for
     * R.id.audio_list.
     */
    private void openNotes() {
        mainScreen = phone.launch(MainActivity.class, null);
        main = mainScreen.get();
        main.findViewById(R.id.main_opt2).performClick();
        phone.settle();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.audio_list);
    }

    /** The rows' views as the list shows them (row 0 and the last are spacers). */
    private View row(int position) {
        // A null recycled view asks the adapter to build a new row, so a row fetched earlier does
        // not show later changes; tests fetch the row again after a change.
        View row = list().getAdapter().getView(position, null, list());
        return row;
    }

    /** The message of the dialog on show (the main screen's are support-library dialogs). */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Adds a note without recording: an empty file named after the title, plus a record that
     * points to it and carries the current time.
     */
    private File note(String title) throws Exception {
        File file = new File(phone.app.getFilesDir(), title + ".3gp");
        file.createNewFile();
        DataStore store = DataStore.getDB("notesDB");
        DataRecord record = store.createRecord();
        record.put("title", title);
        record.put("filename", file.getPath());
        record.put("time", System.currentTimeMillis());
        store.putRecord(record, true);
        return file;
    }

    @Test
    public void recordedNoteIsStoredAndListed() {
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        // Both permissions are granted up front, so the record button goes straight to the dialog
        // instead of the request chain.
        phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        openNotes();
        main.findViewById(R.id.audio_record).performClick();
        Intent dialogIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordDialog2Activity.class.getName(), dialogIntent.getComponent().getClassName());

        // The main screen is paused while the dialog activity runs and resumed afterwards, and
        // only then is the list read.
        mainScreen.pause();
        ActivityController<RecordDialog2Activity> dialog = phone.launch(RecordDialog2Activity.class, dialogIntent);
        RecordDialog2Activity recorder = dialog.get();
        String title = ((TextView) recorder.findViewById(R.id.record_dialog_title_input)).getText().toString();
        // The default title is Note, today's date in dd.MM.yy form and a counter in angle
        // brackets; with no notes stored the counter is <1>.
        assertEquals("Note " + new SimpleDateFormat("dd.MM.yy").format(new Date()) + " <1>", title);
        assertNull("the microphone goes to the headset", ShadowToast.getLatestToast());

        // The combo button has two roles: the first tap relabels it Save, and the second tap
        // finishes the dialog.
        recorder.findViewById(R.id.record_dialog_combo_button).performClick();
        assertEquals("Save", ((TextView) recorder.findViewById(R.id.record_dialog_combo_button)).getText().toString());
        recorder.findViewById(R.id.record_dialog_combo_button).performClick();
        assertTrue(recorder.isFinishing());
        // The dialog goes through its full teardown before the main screen resumes and the stored
        // record is looked up.
        dialog.pause().stop().destroy();
        mainScreen.resume();
        phone.settle();

        // The record is found by the exact title the dialog showed.
        DataRecord stored = DataStore.getDB("notesDB").getRecord("title", title);
        assertTrue(stored.get("filename").endsWith(".3gp"));
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(title, ((TextView) row(1).findViewById(R.id.audio_note_title)).getText().toString());
    }

    @Test
    public void recorderSaysSoWhenTheMicrophoneCannotGoToTheHeadset() {
        // Launched without a connected headset, the recorder warns with a toast; compare the
        // headset case above, where no toast appears.
        phone.launch(RecordDialog2Activity.class);
        assertEquals(phone.app.getString(R.string.audio_route_not_headset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreAskedOneAfterTheOtherBeforeRecording() {
        openNotes();
        main.findViewById(R.id.audio_record).performClick();
        // The requests come one at a time: code 201 first, then 202 only after the first is
        // granted, and only then the dialog.
        assertEquals(201, shadowOf(main).getLastRequestedPermission().requestCode);
        phone.answerPermissionRequest(main, true);
        assertEquals(202, shadowOf(main).getLastRequestedPermission().requestCode);
        phone.answerPermissionRequest(main, true);
        assertEquals(RecordDialog2Activity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStorageAsksIfTheUserIsSure() {
        openNotes();
        // With the rationale flag set for storage, a denial leads to the are-you-sure dialog
        // rather than the app-settings message.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.findViewById(R.id.audio_record).performClick();
        phone.answerPermissionRequest(main, false);
        assertTrue(dialogMessage().endsWith("Are you sure you want to deny it?"));
    }

    @Test
    public void deniedForGoodPointsToTheAppSettings() {
        // Storage is granted beforehand, so only the remaining permission is asked for and denied;
        // with no rationale flag, the screen points to the app settings.
        phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openNotes();
        main.findViewById(R.id.audio_record).performClick();
        phone.answerPermissionRequest(main, false);
        assertEquals(phone.app.getString(R.string.permission_mic_storage_app_settings), dialogMessage());
    }

    @Test
    public void recordingIsRefusedDuringACall() {
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        openNotes();
        // The call comes in after the screen is open; recording must then be refused with a toast
        // and no activity started.
        phone.headsetService.incomingCall("+4511223344");
        phone.settle();
        main.findViewById(R.id.audio_record).performClick();
        assertEquals("Recording is not possible during a call", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deleteAsksAndRemovesFileAndRecord() throws Exception {
        File file = note("Shopping");
        openNotes();
        assertEquals(3, list().getAdapter().getCount());
        // Position 1 is the only real row, and its delete button first asks for confirmation.
        row(1).findViewById(R.id.audio_note_delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete the note \"Shopping\"?", shadowOf(dialog).getMessage().toString());
        // Confirming deletes the file and the record, and leaves an adapter with no rows, not even
        // the spacers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertFalse(file.exists());
        assertTrue(DataStore.getDB("notesDB").getRecords().isEmpty());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void selectedNotePlaysPausesAndIsShared() throws Exception {
        note("Shopping");
        openNotes();
        // Selecting a row makes it the note that the play and pause buttons act on.
        row(1).findViewById(R.id.audio_note_view_content).performClick();
        phone.settle();
        main.findViewById(R.id.audio_play).performClick();
        phone.settle();
        assertTrue(main.findViewById(R.id.audio_play).isSelected());
        main.findViewById(R.id.audio_pause).performClick();
        assertTrue(main.findViewById(R.id.audio_pause).isSelected());
        assertFalse(main.findViewById(R.id.audio_play).isSelected());

        row(1).findViewById(R.id.audio_note_share_button).performClick();
        // Sharing goes through a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT with the
        // 3gpp audio type and the note title as subject.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/3gpp", send.getType());
        assertEquals("Shopping", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // leave the screen and come back: play prepares the note again on the new player
        mainScreen.pause().resume();
        // mediaPlayer is read from the fragment only after this play, so the check sees the player
        // in use now.
        main.findViewById(R.id.audio_play).performClick();
        phone.settle();
        AudioNotesFragment notes = (AudioNotesFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AudioNotesFragment.class.getName());
        assertTrue(notes.mediaPlayer.isPlaying());
        // The selection outlives the pause and resume: the chosen row still shows its share
        // button.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_note_share_button).getVisibility());
    }

    @Test
    public void olderNotesScreenListsTheNotes() throws Exception {
        note("Shopping");
        // The older activity reads the same notesDB store, so the seeded note appears at position
        // 1 there too.
        AudioNotesActivity older = phone.launch(AudioNotesActivity.class);
        ListView notes = (ListView) older.findViewById(R.id.audio_list);
        View row = notes.getAdapter().getView(1, null, notes);
        assertEquals("Shopping", ((TextView) row.findViewById(R.id.audio_note_title)).getText().toString());

        // a chosen note stays chosen when the window has its focus back
        row.findViewById(R.id.audio_note_view_content).performClick();
        // onWindowFocusChanged is called directly, and the row is fetched again afterwards so the
        // new view shows the current selection.
        older.onWindowFocusChanged(true);
        row = notes.getAdapter().getView(1, null, notes);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_note_share_button).getVisibility());
    }
}
