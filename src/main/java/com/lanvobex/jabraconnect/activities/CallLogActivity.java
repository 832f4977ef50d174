/*
 * Shows the stored call records both as a scrolling list and as pins on a map, and switches
 * between the two inside a ViewFlipper. prepareList reads the "callerDB" store into the static
 * callers list, with a spacer row at each end. prepareOverlayData then groups the real calls whose
 * coordinates lie within a zoom-dependent span, and prepareMap places one pin for each group's top
 * call. A handler polls the map zoom every second and regroups when it changes. Row buttons dial
 * the number, open SMS, or jump to the call's pin; a long press deletes the record and rebuilds
 * the list.
 */
package com.lanvobex.jabraconnect.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lanvobex.jabraconnect.App;
import com.lanvobex.lib.utils.DialogBuilder;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.data.Caller;
import com.lanvobex.jabraconnect.overlay.MyItemizedOverlay;
import com.lanvobex.jabraconnect.overlay.MyOverlayItem;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogActivity extends MapActivity implements View.OnTouchListener{
	public static final String CLASS_NAME = "CallLogActivity";
	private final Handler handler = new Handler();
	/**
	 * Milliseconds between two runs of zoomChecker.
	 */
	public static final int zoomCheckingDelay = 1000;

	/****************************************************************
	*									Fields 						*
	*****************************************************************/
	MapView mMapView;
	
	/**
	 * Controller of mMapView, used to pan and zoom when a tapped call or the newest call is shown.
	 */
	MapController mc;
	MyItemizedOverlay overlay;
	MyOverlayItem overlayItem;
	View mViewToLoad;
	/**
	 * Rows for the adapter and input for grouping: a spacer row, then the records in reverse store
	 * order, then another spacer. It is empty when the store has no records, and being static it
	 * outlives any one activity instance.
	 */
	public static ArrayList<Caller> callers = new ArrayList<Caller>();
	/**
	 * Set by a row's Map button to the tapped call only when that call is hidden inside another
	 * call's group, together with isSelectedChildCaller.
	 */
	public static Caller selCaller = null;
	public static boolean isSelectedChildCaller = false;
	/**
	 * Zoom level the groups were last built for; -1 matches no map zoom, so the first poll always
	 * regroups.
	 */
	public static int mapZoomLevel = -1;
	

	
	
	/**On zoom check**/ 
	 private final Runnable zoomChecker = new Runnable() {
	
		@Override
		public void run() {
			
			// Regroups and rebuilds the pins only when the zoom differs, because the grouping span
			// halves with each zoom step.
			if( mapZoomLevel != mMapView.getZoomLevel() ){
				mapZoomLevel = mMapView.getZoomLevel();
				prepareOverlayData();
				prepareMap();
			}
		    // Clearing pending runs before reposting collapses the polls to one chain, even if
		    // onResume posted a second one.
		    handler.removeCallbacks( zoomChecker );
		    handler.postDelayed( zoomChecker, zoomCheckingDelay );
		}
	};
	
	/****************************************************************
	*					Android Life  					*
	*****************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Inflates through the parent activity, so this activity needs a parent;
		// CallLogMapHandlerActivity provides one when it hosts it.
		mViewToLoad = LayoutInflater.from(getParent()).inflate(R.layout.call_log_actvity, null);
		setContentView(mViewToLoad);
		
		/** Listing unit setup **/
		((ListView)findViewById(R.id.call_list)).setAdapter(listAdapter);
		
		/** Button listeners **/
		this.findViewById(R.id.call_log_button_list).setOnClickListener(clickatron);
		this.findViewById(R.id.call_log_button_map).setOnClickListener(clickatron);
		
		/** View flipping **/
		flopper = (ViewFlipper)findViewById(R.id.call_log_flipper);
		// The flipper starts on the list, so active starts as the list button id, which flip
		// compares against.
		active =  R.id.call_log_button_list;
		slideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left_noalpha);
		slideInRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_noalpha);
		slideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_noalpha);
		slideOutRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right_noalpha);
		
		/**
		 * 
		 * CALL LOG MAP VIEW
		 * 
		 * **/
		mMapView = new MapView(this, getLicenseKey(this));

		// The map built above uses the key picked from the signing certificate, has no built-in
		// zoom controls, and replaces whatever the call_map frame held.
		mMapView.setBuiltInZoomControls(false);
		((FrameLayout)findViewById(R.id.call_map)).removeAllViews();
		((FrameLayout)findViewById(R.id.call_map)).addView(mMapView);
		mMapView.setClickable(true);
	    mc = mMapView.getController();
	    // Every map touch reaches onTouch first, which closes balloons on a tap and then forwards
	    // the event to the map.
	    this.mMapView.setOnTouchListener(this);
				
	}
	
	  @Override
	  public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // The order matters: grouping reads callers and prepareMap reads the groups.
	    prepareList();
	    prepareOverlayData();
        prepareMap();
	  }
	
	/****************************************************************
	*					List view control 							*
	*****************************************************************/
	/**
	 * Prepares (if needed) the list view
	 */
	void prepareList() {
		
		DataStore db = DataStore.getDB("callerDB");
	    ArrayList<DataRecord> data = db.getRecords();
	    
		AppLog.msg(CLASS_NAME,"PrepareList called");

		// The list is rebuilt from scratch each time; with callers just emptied, the size check
		// below holds whenever records exist, so any non-empty store is read again.
		callers = new ArrayList<Caller>();
		
		if (data.size() > 0) {
		    		      
		    if (db.getRecords().size() != callers.size() - 2) {
		      AppLog.msg(CLASS_NAME,"Preparing list");
		    
		      Caller callersSpacer = new Caller();
		      callersSpacer.viewType = Caller.TYPE_DUMMY;
		      callers.add(callersSpacer);
		    
		      Calendar cal = Calendar.getInstance();
		      String format = "dd.MM.yyyy HH:mm";
		      SimpleDateFormat sdf = new SimpleDateFormat(format);
		    
		      // Walking backwards puts the last stored record first, right after the leading
		      // spacer.
		      for (int i = data.size() - 1; i >= 0; i--) {
		        try {
		          Caller tempCaller = null;
		          try {
		            tempCaller = new Caller();
		          } catch (Exception e) {
		            continue;
		          }
		          // The contact name is looked up for the number, and the number itself is used
		          // when no contact matches.
		          tempCaller.callerName = lookupName(data.get(i).get("callerNumber"));
		          tempCaller.callerNumber = data.get(i).get("callerNumber");
		          // A missing or unparsable time, type or id throws here, and the outer catch
		          // drops the whole record.
		          tempCaller.callTime = Long.parseLong(data.get(i).get("callTime"));
		          tempCaller.callType = Integer.parseInt(data.get(i).get("callType"));
		    
		          // Shown in local time as day.month.year hour:minute on a 24-hour clock.
		          cal.setTimeInMillis(tempCaller.callTime);
		          Date d = cal.getTime();
		          tempCaller.callTimeText = sdf.format(d);
		    
		    
		    
		          // Only a NumberFormatException falls back to 0,0, which the map code treats as
		          // no location; a missing value throws NullPointerException, and the outer catch
		          // drops the record.
		          try {
		            tempCaller.locLatitude = Double.parseDouble(data.get(i).get("locLatitude"));
		            tempCaller.locLongitude = Double.parseDouble(data.get(i).get("locLongitude"));
		          } catch (NumberFormatException e) {
		            tempCaller.locLatitude = 0.0;
		            tempCaller.locLongitude = 0.0;
		          }
		    
		          tempCaller.id = Integer.parseInt(data.get(i).get("id"));
		          tempCaller.viewType = Caller.TYPE_DATA;
		          
		          callers.add(tempCaller);
		          
		        } catch (Exception e) {
		          /* There is really nothing we can do here, just ignore this item */
		        }
		      } // for
		    
    
		    // The trailing spacer closes the list; spacers render as blank rows and are skipped by
		    // grouping and by deleting.
		    callersSpacer = new Caller();
		    callersSpacer.viewType = Caller.TYPE_DUMMY;
		    
		    callers.add(callersSpacer); // Add spacer at the end
		   } else {
		    AppLog.msg(CLASS_NAME,"List Already prepared");
		   }
		  }
		// Notifying even when nothing was read lets a store that was emptied clear the rows.
		listAdapter.notifyDataSetChanged();
		this.findViewById(R.id.call_list).postInvalidate();
		this.findViewById(R.id.call_list).requestLayout();
		
	}
	
	/****************************************************************
	*					The adapter		 							*
	*****************************************************************/
	final BaseAdapter listAdapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			// The count includes both spacer rows.
			return callers.size();
		}
	
		@Override
		public Object getItem(int i)
		{
			return callers.get(i);
		}
	
		@Override
		public long getItemId(int i)
		{
			// The position doubles as the id, so ids change whenever the list is rebuilt.
			return i;
		}
	
		@Override
		public View getView(final int i, View v, ViewGroup vg)
		{
			ViewHandler vh;
			// Rows are recycled: a new row is inflated and its child views cached in a ViewHandler
			// tag, while a reused row just reads the tag back.
			if (v == null)
			{
				AppLog.msg(CLASS_NAME,"Recreating view");
				v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.call_log_view, null);
				
				vh = new ViewHandler();
				vh.data = v.findViewById(R.id.call_view_content);
				vh.dummy = v.findViewById(R.id.call_view_spacer);
				vh.callerName = (TextView)v.findViewById(R.id.call_view_name);
				vh.callTime = (TextView)v.findViewById(R.id.call_view_date);
				vh.callTypeImage = (ImageView)v.findViewById(R.id.call_view_call_type);
				vh.buttonCall = (ImageView)v.findViewById(R.id.call_view_button_call);
				vh.buttonMap = (ImageView)v.findViewById(R.id.call_view_button_map);
				vh.buttonSms = (ImageView)v.findViewById(R.id.call_view_button_sms);
				
				v.setTag(vh);
				
			} else
				vh = (ViewHandler)v.getTag();
			
			v.setLongClickable(true);
			// The listener is replaced on every bind, so it always holds the row's current
			// position i.
			v.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View arg0)
				{
					
					
					CallLogActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

							// The item is read when the press fires, from whatever callers holds
							// at that moment.
							final Caller caller = (Caller)getItem(i);

							if (caller.viewType == Caller.TYPE_DUMMY)
                                return;

							
							/**Deleting of the call**/
							DialogBuilder.showYesNoDialog(mViewToLoad.getContext(),getString(R.string.call_log_item_delete_title),
									getString(R.string.call_log_item_delete_question), 
									new Runnable()
									{
										
										@Override
										public void run()
										{
											DataStore ds = DataStore.getDB("callerDB");
											// Deletes by record id, then rebuilds the list on the
											// UI thread so the row disappears; the pins keep the
											// old groups until the next regroup.
											ds.deleteRecord(caller.id);
											
											CallLogActivity.this.runOnUiThread( new Runnable() {
												@Override
												public void run() {
													prepareList();
												}
											});
										}
									}, null);
						}
					});
					
					return true;
				}
			});
			
			vh = (ViewHandler)v.getTag();
			final Caller c = (Caller)getItem(i);	
			// Both halves are hidden first because a recycled row may have either one showing.
			vh.data.setVisibility(View.GONE);	
			vh.dummy.setVisibility(View.GONE);	
			
			if(c.viewType == Caller.TYPE_DUMMY){
				vh.dummy.setVisibility(View.VISIBLE);	
			} else {
				vh.data.setVisibility(View.VISIBLE);	
				
				/**Setup things**/
				vh.callerName.setText(c.callerName+" / " + c.callerNumber);
				// When no contact matched, the name half of the text is the number too, giving
				// "number / number".
				vh.callTime.setText(c.callTimeText);
				
				/**Set the icon**/
				switch (c.callType) {
				case Caller.CALL_TYPE_INC_RECEIVED:
					vh.callTypeImage.setImageResource(R.drawable.incoming);
					break;
				case Caller.CALL_TYPE_INC_MISSED:
					vh.callTypeImage.setImageResource(R.drawable.missed);
					break;
				case Caller.CALL_TYPE_OUT_OUTGOING:
					vh.callTypeImage.setImageResource(R.drawable.outgoing);
					break;
				}
				
				// Each button carries its own row's Caller, so the listener reads the right call
				// even after the row is recycled.
				vh.buttonCall.setTag(c);
				vh.buttonSms.setTag(c);
				vh.buttonMap.setTag(c);
				
				/**Call button**/
				vh.buttonCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Caller c =  (Caller)v.getTag(); 
						try{ 
							// ACTION_CALL starts the call directly instead of opening the dialer;
							// failures such as a denied permission or no handling app are only
							// logged.
							Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+c.callerNumber)); 
							in.setData(Uri.parse("tel:"+c.callerNumber)); 
							AppLog.msg(CLASS_NAME,"Attempting to call "+c.callerNumber);
							startActivity(in);		        
						}	        
						catch (Exception ex) { 
							AppLog.msg(CLASS_NAME,"Failed to invoke call",ex);       
						} 
					}
				});
				
				/**SMS button**/
				vh.buttonSms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
					Caller c =  (Caller)v.getTag();
					try { 
					    // The sms: URI opens a messaging app addressed to the number.
					    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+c.callerNumber));
					    in.setData(Uri.parse("sms:"+c.callerNumber)); 
					    AppLog.msg(CLASS_NAME,"Attempting to invoke SMS app "+c.callerNumber);
					    startActivity(in);		        
					} catch (Exception ex) { 						 
						AppLog.msg(CLASS_NAME,"Failed to invoke SMS app",ex);       
					} 
					}
				});
				
				/**Map button**/
				 vh.buttonMap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag is reset on each tap and set only when the tapped call is a
							// hidden group member.
							isSelectedChildCaller = false;
							Caller caller =  (Caller)v.getTag();
							// A hidden call has no pin of its own, so the map centres on its
							// group's top call instead, and selCaller keeps the call that was
							// tapped.
							if(!isTopItem(caller)){
								selCaller = caller;
								caller = getTopItem(caller);
								isSelectedChildCaller = true;
								
							} 
							// This checks the location of the call the map will show, which for a
							// hidden call is its top call.
							if(caller.locLatitude == 0 && caller.locLongitude == 0){
								Toast.makeText(v.getContext(), getString(R.string.call_log_message_location_not_available),Toast.LENGTH_SHORT).show();
								AppLog.msg(CLASS_NAME,"Location Not Available");
							} else {
								
								// GeoPoint takes microdegrees, so a latitude of 55.5 becomes
								// 55500000.
								GeoPoint p = new GeoPoint((int)(caller.locLatitude * 1E6), (int)(caller.locLongitude * 1E6));
								flip(findViewById(R.id.call_log_button_map));
								// Groups and pins are built here if none exist yet, so that a
								// balloon can be selected.
								if(overlay == null){
									prepareOverlayData();
					                prepareMap();
								}
								
								if(overlay != null){
									// Balloons are looked up by the top call's record id, which
									// prepareMap sets on each pin.
									overlay.selectBalloonById(caller.id);
								}
								
								
			                    mc.animateTo(p);	
			                    mc.setZoom(15);
			                    // Storing the new zoom keeps the poller from treating this jump as
			                    // a change that needs regrouping.
			                    mapZoomLevel = 15;
							}
						}
					});
			}
			
			return v;
		}
		
		
		// Cached child views of one row, kept in the row's tag.
		class ViewHandler
		{
			View data;
			View dummy;
			TextView callerName;
			TextView callTime;
			ImageView callTypeImage;
			ImageView buttonCall;
			ImageView buttonSms;
			ImageView buttonMap;
		}
	};
	

	/****************************************************************
	*									View flipping 				*
	*****************************************************************/
	
	/* On list/map button click listener*/
	 final View.OnClickListener clickatron = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The list and map buttons both route here, and flip tells them apart by view id.
			flip(v);										
			}
	};
	ViewFlipper flopper;
	Animation slideInLeft;
	Animation slideInRight;
	Animation slideOutLeft;
	Animation slideOutRight;
	/**
	 * Id of the button whose view is currently showing, either list or map.
	 */
	int active;
	
	
	/**
	 * Position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
	 */
	float lastX = 0;
	float lastY = 0;
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CallLogActivity.isSelectedChildCaller = false;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			lastX = event.getX();
			lastY = event.getY();
		}
		if(event.getAction() == MotionEvent.ACTION_UP){
			// Movement under 5 pixels on both axes counts as a tap, which closes any open balloons
			// when calls exist.
			if(Math.abs(event.getX() - lastX) < 5){
				if(Math.abs(event.getY() - lastY) < 5){
					if(CallLogActivity.callers.size()>0){
						overlay.hideActiveBalloon();
						overlay.hideOtherBalloons();
					}
				}
			}
		}

		// The event is always handed on to the map and reported as handled.
		mMapView.onTouchEvent(event);
		return true;

	}
	
	/**
	 * Simple method to handle two-view (list / map) switching
	 * 
	 */
	private void flip(View v) {
		switch (v.getId()) {
		case R.id.call_log_button_list:
			// A switch happens only from the other view, so pressing the button of the view
			// already showing does nothing.
			if (active == R.id.call_log_button_map) {
				flopper.setInAnimation(slideInLeft);
				flopper.setOutAnimation(slideOutRight);
				flopper.showPrevious();
				active = R.id.call_log_button_list;
			}
			break;
		case R.id.call_log_button_map:
			if (active == R.id.call_log_button_list) {
				flopper.setInAnimation(slideInRight);
				flopper.setOutAnimation(slideOutLeft);
				flopper.showNext();
				active = R.id.call_log_button_map;
				// More than one item means at least the leading spacer plus one real entry. Index
				// 1 is that entry; the map goes to it only when it has a place (0,0 is none).
				Caller newest = CallLogActivity.callers.size() > 1 ? CallLogActivity.callers.get(1) : null;
				if( newest != null && (newest.locLatitude != 0 || newest.locLongitude != 0)){
					GeoPoint p = new GeoPoint((int)(newest.locLatitude * 1E6), (int)(newest.locLongitude * 1E6));
                    mc.animateTo(p);
				}
                // Every switch to the map sets zoom 15, whether or not it also panned to the
                // newest call.
                mc.setZoom(15);
			}
			break;
		}
	}
	
	
	/**
	 * Should refresh the list
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		/*update the list on window parent return focus*/
		prepareList();
		// Runs on both gaining and losing focus; each time, the list rebuilt above is followed by
		// a fresh grouping and pin set.
		prepareOverlayData();
		prepareMap();
	  };
	  
	  @Override
	  protected void onResume() {
	  	super.onResume();
	  	prepareList();
	  	// Starts the zoom polling, which onDestroy stops.
	  	handler.postDelayed(zoomChecker, zoomCheckingDelay);
	  }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks( zoomChecker );
	}
	  
	/**  Function-mandatory for map view  **/
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn; MapActivity requires this answer.
		return false;
	}
	
	/****************************************************************
	*								Build helpers					*
	*****************************************************************/
	
	/**
	 * Picks the maps key matching the certificate the build was signed with
	 */
	private String getLicenseKey(Context c) {
		// The debug certificate is checked first, then the second known certificate, and anything
		// else gets the release key.
		if (isDebugBuild(c)) {
			return getResources().getString(R.string.map_debug_key);
		}
		if (isJabraBuild(c)) {
			return getResources().getString(R.string.map_jabra_key);
		}
		return getResources().getString(R.string.map_release_key);
	}

    /**
	 * Use this method to determine if current build is the debug,release build
	 * @return {@link Boolean}
	 * TRUE = if current build is debug
	 * FALSE = if current build is release
	 */
	public static Boolean isDebugBuild(Context context) {
	    boolean status = false;
	    // Compares the int hash of each signing certificate with one fixed value and stops at a
	    // match; other hashes are logged, and missing package info leaves the result false.
	    final int DEBUG_SIGNATURE_HASH = 898404654;
	    try {
	        Signature[] sigs = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(),
	                        PackageManager.GET_SIGNATURES).signatures;
	        for (Signature sig : sigs) {
	            final int SIGNATURE_HASH = sig.hashCode();
	            if(SIGNATURE_HASH == DEBUG_SIGNATURE_HASH){
	                status = true;
	                break;
	            } else{
	            	AppLog.msg(CLASS_NAME,"Maps", sig.hashCode());
	            }
	        }            
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
		AppLog.msg(CLASS_NAME,"Maps", "This is a "+(status?"debug":"release")+" build!");
		return status;
	}
	
    /**
	 * Use this method to determine if current build is the jabra
	 * @return {@link Boolean}
	 * TRUE = if current build is jabra
	 * FALSE = if current build is release or debug
	 */
	public static Boolean isJabraBuild(Context context) {
	    boolean status = false;
	    // Works the same way as isDebugBuild but with a second fixed hash, so it is true only for
	    // that certificate.
	    final int JABRA_SIGNATURE_HASH = 1082241405;
	    try {
	        Signature[] sigs = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(),
	                        PackageManager.GET_SIGNATURES).signatures;
	        for (Signature sig : sigs) {
	            final int SIGNATURE_HASH = sig.hashCode();
	            if(SIGNATURE_HASH == JABRA_SIGNATURE_HASH){
	                status = true;
	                break;
	            } else{
	            	AppLog.msg(CLASS_NAME,"Maps", sig.hashCode());
	            }
	        }            
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
		AppLog.msg(CLASS_NAME,"Maps", "This is a "+(status?"jabra":"release")+" build!");
		return status;
	}


  private String lookupName(String number)
  {
    String name = null;

    // A null or empty number skips the lookup and returns null.
    if (number != null && number.length() > 0)
    {
      // The number is URI-encoded because it becomes a path segment of the filter URI; the first
      // matching contact's display name is taken.
      String encodedNumber = Uri.encode(number);
      ContentResolver localContentResolver = App.getContext().getContentResolver();
      Cursor localCursor = localContentResolver.query(
          Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, encodedNumber),
          new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
      if (localCursor.moveToFirst())
      {
        name = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
      }
      localCursor.close();

      if (name == null)
      {
        name = number;
      }

    }

    return name;
  }
  
 /****************************************************************
  *									Overlay management 			*
  ******************************************************************/
  static ArrayList<ArrayList<Caller>> groupedCallers = new ArrayList<ArrayList<Caller>>();
  static ArrayList<Caller> groupedTopCallers = new ArrayList<Caller>();
  /**
   * Grouping span in degrees at zoom 0, halved at each zoom level: at zoom 10 it is 50/1024, about
   * 0.049 degrees, and at zoom 15 about 0.0015.
   */
  static final double distanceVariable = 50;
  
  /**
   * Remove old and sets up new overlay items
   */
  public void prepareMap(){
	  // Open balloons on any itemized overlay are closed before the pins are replaced.
	  List<Overlay> mapOverlays = mMapView.getOverlays();
	  
	  for(Overlay overla : mapOverlays){
		  if(overla instanceof MyItemizedOverlay){
			  ((MyItemizedOverlay) overla).hideOtherBalloons();
			  ((MyItemizedOverlay) overla).hideActiveBalloon();
		  }
	  }

      Caller tmpCaller = null;

      AppLog.msg(CLASS_NAME,"PREPARING MAP OVERLAY");
      /** Delete overlay is any exists **/
      if(overlay != null){
    	  mapOverlays.remove(overlay);  
    	  overlay = null;
      }
      
      // With no groups, no overlay is created and overlay stays null.
      if(groupedTopCallers.size() > 0){
    	  Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
          overlay = new MyItemizedOverlay(drawable, mMapView );
          overlay.setBalloonBottomOffset(0);
          mapOverlays.add(overlay);
        
          for(int i=0; i<groupedTopCallers.size(); i++) {
              tmpCaller = groupedTopCallers.get(i);
              // A group without a location (0,0, as the list's Map button treats it) gets no pin.
              if (tmpCaller.locLatitude == 0 && tmpCaller.locLongitude == 0) continue;
              // The pin title is the caller name, and the snippet is the raw callTime in
              // milliseconds.
              overlayItem = new MyOverlayItem(new GeoPoint((int)(tmpCaller.locLatitude * 1E6), (int)(tmpCaller.locLongitude * 1E6)), 
              		tmpCaller.callerName, String.valueOf(tmpCaller.callTime));
              overlayItem.setId(tmpCaller.id);
              overlayItem.setMarker(drawable);
              // The count includes the top call itself, so a call with no neighbours reports 1.
              overlayItem.setHiddenItemCount(getHiddenItemCount(tmpCaller));
              AppLog.msg(CLASS_NAME,overlayItem.getHiddenItemCount());
              overlay.addOverlay(overlayItem);
          }
      
          // If every group lacked a location, the empty overlay is taken off the map, though the
          // field still refers to it.
          if (overlay.getOverlayItems().size() < 1) {
              mapOverlays.remove(overlay);
          }
          
      }
      mMapView.invalidate();
   
  }
  
  /**
   * Prepares overlay data, and removes "child" items  
   */
  private void prepareOverlayData(){
	  // Groups are rebuilt at the current map zoom and seeded in callers order, so each group's
	  // top is the first call, in list order, to land there.
	  groupedCallers = new ArrayList<ArrayList<Caller>>();
	  groupedTopCallers = new ArrayList<Caller>();
      
      int zoomLevel = mMapView.getZoomLevel();
      AppLog.msg(CLASS_NAME,"ZOOOM LEVEL", zoomLevel);
      // Spacer rows are not calls, so they are left out of the groups.
      for(Caller tmpCall : callers){
    	  if (tmpCall.viewType == Caller.TYPE_DUMMY) continue;
    	  
    	  boolean isSorted = false;
    	  
    	  // Each call is compared with every top call and joins all groups whose top lies within
    	  // the span in both latitude and longitude; only a call near no top starts a new group.
    	  for(int i = 0 ;  i < groupedTopCallers.size(); i++){
    		  // Example at zoom 10: a top at latitude 48.00 and a call at 48.03 differ by 0.03,
    		  // which is under 0.049, so the call joins if the longitudes are equally close.
    		  if((Math.abs(groupedTopCallers.get(i).locLatitude - tmpCall.locLatitude) < distanceVariable / Math.pow(2, zoomLevel)) &&
    				  (Math.abs(groupedTopCallers.get(i).locLongitude - tmpCall.locLongitude) < distanceVariable / Math.pow(2, zoomLevel)) ){
    			  
    			  groupedCallers.get(i).add(tmpCall);
    			  isSorted = true;
    			  AppLog.msg(CLASS_NAME,"hidden", tmpCall.callTimeText+"   _ lat "+tmpCall.locLatitude+" _ lon "+tmpCall.locLongitude);
    		  }
    	  }
    	  
    	  if(!isSorted){
    		  AppLog.msg(CLASS_NAME,"unsorted", tmpCall.callTimeText+"   _ lat "+tmpCall.locLatitude+" _ lon "+tmpCall.locLongitude);
    		  groupedCallers.add(new ArrayList<Caller>());
    		  // The new group's index equals the top count before adding, which keeps both lists
    		  // aligned.
    		  groupedCallers.get(groupedTopCallers.size()).add(tmpCall);
    		  groupedTopCallers.add(tmpCall);
    	  }
      }
  }
  
  /**
   * Gets number of "child" items by parent id
   * @param caller {@link Caller} - parent caller
   * @return {@link Integer} - number of items
   */
  private int getHiddenItemCount(Caller caller){
	  
	  // Matches by record id and returns -1 when the caller is not a top call.
	  for(int i=0; i<groupedTopCallers.size(); i++) {
		  if(caller.id == groupedTopCallers.get(i).id){
			  return groupedCallers.get(i).size();
		  }
	  }
	  return -1;
  }
  
  /**
   * Gets "child" items of the parent id
   * @param caller {@link Caller} - parent caller
   * @return {{@link ArrayList<Caller>} - "child" items
   */
  public static ArrayList<Caller> getHiddenCallers(Caller caller){
		  // Returns the group list itself, top first, or null when the caller is not a top call.
		  for(int i=0; i<groupedTopCallers.size(); i++) {
			  if(groupedTopCallers.get(i).id == caller.id){
				  return groupedCallers.get(i);
			  }
		  }
		  return null;
		  }
  
  /**
   * Verifies if the caller is a top item
   * @param c {@link Caller} - Caller to verify
   * @return {@link Boolean} true - caller present in list, false - not cointained
   */
  private boolean isTopItem(Caller c){
	  // Matches by record id, not by object.
	  for(Caller caler : groupedTopCallers){
		  if(c.id == caler.id){
			  return true;
		  }
	  }
	  return false;
  }
  
  /**
   * Returns the top item caller from "child" items
   * @param caller - {@link Caller} to look for
   * @return {@link Caller} - top item from the list
   */
  private Caller getTopItem(Caller caller){
	  // Membership uses ArrayList.contains, so it matches by Caller.equals; the first group
	  // holding the call wins, and null comes back when no group does.
	  for(int i = 0; i< groupedCallers.size(); i++){
		  ArrayList<Caller> alCaler = groupedCallers.get(i);
		  if(alCaler.contains(caller)){
			  return groupedTopCallers.get(i);
		  }
	  }
	  return null;
  }
}
