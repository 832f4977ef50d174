/*
 * Shows the headset battery level as one of seven bar images with an estimated remaining time, and
 * a sleep-mode checkbox bound to the motion eco setting. Values come from the cached data in
 * HeadsetStatus in onRefreshViews and from live updates in onReceiveHeadsetStatus; both paths end
 * in updateBatteryView or setupSleepMode. Toggling the checkbox sends the new value to the service
 * as a string boolean.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public class BatterySettingsFragment extends SettingsFragment
{
	/**
	 * Ordered from emptiest to fullest; updateBatteryView maps a percentage to an index in this
	 * array.
	 */
	private int[] mBatteryLevels =
	{
		R.drawable.big_battery_1,
		R.drawable.big_battery_2,
		R.drawable.big_battery_3,
		R.drawable.big_battery_4,
		R.drawable.big_battery_5,
		R.drawable.big_battery_6,
		R.drawable.big_battery_7
	};
	
	@Override
	public View onCreateView( LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState )
	{
		View view = aInflater.inflate( R.layout.settings_battery_motion, null, false );
		return view;
	}
	
	@Override
	protected void onSettingChanged( int aId, boolean aChecked )
	{
		switch ( aId )
		{
			case R.id.settings_sleep_mode:
				JabraServiceUtils.set( JabraServiceConnector.COMMAND_MOTION_ECO, Boolean.toString( aChecked ) );
				break;
		}
	}

	@Override
	protected void onRefreshViews()
	{
		HeadsetStatus hs = HeadsetStatus.getInstance();
		// Sleep mode is read from the headset only while the primary connection reports connected;
		// otherwise the box is shown as not supported.
		if ( ServiceModule.CONNECTION_CONNECTED.equals( hs.getLastData( ServiceModule.TYPE_CONNECTION_PRIMARY ) ) )
		{
			setupSleepMode( hs.getLastData( ServiceModule.TYPE_MOTION_ECO_MODE ) );
		}
		else
		{
			setupSleepMode( ServiceModule.NOT_SUPPORTED );
		}
		
		try
		{
			// A missing or non-numeric level is logged and leaves the battery view unchanged.
			updateBatteryView( Integer.parseInt( HeadsetStatus.getInstance().getLastData( ServiceModule.TYPE_BATTERY_LEVEL ) ) );
		}
		catch( NumberFormatException e )
		{
			AppLog.msg( e );
		}
		catch( NullPointerException e )
		{
			AppLog.msg( e );
		}
	}
	
	private void setupSleepMode( String value )
	{
		AppLog.msg( "Sleep mode", value );
		// The box is checked only for the enabled value and disabled when the setting is not
		// supported. A null value means the setting is not yet known, so while connected one
		// throttled fetch is requested.
		setCheckboxState( R.id.settings_sleep_mode, ServiceModule.ENABLED.equals( value ), !ServiceModule.NOT_SUPPORTED.equals( value ) );
		if (value == null && isHeadsetConnected())
		{
			JabraServiceUtils.getOnceThrottled(122);
		}
	}

	@Override
	public void onReceiveHeadsetStatus( int aId, String aStringValue )
	{
		switch ( aId )
		{
			case ServiceModule.TYPE_BATTERY_LEVEL:
				try
				{
					updateBatteryView( Integer.parseInt( aStringValue ) );
				}
				catch( NumberFormatException e )
				{
					AppLog.msg( e );
				}
				catch( NullPointerException e )
				{
					AppLog.msg( e );
				}
				break;
			case ServiceModule.TYPE_MOTION_ECO_MODE:
				setupSleepMode( aStringValue );
				break;
		}
	}
	
	void updateBatteryView( final int batteryPercent )
	{
		try 
		{
			final View imageView = getView().findViewById( R.id.settings_battery_bar );
			if( imageView != null )
			{
				imageView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Computes ceil(p/100 * 7) - 1. So 1 to 14 percent maps to 0, 50 gives
						// ceil(3.5) - 1 = 3, and 100 gives 6. 0 percent gives -1 and 101 gives 7;
						// both are clamped by the catch below.
						int batteryLevelsIndex = ( int ) Math.ceil( ( batteryPercent / 100.0 ) * mBatteryLevels.length ) - 1;
						// The image is set only when the index differs from the last one, kept in
						// oldLevel.
						if( batteryLevelsIndex != oldLevel )
						{
							try 
							{
								( ( ImageView ) imageView ).setImageResource( mBatteryLevels[ batteryLevelsIndex ] );
							}
							catch( ArrayIndexOutOfBoundsException e1 )
							{
								( ( ImageView ) imageView ).setImageResource( mBatteryLevels[ batteryLevelsIndex < 0 ? 0 : mBatteryLevels.length - 1 ] );
							}
						}
						if( oldLevel != batteryLevelsIndex )
						{
							AppLog.msg( "BATTERY", batteryPercent, ( int ) Math.ceil( ( batteryPercent / 100.0 ) * mBatteryLevels.length ) );
						}
						oldLevel = batteryLevelsIndex;
					}
				});
				
				// Remaining time in minutes, scaled from the battery percentage.
				int remaining_time = batteryPercent * 449 / 100;
				
				// For 50 percent, 50 * 449 / 100 = 224 minutes, which is 3 hours and 44 minutes;
				// the minutes then round down to 30.
				int hours = remaining_time / 60;
				int minutes = remaining_time % 60;
				
				// Round minutes down to a half-hour step.
				minutes = 30 * (int)(minutes / 30);
				
				setTime( hours, minutes );
			}
		}
		catch( NullPointerException e )
		{
			
		}
	}
	
	void setTime( int aHours, int aMinutes )
	{
		// Exactly one hour is shown as 60 minutes instead. Zero hours and zero minutes still
		// prints 0 minutes, so the label never shows only its prefix.
		if ( aMinutes == 0 && aHours == 1 )
		{
			aMinutes = 60;
			aHours = 0;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append( this.getResources().getString( R.string.settings_text_battery_time_remaining ) ).append( ": " );
		
		if( aHours > 0 )
		{
			builder.append( aHours ).append( this.getResources().getString( R.string.settings_text_battery_time_hours ) ).append( " " );
		}
		if( aMinutes > 0 )
		{
			builder.append( aMinutes ).append( this.getResources().getString( R.string.settings_text_battery_time_minutes ) );
		}
		else if( aHours == 0 && aMinutes == 0 )
		{
			builder.append( aMinutes ).append( this.getResources().getString( R.string.settings_text_battery_time_minutes ) );
		}
		
		try
		{
			( ( TextView ) this.getView().findViewById( R.id.settings_battery_remaining_time ) ).setText( builder.toString() );
		}
		catch( NullPointerException e )
		{}
	}
	
	/**
	 * Starts at a value no computed index can equal, so the first update always sets the image.
	 */
	int oldLevel = Integer.MIN_VALUE;
}
