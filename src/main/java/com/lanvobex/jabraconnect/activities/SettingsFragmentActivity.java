/*
 * Shows headset settings in up to four tab containers whose fragment classes depend on the
 * connected headset model. Status updates and window attach pass a product id to onNewPid, which
 * records the classes per container through prepareTabContent and sets the tab labels. A fragment
 * is only created when updateTab later shows its container. The tab switcher maps each label's
 * string id to a 1-based container index, and when its switching animation stops, refreshSettings
 * notifies the fragment in mLastActiveTab's container. Detaching from the window unregisters the
 * listener and removes all fragments; attaching rebuilds from the cached status.
 */
package com.lanvobex.jabraconnect.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.fragments.BatterySettingsFragment;
import com.lanvobex.jabraconnect.fragments.CallSettingsFragment;
import com.lanvobex.jabraconnect.fragments.ExtremeSoundSettingsFragment;
import com.lanvobex.jabraconnect.fragments.MotionSoundSettingsFragment;
import com.lanvobex.jabraconnect.fragments.OffCallSettingsFragment;
import com.lanvobex.jabraconnect.fragments.PrivacySettingsFragment;
import com.lanvobex.jabraconnect.fragments.SettingsFragment;
import com.lanvobex.jabraconnect.fragments.SupremeSoundSettingsFragment;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.view.ScrollingTabsView;

public class SettingsFragmentActivity extends FragmentActivity {

	/**
	 * Label sets passed to setupSections; their order matches the containers onNewPid fills for
	 * each model, e.g. SUPREME puts sound, call and privacy in containers 1, 2 and 3.
	 */
	public static final int[] NOT_CONNECTED = {R.string.settings_tab_call_nc, R.string.settings_tab_privacy_nc}; 
	public static final int[] SUPREME = {R.string.settings_tab_sound_supreme, R.string.settings_tab_call, R.string.settings_tab_privacy};
	public static final int[] EXTREME = {R.string.settings_tab_sound_extreme, R.string.settings_tab_call, R.string.settings_tab_privacy};
	/**
	 * STONE3 shares EXTREME's array, matching the identical fragments onNewPid prepares for both
	 * models.
	 */
	public static final int[] STONE3 = EXTREME;
	public static final int[] COPENHAGEN = {R.string.settings_tab_sound, R.string.settings_tab_call_motion, R.string.settings_tab_battery, R.string.settings_tab_privacy_motion};
	
	/**
	 * 1-based index of the visible container; refreshSettings subtracts one to pick its tag, so 0
	 * lands in that method's catch.
	 */
	private int mLastActiveTab = 0;
	
	/**
	 * Pending fragment class per container, index 0 to 3 for containers 1 to 4; updateTab
	 * instantiates a slot and then nulls it.
	 */
	@SuppressWarnings("rawtypes")
	Class[] mFutureFragments = new Class[4];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		// Before any headset status arrives every slot is still null, so this only makes container
		// 2 visible and sets mLastActiveTab to 2.
		updateTab(2); //Call settings tab by default before the connection update
		
		final ScrollingTabsView tabsSwitcher = (ScrollingTabsView) findViewById(R.id.tabs_switcher);
		tabsSwitcher.setOnTabChangedListener(new ScrollingTabsView.OnTabChangedListener() {
			@Override
			public void onTabChanged(int section) {
				// Each label id maps to the container onNewPid filled for it:
				// settings_tab_privacy_motion, fourth in COPENHAGEN, goes to 4, while
				// settings_tab_privacy, third in SUPREME and EXTREME, goes to 3. Unknown ids
				// change nothing.
				switch(section){
				case R.string.settings_tab_call_nc: updateTab(1); break;
				case R.string.settings_tab_sound_extreme: updateTab(1); break;
				case R.string.settings_tab_sound: updateTab(1); break;
				case R.string.settings_tab_sound_supreme: updateTab(1); break;
				case R.string.settings_tab_call_motion: updateTab(2); break;
				case R.string.settings_tab_call: updateTab(2); break;
				case R.string.settings_tab_privacy_nc: updateTab(2); break;
				case R.string.settings_tab_battery: updateTab(3); break;
				case R.string.settings_tab_privacy_motion: updateTab(4); break;
				case R.string.settings_tab_privacy: updateTab(3); break;
				default:
					break;
				}
			}

			@Override
			public void onSwitchingBegin() {
				AppLog.msg("Switching begins");
			}

			@Override
			public void onSwitchingStop() {
				AppLog.msg("Switching ends");
				
				refreshSettings();
			}
		});
	}

	/**
	 * Tells the fragment of the last active tab that the switching animation has stopped.
	 */
	private void refreshSettings() {
		FragmentManager fm = getSupportFragmentManager();
		// These tags equal the id + "" tags replaceTabContent gives each fragment, so index i
		// finds the fragment in container i + 1.
		String[] tags = {String.valueOf(R.id.fragment_container1), 
				         String.valueOf(R.id.fragment_container2), 
				         String.valueOf(R.id.fragment_container3), 
				         String.valueOf(R.id.fragment_container4)}; 
		
		try{
		//Using index of last active tab grab fragment tag
		String tagName = tags[this.mLastActiveTab - 1];
		Fragment settingsFragment = fm.findFragmentByTag(tagName);
			// Only SettingsFragment subclasses get the callback; an empty container yields null
			// and is skipped.
			if((null != settingsFragment) && (settingsFragment instanceof SettingsFragment)){
				SettingsFragment fakeAminCaller = (SettingsFragment)settingsFragment;
				fakeAminCaller.onAnimationStop();
			}
		}catch(ArrayIndexOutOfBoundsException aioobe){
			AppLog.msg("Invalid last tab id");
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		freeResources();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshResources();
	}
	
    /**
     * mLastActiveTab is set at once on the calling thread, so a refreshSettings running before the
     * posted Runnable already uses the new index.
     */
    private void updateTab(final int tabId){
    	//Remember the last selected tab
    	this.mLastActiveTab = tabId;
    	
		//Let's make sure it will be called from main thread
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				AppLog.msg("Updating tab: ", tabId);
				
				// Exactly one container stays visible for tabId 1 to 4; any other value hides all
				// four.
				findViewById(R.id.fragment_container1).setVisibility((tabId == 1) ? View.VISIBLE : View.GONE);
				findViewById(R.id.fragment_container2).setVisibility((tabId == 2) ? View.VISIBLE : View.GONE);
				findViewById(R.id.fragment_container3).setVisibility((tabId == 3) ? View.VISIBLE : View.GONE);
				findViewById(R.id.fragment_container4).setVisibility((tabId == 4) ? View.VISIBLE : View.GONE);
				
				try {
					switch(tabId){
					case 1 : 
						if(mFutureFragments[0] != null) {
							// Class.newInstance needs an accessible no-argument constructor;
							// failures are rethrown unchecked. Clearing the slot keeps later
							// visits to this tab from recreating the fragment.
							replaceTabContent(R.id.fragment_container1, (Fragment)mFutureFragments[0].newInstance()); 
							mFutureFragments[0] = null;
						}
						break;
					case 2 : 
						if(mFutureFragments[1] != null) {
							replaceTabContent(R.id.fragment_container2, (Fragment)mFutureFragments[1].newInstance());
							mFutureFragments[1] = null;
						}
						break;
					case 3 : 
						if(mFutureFragments[2] != null) {
							replaceTabContent(R.id.fragment_container3, (Fragment)mFutureFragments[2].newInstance());
							mFutureFragments[2] = null;
						}
						break;
					case 4 : 
						if(mFutureFragments[3] != null) {
							replaceTabContent(R.id.fragment_container4, (Fragment)mFutureFragments[3].newInstance());
						    mFutureFragments[3] = null;
						}
						break;
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				
			}
		});
    }
    
    /**
     * Reacts to connection and product-id updates from HeadsetStatus; registered in
     * refreshResources and removed in freeResources.
     */
    HeadsetStatus.HeadsetStatusListener mListener = new HeadsetStatus.HeadsetStatusListener(){

		@Override
		public void onReceive(int id, String data) {
			switch(id){
			case ServiceModule.TYPE_CONNECTION_PRIMARY: {
				if(ServiceModule.CONNECTION_CONNECTED.equals(data)){
					String pid = HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID);
					// Connected but no cached product id: the not-connected layout is shown for
					// now and request 116 goes through the throttled call; any later
					// TYPE_HEADSET_ID update reaches onNewPid through the case below.
					if(pid == null){
						onNewPid(null);
						JabraServiceUtils.getOnceThrottled(116);
					}else{
						onNewPid(pid);
					}
				}else{
					onNewPid(null);
				}
			}break;
			case ServiceModule.TYPE_HEADSET_ID: {
				onNewPid(data);
			}break;
			}
		}
    	
    };
    
    /**
     * Last product id handled by onNewPid, null meaning the not-connected layout; refreshResources
     * resets it to "" so the next null or numeric id counts as a change.
     */
    String oldPid = "";
    private void onNewPid(String pid){
		// Two nulls or equal strings count as unchanged, so repeated status updates do not rebuild
		// the tabs.
		if(((oldPid == null) && (pid == null)) || ((oldPid != null) && (oldPid.equals(pid))))
			return; //No need to update anything - pid is the same
		
    	oldPid = pid;
    	
		// A pid that is null or not a decimal integer, e.g. "abc", is treated as disconnected.
		int pidCmp = 0;
		try {
			pidCmp = Integer.parseInt(pid);
		} catch (NumberFormatException e) {
			pid = null; //No valid pid, treat as not connected
		}catch (NullPointerException e) {
			pid = null;
		}
		
		try{
			if(pid == null){
		  		prepareTabContent(OffCallSettingsFragment.class, PrivacySettingsFragment.class, null, null);
		  		ScrollingTabsView stv = (ScrollingTabsView) findViewById(R.id.tabs_switcher);
		  		stv.setupSections(NOT_CONNECTED);
			}else{
				 // An unmatched dev.name falls through every case, leaving slots and labels as
				 // they were. A null dev throws on dev.name and lands in the NullPointerException
				 // catch, which also skips refreshSettings.
				 Devices.Device dev = Devices.getDevice(pidCmp);
				 switch(dev.name){
				 case R.string.headset_supreme: {
					prepareTabContent(SupremeSoundSettingsFragment.class, OffCallSettingsFragment.class, PrivacySettingsFragment.class, null);
					ScrollingTabsView stv = (ScrollingTabsView) findViewById(R.id.tabs_switcher);
					stv.setupSections(SUPREME);
				 }break;
				 case R.string.headset_extreme2 : {
					prepareTabContent(ExtremeSoundSettingsFragment.class, OffCallSettingsFragment.class, PrivacySettingsFragment.class, null);
					ScrollingTabsView stv = (ScrollingTabsView) findViewById(R.id.tabs_switcher);
					stv.setupSections(EXTREME);
				 }break;
				case R.string.headset_stone3: {
					prepareTabContent(ExtremeSoundSettingsFragment.class, OffCallSettingsFragment.class, PrivacySettingsFragment.class, null);
					ScrollingTabsView stv = (ScrollingTabsView) findViewById(R.id.tabs_switcher);
					stv.setupSections(STONE3);
				 }break;
				case R.string.headset_motion : {
					prepareTabContent(MotionSoundSettingsFragment.class, CallSettingsFragment.class, BatterySettingsFragment.class, PrivacySettingsFragment.class);
					ScrollingTabsView stv = (ScrollingTabsView) findViewById(R.id.tabs_switcher);
					stv.setupSections(COPENHAGEN);
				 }break;
				}
			}
			
			// Only notifies the fragment in the still-active container; newly recorded classes are
			// instantiated when updateTab next runs for their container.
			refreshSettings();
		}catch(NullPointerException npe){
			AppLog.msg("NullPointer");
			return;
		}
    }
    
    @SuppressWarnings({ "rawtypes" })
	private void prepareTabContent(final Class sound, final Class call, final Class battery, final Class privacy){
    	//Just overwrite the old content
    	mFutureFragments[0] = sound;
		mFutureFragments[1] = call;
		mFutureFragments[2] = battery;
		mFutureFragments[3] = privacy;
		
		if(sound == call && call == battery && battery == privacy && privacy == null){ //Nullify it
			AppLog.msg("Cleaning out all fragments");

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					FragmentManager fm = getSupportFragmentManager();
			        FragmentTransaction tr = fm.beginTransaction();
			        Fragment oldFragment = fm.findFragmentByTag(String.valueOf(R.id.fragment_container1));
			        if(oldFragment != null) { tr.remove(oldFragment); oldFragment.onStop();}
			        oldFragment = fm.findFragmentByTag(String.valueOf(R.id.fragment_container2));
			        if(oldFragment != null) 
			        {tr.remove(oldFragment); oldFragment.onStop();};
			        oldFragment = fm.findFragmentByTag(String.valueOf(R.id.fragment_container3));if(oldFragment != null) {tr.remove(oldFragment); oldFragment.onStop();}
			        oldFragment = fm.findFragmentByTag(String.valueOf(R.id.fragment_container4));if(oldFragment != null) {tr.remove(oldFragment); oldFragment.onStop();}
			        // The window detaches after the state was saved.
			        tr.commitAllowingStateLoss();
				}
			});
		} 
    }
    
    /**
     * Removes the fragment tagged with this container id, then adds the new one under the same tag
     * so refreshSettings and prepareTabContent can find it; unlike prepareTabContent it uses plain
     * commit.
     */
    private void replaceTabContent(final int id, final Fragment fragment)
    {
    	FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        Fragment oldFragment = fm.findFragmentByTag(id + "");
        if(oldFragment != null) {tr.remove(oldFragment);oldFragment.onStop();}
        
        if(fragment != null)
        	tr.add(id, fragment, id + "");
        
        tr.commit();
    }
    
    /**
     * Runs from onDetachedFromWindow; an IllegalStateException while clearing the tab content is
     * only logged.
     */
    public void freeResources() {
    	HeadsetStatus.getInstance().unregisterListener(mListener);
		try{
			prepareTabContent(null, null, null, null);
		}catch(IllegalStateException e){
			AppLog.msg("Illegal state on tab content nullifying");
		}
    }
    
    /**
     * Runs from onAttachedToWindow and repeats the listener's connection logic against the cached
     * HeadsetStatus values, using the unthrottled get for request 116.
     */
    public void refreshResources() {
    	HeadsetStatus.getInstance().registerListener(mListener);
    	oldPid = "";
		AppLog.msg("Refreshing state");
		
		if(ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY))){
			String pid = HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID);
			if(pid == null){
				onNewPid(null);

				JabraServiceUtils.get(116);
			}else{
				onNewPid(pid);
			}
		}else{
			onNewPid(null);
		}
		
		refreshSettings();
    }
}
