/*
 * Shows the audio notes stored in the "notesDB" data store as a list and plays the selected note
 * through a single MediaPlayer. updateNotesList rebuilds audioNotes from the store's records, with
 * a dummy spacer row at each end. The adapter draws each row and marks the row whose object is
 * activeNote with its share button and speaker icon. Row clicks, the transport buttons in
 * mediaListener and prepareAndPlay share activeNote, isPrepared and sourceChanged to decide
 * whether to resume the prepared player or load a new file. setup runs in onCreate and again in
 * each onResume, replacing the player that onPause released.
 */
package com.lanvobex.jabraconnect.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.lib.utils.DialogBuilder;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.audio.FileManager;
import com.lanvobex.jabraconnect.data.AudioNote;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AudioNotesActivity extends Activity {
	public static final String CLASS_NAME = "AudioNotesActivity";

	/**
	 * The note the transport buttons act on; it is null until a row is tapped, and while it is
	 * null mediaListener only logs.
	 */
	AudioNote activeNote;
	static String currentFilename = "";

	/**
	 * Id of the note whose delete button was pressed last, read when the dialog's yes action runs;
	 * a second delete click before confirming overwrites it.
	 */
	int idDelete;

	final ArrayList<AudioNote> audioNotes = new ArrayList<>();

	/**
	 * Set for three seconds after the record screen is started, so further taps on the record
	 * button in that window do nothing; onPause clears it early.
	 */
	private boolean mButtonPressed = false;

	/**
	 * Serves audioNotes to the list; item ids are plain positions, so they shift whenever the list
	 * is rebuilt.
	 */
	final BaseAdapter listAdapter = new BaseAdapter() {

		public int getCount() {
			return audioNotes.size();
		}

		public Object getItem(int i) {
			return audioNotes.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		// Cached child views of one row, kept as the row's tag so a recycled row skips the
		// findViewById calls.
		class ViewHandler {
			View data;
			View dummy;
			TextView noteTitle;
			TextView noteDate;
			ImageView selectShine;
			View noteDelete;
			View shareButton;
			View speaker;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			View v;
			ViewHandler vh;

			// Only a null convertView is inflated; a recycled row keeps its ViewHandler tag, and
			// its visibilities and listeners are set again below.
			if (view == null) {
				AppLog.msg(CLASS_NAME, "Recreating view");
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.audio_note_view, null);
				vh = new ViewHandler();
				vh.data = v.findViewById(R.id.audio_note_view_content);
				vh.dummy = v.findViewById(R.id.audio_note_view_spacer);
				vh.noteTitle = (TextView) v.findViewById(R.id.audio_note_title);
				vh.noteDate = (TextView) v.findViewById(R.id.audio_note_date);
				vh.noteDelete = v.findViewById(R.id.audio_note_delete_button);
				vh.selectShine = (ImageView) v
						.findViewById(R.id.audio_note_select_shine);
				vh.shareButton = v.findViewById(R.id.audio_note_share_button);
				vh.speaker = v.findViewById(R.id.audio_note_speaker);
				v.setTag(vh);
			} else
				v = view;

			vh = (ViewHandler) v.getTag();

			AudioNote note = (AudioNote) getItem(i);
			// Both parts start hidden so a recycled row that was a spacer doesn't keep its spacer
			// look as a data row, or the reverse.
			vh.data.setVisibility(View.GONE);
			vh.dummy.setVisibility(View.GONE);
			// Header and footer spacers
			if (note.viewType == AudioNote.TYPE_DUMMY)
				vh.dummy.setVisibility(View.VISIBLE);
			else {
				vh.data.setVisibility(View.VISIBLE);
				vh.speaker.setVisibility(View.INVISIBLE);
				// This compares object identity. updateNotesList builds new AudioNote objects and
				// points activeNote at the one with its id.
				if (note == activeNote) {
					// The shared speaker field is pointed at the active row's icon and tagged with
					// its note, so onCompletion, the record button and onPrepared can show or hide
					// it without finding the row.
					speaker = vh.speaker;
					speaker.setTag(note);
					vh.selectShine.setVisibility(View.VISIBLE);
					vh.shareButton.setVisibility(View.VISIBLE);
					// The icon shows only while playback runs, so redrawing the active row
					// mid-play keeps it visible.
					if (mediaPlayer.isPlaying())
						vh.speaker.setVisibility(View.VISIBLE);
					speaker = v.findViewById(R.id.audio_note_speaker);

					vh.shareButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							AppLog.msg(CLASS_NAME, "list item share button clicked",
									activeNote.title);

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_SUBJECT,
									activeNote.title);
							sendIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.parse("file://" + activeNote.filePath));
							sendIntent.setType("audio/3gpp");
							startActivity(Intent.createChooser(sendIntent,
									getString(R.string.audio_send_note)));
							listAdapter.notifyDataSetChanged();
						}
					});

				} else {
					vh.selectShine.setVisibility(View.GONE);
					vh.shareButton.setVisibility(View.INVISIBLE);
					vh.speaker.setVisibility(View.INVISIBLE);
				}

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(note.time);
				Date d = cal.getTime();

				vh.noteTitle.setText(note.title);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"dd.MM.yyyy HH:mm");
				vh.noteDate.setText(dateFormat.format(d));

				vh.noteDelete.setTag(note);
				vh.noteDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The note is read from the clicked view's tag, not from i, because the
						// row and its listener may have been reused for another position.
						idDelete = ((AudioNote) view.getTag()).id;
						DialogBuilder.showYesNoDialog(
								view.getContext(),
								getString(R.string.record_dialog_delete),
								getString(R.string.record_dialog_remove)
										+" \""
										+ ((AudioNote) view.getTag()).title
										+ "\"?", new Runnable() {

									@Override
									public void run() {
										AppLog.msg(CLASS_NAME,
												"Resetting player and deleting note");
										// The player is reset and marked unprepared before the
										// file is removed, so a later play press goes through
										// prepareAndPlay instead of resuming the deleted source.
										mediaPlayer.reset();
										isPrepared = false;
										DataStore store = DataStore.getDB("notesDB");
										// A NullPointerException anywhere in the lookup, the file
										// delete or the record delete is swallowed, and the list
										// is refreshed either way.
										try {
											(new File(
													store.getRecord("id",
															idDelete + "").get("filename")))
													.delete();
											store.deleteRecord(idDelete);
										}
										catch (NullPointerException e) {}
										updateNotesList();
									}
								}, null);
					}
				});

				vh.data.setTag(note);
				vh.data.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Choosing a row while playing switches straight to the new note;
						// otherwise sourceChanged makes the next play press load it instead of
						// resuming the old one.
						activeNote = ((AudioNote) view.getTag());
						AppLog.msg(CLASS_NAME, "list item clicked", activeNote.title);

						listAdapter.notifyDataSetChanged();
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.reset();
							prepareAndPlay();
						} else
							sourceChanged = true;
					}
				});

			}

			return v;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup();
	}

	View speaker;

	void setup() {
		setContentView(R.layout.audio_notes_actvity);

		if (FileManager.getDataStatus() == FileManager.DATA_STATUS_BAD_ID) {
			FileManager.recreateDataID();
		}

		((ListView) findViewById(R.id.audio_list)).setAdapter(listAdapter);

		findViewById(R.id.audio_record).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Any playback is stopped before recording, with the buttons and speaker
						// set to the paused look.
						if (mediaPlayer.isPlaying()) {
							audioPause.setSelected(true);
							audioPlay.setSelected(false);
							speaker.setVisibility(View.INVISIBLE);
							mediaPlayer.reset();
						}
						if (!mButtonPressed) {
							// Recording is not allowed while a call is active, on hold or ringing
							if (!ServiceModule.CALL_ACTIVE.equals(HeadsetStatus.getInstance().getLastData(
									ServiceModule.TYPE_CALL_PRIMARY))
									&&
									!ServiceModule.CALL_ACTIVE.equals(HeadsetStatus.getInstance().getLastData(
											ServiceModule.TYPE_CALL_SECONDARY)
									)
									&&
									!ServiceModule.CALL_HOLD.equals(HeadsetStatus.getInstance().getLastData(
											ServiceModule.TYPE_CALL_PRIMARY)
									)
									&&
									!ServiceModule.CALL_HOLD.equals(HeadsetStatus.getInstance().getLastData(
											ServiceModule.TYPE_CALL_SECONDARY)
									)
									&&
									!ServiceModule.CALL_RING.equals(HeadsetStatus.getInstance().getLastData(
											ServiceModule.TYPE_CALL_PRIMARY)
									)
									&&
									!ServiceModule.CALL_RING.equals(HeadsetStatus.getInstance().getLastData(
											ServiceModule.TYPE_CALL_SECONDARY)
									)
									) {
								// The lock is released by a background thread after 3000 ms, not
								// when the record screen closes.
								mButtonPressed = true;
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(3000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										mButtonPressed = false;
									}
								}).start();
								Intent intent = new Intent(view.getContext(),
										RecordDialog2Activity.class);
								startActivity(intent);
							} else {
								// An active, held or ringing call on either the primary or the
								// secondary line blocks recording and shows this toast instead.
								Toast.makeText(AudioNotesActivity.this, R.string.audio_error, Toast.LENGTH_LONG).show();
							}
						}
					}
				});

		updateNotesList();

		// A new player is needed on each setup because onPause releases the previous one. The one
		// made in onCreate has had no pause, so it is released here; the new one is not prepared.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		isPrepared = false;

		audioPlay = findViewById(R.id.audio_play);
		audioPause = findViewById(R.id.audio_pause);
		audioForward = findViewById(R.id.audio_forward);
		audioBack = findViewById(R.id.audio_back);

		audioPlay.setOnClickListener(mediaListener);
		audioPause.setOnClickListener(mediaListener);
		audioForward.setOnClickListener(mediaListener);
		audioBack.setOnClickListener(mediaListener);

		// On completion only the UI goes back to paused; isPrepared stays true, so a later play
		// press with no source change calls start on the same player, which restarts from the
		// beginning.
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						AppLog.msg(CLASS_NAME, "media player - oncomplete");
						audioPause.setSelected(true);
						audioPlay.setSelected(false);
						speaker.setVisibility(View.INVISIBLE);
					}
				});
	}

	/**
	 * The list is reloaded whenever the window gains or loses focus, so a note saved on the record
	 * screen shows up once this window has focus again.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateNotesList();
	}

	private void updateNotesList() {
		// The list is rebuilt from scratch on each call; with no records it stays empty, with no
		// spacer rows.
		audioNotes.clear();
		DataStore store = DataStore.getDB("notesDB");
		ArrayList<DataRecord> data = store.getRecords();

		//Add header
		if (data.size() != 0) {

			AudioNote note = new AudioNote();
			note.viewType = AudioNote.TYPE_DUMMY;
			audioNotes.add(note);

			for (DataRecord dr : data) {
				note = new AudioNote();
				note.title = dr.get("title");
				// id and time must parse as numbers; a malformed record throws
				// NumberFormatException out of this method.
				note.id = Integer.parseInt(dr.get("id"));
				note.time = Long.parseLong(dr.get("time"));
				note.filePath = dr.get("filename");
				note.viewType = AudioNote.TYPE_DATA;
				// The selected note stays selected in the rebuilt list.
				if (activeNote != null && activeNote.id == note.id) activeNote = note;
				audioNotes.add(note);
			}

			note = new AudioNote();
			note.viewType = AudioNote.TYPE_DUMMY;
			audioNotes.add(note);

		}
		listAdapter.notifyDataSetChanged();
	}

	MediaPlayer mediaPlayer;

	View audioPlay;
	View audioPause;

	View audioForward;
	View audioBack;

	@Override
	protected void onPause() {
		super.onPause();
		// The player is released here and setup creates a fresh one in onResume, so it must not be
		// used between the two.
		mediaPlayer.reset();
		mediaPlayer.release();
		mButtonPressed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.msg(CLASS_NAME, "Re-setup");
		setup();
	}

	boolean isPrepared = false;
	boolean sourceChanged = false;

	/**
	 * One listener handles all four transport buttons, choosing the action by view id.
	 */
	final View.OnClickListener mediaListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			AppLog.msg(CLASS_NAME, "isPrepared: ", isPrepared);
			AppLog.msg(CLASS_NAME, "isPlaying: ", mediaPlayer.isPlaying());

			if (activeNote != null) {
				AppLog.msg(CLASS_NAME, "active note not null");

				int viewId = view.getId();

				if (viewId == R.id.audio_play) {
					AppLog.msg(CLASS_NAME, "play pressed");
					// A prepared player with an unchanged source resumes in place; a changed
					// source or an unprepared player goes through prepareAndPlay.
					if (isPrepared) {
						if (!mediaPlayer.isPlaying()) {
							AppLog.msg(CLASS_NAME, "starting to play #1");
							if (sourceChanged) {
								prepareAndPlay();
							} else {
								speaker.setVisibility(View.VISIBLE);
								mediaPlayer.start();
								audioPause.setSelected(false);
								audioPlay.setSelected(true);
							}
						}
					} else {
						if (!mediaPlayer.isPlaying()) {
							AppLog.msg(CLASS_NAME, "starting to play #2");
							prepareAndPlay();
						}
					}
				}

				if (viewId == R.id.audio_pause) {
					AppLog.msg(CLASS_NAME, "pause pressed");
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						audioPause.setSelected(true);
						audioPlay.setSelected(false);
					}
				}

				if (viewId == R.id.audio_forward) {
					AppLog.msg(CLASS_NAME, "fwd pressed");
					mediaPlayer.reset();
					// Skipping resets the player, moves activeNote to the note
					// AudioNote.getNextAudioNote returns and starts it; both notify calls redraw
					// the rows so the highlight follows.
					activeNote = AudioNote.getNextAudioNote(activeNote, audioNotes);
					prepareAndPlay();
					listAdapter.notifyDataSetInvalidated();
					listAdapter.notifyDataSetChanged();
				}

				if (viewId == R.id.audio_back) {
					AppLog.msg(CLASS_NAME, "bck pressed");
					mediaPlayer.reset();
					activeNote = AudioNote.getPreviousAudioNote(activeNote, audioNotes);
					prepareAndPlay();
					listAdapter.notifyDataSetInvalidated();
					listAdapter.notifyDataSetChanged();
				}
			} else {
				AppLog.msg(CLASS_NAME, "Active note is null!!!");
			}

		}
	};

	/**
	 * Loads activeNote's file and starts it asynchronously: the one-shot prepared listener starts
	 * playback, shows the speaker only when the highlighted row's tag equals activeNote, sets the
	 * buttons to playing, marks isPrepared and then removes itself.
	 */
	void prepareAndPlay() {
		if (activeNote != null) {
			try {
				sourceChanged = false;
				mediaPlayer.reset();
				AppLog.msg(CLASS_NAME, "trying to get player");
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						AppLog.msg(CLASS_NAME, "prepared - starting to play");
						mediaPlayer.start();
						if (speaker.getTag().equals(activeNote))
							speaker.setVisibility(View.VISIBLE);
						audioPause.setSelected(false);
						audioPlay.setSelected(true);
						isPrepared = true;
						mediaPlayer.setOnPreparedListener(null);
					}
				});
				AppLog.msg(CLASS_NAME, "setting data source", activeNote.filePath);
				try (FileInputStream fis = new FileInputStream(activeNote.filePath)) {
					File f = new File(activeNote.filePath);
					// The source is the file's descriptor from offset 0 over the whole file
					// length, and the stream is closed as soon as setDataSource returns, before
					// prepareAsync.
					mediaPlayer.setDataSource(fis.getFD(), 0, f.length());
				}
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				// An unreadable or missing file is only logged, and the player is left reset with
				// nothing playing.
				AppLog.msg("IO exception:", e.getMessage());
			}
		}
	}

}
