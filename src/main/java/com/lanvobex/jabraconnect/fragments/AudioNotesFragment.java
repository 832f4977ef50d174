/*
 * Lists the recorded audio notes kept in the "notesDB" data store and lets the user play, pause,
 * skip, share and delete them, and start a new recording. updateNotesList rebuilds audioNotes from
 * the store, and the anonymous BaseAdapter draws each row, highlighting the row whose note is
 * activeNote. Clicking a row makes its note active; the play, pause, forward and back buttons
 * share mediaListener, which drives one MediaPlayer through prepareAndPlay. setup runs from
 * onCreateView and again from every onResume, rebinding listeners and creating a fresh player to
 * replace the one onPause released. isPrepared and sourceChanged decide whether a play press can
 * simply resume or must reload the active note's file.
 */
package com.lanvobex.jabraconnect.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.lib.utils.DialogBuilder;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.RecordDialog2Activity;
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

public class AudioNotesFragment extends Fragment
{
	/**
	 * Compared by reference in getView. updateNotesList() builds new AudioNote objects and points
	 * activeNote at the one with its id.
	 */
	AudioNote activeNote;
	
	View audioNotesView;
	public static final String CLASS_NAME = "AudioNotesFragment";
	
	/**
	 * Backs the adapter. When the store has records it holds a dummy spacer, then one TYPE_DATA
	 * note per record in store order, then another spacer; with no records it is empty.
	 */
	final ArrayList<AudioNote> audioNotes = new ArrayList<AudioNote>();
	
	/**
	 * Blocks repeated record taps. It is set when a recording launch begins, and cleared by a
	 * background thread three seconds later or by onPause.
	 */
	private boolean mButtonPressed = false;
	
	/**
	 * Rows reuse convertView and cache their child views in a ViewHandler stored as the row tag.
	 * Item ids are simply list positions.
	 */
	final BaseAdapter listAdapter = new BaseAdapter()
	{
		class ViewHandler
		{
			TextView noteTitle;
			TextView noteDate;
			
			View noteDelete;
			View shareButton;
			View speaker;
			
			View data;
			View dummy;
			ImageView selectShine;
		}
		
		@Override
		public int getCount()
		{
			return audioNotes.size();
		}
		
		@Override
		public Object getItem( int position )
		{
			return audioNotes.get( position );
		}
		
		@Override
		public long getItemId( int position )
		{
			return position;
		}
	    
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
	    {
			View row = convertView;
			if ( row == null )
	        {
				AppLog.msg(CLASS_NAME,"Recreating view");
				LayoutInflater inflater = ( LayoutInflater ) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				row = inflater.inflate( R.layout.audio_note_view, null );
				
				ViewHandler vh = new ViewHandler();
				vh.data = row.findViewById( R.id.audio_note_view_content );
				vh.dummy = row.findViewById( R.id.audio_note_view_spacer );
				vh.noteTitle = ( TextView ) row.findViewById( R.id.audio_note_title );
				vh.noteDate = ( TextView )row.findViewById( R.id.audio_note_date );
				
				vh.noteDelete = row.findViewById( R.id.audio_note_delete_button );
				vh.selectShine = ( ImageView ) row.findViewById( R.id.audio_note_select_shine );
				vh.shareButton = row.findViewById( R.id.audio_note_share_button );
				vh.speaker = row.findViewById( R.id.audio_note_speaker );
				
		        row.setTag( vh );
	        }
			
			ViewHandler vh = ( ViewHandler ) row.getTag();
			AudioNote audioNote = ( AudioNote ) getItem( position );
			// Both halves start hidden so that a recycled row of the other type never shows stale
			// content; exactly one half is made visible below.
			vh.data.setVisibility( View.GONE );
			vh.dummy.setVisibility( View.GONE );
			

			if ( audioNote.viewType == AudioNote.TYPE_DUMMY )
			{
				vh.dummy.setVisibility( View.VISIBLE );
			}
			else
			{
				vh.data.setVisibility( View.VISIBLE );
				vh.speaker.setVisibility( View.INVISIBLE );
				// This is a reference comparison, so a note counts as active only once
				// updateNotesList has re-pointed activeNote at the newly built instance.
				if ( audioNote == activeNote )
				{
					// The active row's speaker view becomes the shared speaker field. It is tagged
					// with its note so onPrepared can check that it still belongs to activeNote.
					speaker = vh.speaker;
					speaker.setTag( audioNote );
					vh.selectShine.setVisibility( View.VISIBLE );
					vh.shareButton.setVisibility( View.VISIBLE );
					
					try 
					{
						// The speaker icon shows only while playback is running. isPlaying can
						// throw if the player is in a bad state; that is caught and logged.
						if ( mediaPlayer != null && mediaPlayer.isPlaying() )
						{
							vh.speaker.setVisibility( View.VISIBLE );
						}
					}
					catch (Exception e)
					{
						AppLog.msg(CLASS_NAME,"Media Player illegal state exception");
					}
					speaker = row.findViewById( R.id.audio_note_speaker );
					
					vh.shareButton.setOnClickListener( new View.OnClickListener( ) 
					{
						
						@Override
						public void onClick( View v ) 
						{
							AppLog.msg(CLASS_NAME,"list item share button clicked", activeNote.title );
							Intent sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.putExtra( Intent.EXTRA_SUBJECT, activeNote.title );
							sendIntent.putExtra( Intent.EXTRA_STREAM , Uri.parse( "file://" + activeNote.filePath ) );
							sendIntent.setType("audio/3gpp");
							startActivity(Intent.createChooser(sendIntent, getString( R.string.audio_send_note ) ));
							listAdapter.notifyDataSetChanged();
						}
					} );
					
				}
				else
				{
					vh.selectShine.setVisibility( View.GONE );
					vh.shareButton.setVisibility( View.INVISIBLE );
					vh.speaker.setVisibility( View.INVISIBLE );
				}
				
				// The record time is in epoch milliseconds. It is shown in the device time zone as
				// day.month.year followed by 24-hour hours:minutes.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis( audioNote.time );
				Date d = cal.getTime();
				
				vh.noteTitle.setText( audioNote.title );
				
				String format = "dd.MM.yyyy HH:mm";
				SimpleDateFormat dateFormat = new SimpleDateFormat( format );
				
				vh.noteDate.setText( dateFormat.format( d ) );
				
				vh.noteDelete.setTag( audioNote );
				vh.noteDelete.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The id is kept in the idDelete field because the confirm Runnable runs
						// later and reads it from there.
						idDelete = ((AudioNote)v.getTag()).id;
						DialogBuilder.showYesNoDialog
						(
							v.getContext(),
							getString( R.string.record_dialog_delete ),
							getString( R.string.record_dialog_remove ) + " \"" + ((AudioNote)v.getTag()).title + "\"?",
							new Runnable()
							{
								@Override
								public void run()
								{
									AppLog.msg(CLASS_NAME,"Resetting player and deleting note");
									// The player is reset first so it no longer holds the file
									// that is about to be removed. Clearing isPrepared forces a
									// fresh prepare on the next play press.
									mediaPlayer.reset();
									isPrepared = false;
									DataStore store = DataStore.getDB( "notesDB" );
									try {
										// The record is looked up by id to find its file path. If
										// the lookup yields null, the NullPointerException is
										// caught and the list is still refreshed.
										new File(store.getRecord( "id", "" + idDelete ).get( "filename" )).delete();
										store.deleteRecord( idDelete );
									} catch(NullPointerException npe) {
										
									}
									updateNotesList();
								}
							},
							null
						);
					}
				} );
				
				vh.data.setTag( audioNote );
				vh.data.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						// Selecting a row while audio is playing switches playback to the new note
						// at once. Otherwise sourceChanged tells the next play press to reload the
						// file rather than resume.
						activeNote = ((AudioNote)v.getTag());
						AppLog.msg(CLASS_NAME,"list item clicked", activeNote.title );
						listAdapter.notifyDataSetChanged();
						if(mediaPlayer.isPlaying())
						{
							mediaPlayer.reset();
							prepareAndPlay();
						}
						else
						{
							sourceChanged = true;
						}
					}
				});
			}
			return row;
		}
	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		audioNotesView = inflater.inflate(R.layout.audio_notes_actvity, container, false);
		setup();

		return audioNotesView;
	}
	
	void setup()
	{
		if( FileManager.getDataStatus() == FileManager.DATA_STATUS_BAD_ID )
		{
			FileManager.recreateDataID();
		}
		
		( (ListView) audioNotesView.findViewById( R.id.audio_list ) ).setAdapter( listAdapter );
		
		audioNotesView.findViewById( R.id.audio_record ).setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try{
					// Any running playback is stopped and the controls are reset to paused before
					// recording starts.
					if(mediaPlayer.isPlaying())
					{
						audioPause.setSelected( true );
						audioPlay.setSelected( false );
						speaker.setVisibility( View.INVISIBLE );
						mediaPlayer.reset();
						
					}
					if ( !mButtonPressed )
					{
						// Recording is offered only when neither call slot reports an active, held
						// or ringing call; otherwise an error toast is shown.
						if ( !ServiceModule.CALL_ACTIVE.equals( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_CALL_PRIMARY ) ) && !ServiceModule.CALL_ACTIVE.equals( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_CALL_SECONDARY ) ) &&
								!ServiceModule.CALL_HOLD.equals( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_CALL_PRIMARY ) ) && !ServiceModule.CALL_HOLD.equals( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_CALL_SECONDARY ) ) &&
								!ServiceModule.CALL_RING.equals( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_CALL_PRIMARY ) ) && !ServiceModule.CALL_RING.equals( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_CALL_SECONDARY ) ) ) 
						{
							mButtonPressed = true;
							// While the flag stays set for three seconds, further taps in that
							// window do nothing.
							Thread t = new Thread( new Runnable() 
							{
								public void run() 
								{
									try {
										Thread.sleep(3000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mButtonPressed = false;
								}
							});
							t.start();
							// On API 23 and above, storage permission and then record-audio
							// permission are requested one at a time. Each request returns without
							// opening the recorder.
							if (Build.VERSION.SDK_INT >= 23) {
								if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED) {
									Log.v("AudioNotesFragment","Permission is granted");
									ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											MainActivity.PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE);
									return;
								}
								if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
										!= PackageManager.PERMISSION_GRANTED) {
									Log.v("AudioNotesFragment","Permission is granted");
									ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.RECORD_AUDIO },
											MainActivity.PERMISSION_REQUEST_CODE_RECORD);
									return;
								}
							}
							Intent intent = new Intent( v.getContext(), RecordDialog2Activity.class );
							startActivity( intent );
						} else {
							Toast.makeText(getActivity(), R.string.audio_error, Toast.LENGTH_LONG).show();
						}
					}
				}
				catch (Exception e){}
			}
		} );
		
		updateNotesList();
		// Created after the list is loaded. Each onResume() replaces the player that onPause()
		// released; the one from onCreateView had no pause and is released here. It is not prepared.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		isPrepared = false;
		
		audioPlay = audioNotesView.findViewById( R.id.audio_play );
		audioPause = audioNotesView.findViewById( R.id.audio_pause );
		audioForward = audioNotesView.findViewById( R.id.audio_forward );
		audioBack = audioNotesView.findViewById( R.id.audio_back );

		audioPlay.setOnClickListener(mediaListener);
		audioPause.setOnClickListener(mediaListener);
		audioForward.setOnClickListener(mediaListener);
		audioBack.setOnClickListener(mediaListener);
		
		// When a note finishes playing, the controls return to the paused state and the speaker
		// icon is hidden.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				AppLog.msg( CLASS_NAME,"media player - oncomplete" );
				audioPause.setSelected( true );
				audioPlay.setSelected( false );
				speaker.setVisibility( View.INVISIBLE );
			}
		});
	}
	
	/**
	 * Rebuilds audioNotes from every record in notesDB, parsing id and time as numbers. A
	 * non-numeric or missing id or time throws out of this method. With two records, for example,
	 * the list becomes spacer, note, note, spacer: four rows.
	 */
	private void updateNotesList()
	{
		audioNotes.clear();
		DataStore store = DataStore.getDB( "notesDB" );
		ArrayList<DataRecord> data = store.getRecords();
		
		if ( data.size() != 0 )
		{
			AudioNote header = new AudioNote();
			header.viewType = AudioNote.TYPE_DUMMY; // spacer row
			audioNotes.add( header );

			for ( DataRecord record : data )
			{
				AudioNote note = new AudioNote();
				note.title = record.get( "title" );
				note.id = Integer.parseInt( record.get( "id" ) );
				note.time = Long.parseLong( record.get( "time" ) );
				note.filePath = record.get( "filename" );
				note.viewType = AudioNote.TYPE_DATA;
				if ( activeNote != null && activeNote.id == note.id ) activeNote = note;
				audioNotes.add( note );
			}
			
			AudioNote footer = new AudioNote();
			footer.viewType = AudioNote.TYPE_DUMMY; // spacer row
			audioNotes.add( footer );
		}
		// The adapter is notified even when the store is empty, so the list clears.
		listAdapter.notifyDataSetChanged();
	}
	
	MediaPlayer mediaPlayer;
	View audioPlay;
	View audioPause;
	View audioForward;
	View audioBack;
	View speaker;
	
	@Override
	public void onPause() {
		super.onPause();
		// The player is released here and replaced by setup() in onResume. mButtonPressed is
		// cleared so the record button works as soon as the user returns.
		mediaPlayer.reset();
		mediaPlayer.release();
		mButtonPressed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppLog.msg(CLASS_NAME,"Re-setup");
		setup();
	}
	
	static String currentFilename = "";
	/**
	 * Set in onPrepared and cleared on delete and in setup. Play resumes with start() only when
	 * this is true and sourceChanged is false.
	 */
	boolean isPrepared = false;
	boolean sourceChanged = false;
	/**
	 * Loads activeNote's file and plays it asynchronously. It resets the player, installs a
	 * one-shot OnPreparedListener, sets the source from an open file descriptor, then calls
	 * prepareAsync. It does nothing when no note is active, and an IOException is only logged.
	 */
	void prepareAndPlay()
	{
		if ( activeNote != null )
		{
			try 
			{
				sourceChanged = false;
				mediaPlayer.reset();
				AppLog.msg(CLASS_NAME,"trying to get player");
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						AppLog.msg(CLASS_NAME,"prepared - starting to play");
						mp.start();
						// The speaker icon is shown only when the shared speaker view still
						// belongs to the note being played.
						if (speaker.getTag().equals( activeNote ))
						{
							speaker.setVisibility( View.VISIBLE );
						}
						audioPause.setSelected( false );
						audioPlay.setSelected( true );
						isPrepared = true;
						
						// The listener detaches itself after starting playback, so it fires once
						// per prepare.
						mp.setOnPreparedListener(null);
					}
				});
				AppLog.msg(CLASS_NAME,"setting data source", activeNote.filePath);
				// The stream is closed after setDataSource. The player gets the descriptor with
				// offset 0 and the file's length read from the path.
				try (FileInputStream fileInputStream = new FileInputStream(activeNote.filePath)) {
		            File f = new File(activeNote.filePath);

					mediaPlayer.setDataSource(fileInputStream.getFD(), 0,  f.length());
				}
				mediaPlayer.prepareAsync();
			}
			catch ( IOException ie )
			{
				AppLog.msg("IO exception:",ie.getMessage());
			}
		}
	}
	
	/**
	 * Dispatches the four transport buttons by view id, and ignores every press while no note is
	 * active.
	 */
	final View.OnClickListener mediaListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			{
				AppLog.msg(CLASS_NAME,"isPrepared: ",isPrepared);
				AppLog.msg(CLASS_NAME,"isPlaying: ",mediaPlayer.isPlaying());
				if ( activeNote != null )
				{
					AppLog.msg(CLASS_NAME,"active note not null");
					int id = v.getId();
					if ( id == R.id.audio_play )
					{
						AppLog.msg(CLASS_NAME,"play pressed");
						
						// Play resumes the paused player when it is prepared and the active note
						// is unchanged; otherwise it prepares from scratch. A press while already
						// playing does nothing.
						if(isPrepared && !mediaPlayer.isPlaying()) 
						{
							AppLog.msg(CLASS_NAME,"starting to play #1");
							if( sourceChanged )
							{
								prepareAndPlay();
							}
							else
							{
								speaker.setVisibility( View.VISIBLE );
								mediaPlayer.start();
								audioPause.setSelected( false );
								audioPlay.setSelected( true );
							}
							
							
						} else if (!mediaPlayer.isPlaying()) {
							AppLog.msg(CLASS_NAME,"starting to play #2");
							prepareAndPlay();
						}
					}
					else
					{
						AppLog.msg(CLASS_NAME,"Active note is null!!!");
					}
					if ( id == R.id.audio_pause )
					{
						AppLog.msg(CLASS_NAME,"pause pressed");
						if(mediaPlayer.isPlaying()) 
						{
							mediaPlayer.pause();
							audioPause.setSelected( true );
							audioPlay.setSelected( false );
						}
					}
					// Forward and back reset the player, move activeNote with AudioNote's
					// neighbour lookup over audioNotes, play that note, and redraw the list so the
					// highlight follows.
					if ( id == R.id.audio_forward )
					{
						AppLog.msg(CLASS_NAME,"fwd pressed");
						mediaPlayer.reset();
						activeNote = AudioNote.getNextAudioNote( activeNote, audioNotes );
						prepareAndPlay();
						listAdapter.notifyDataSetInvalidated();
						listAdapter.notifyDataSetChanged();
					}
					if ( id == R.id.audio_back )
					{
						AppLog.msg(CLASS_NAME,"bck pressed");
						mediaPlayer.reset();
						activeNote = AudioNote.getPreviousAudioNote(activeNote, audioNotes );
						prepareAndPlay();
						listAdapter.notifyDataSetInvalidated();
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					return;
				}
			}
		}
	};
	
	
	/**
	 * Id of the note awaiting delete confirmation, set when its delete button is tapped.
	 */
	int idDelete;
}
