/*
 * Reads and writes boolean flags in the app's default shared preferences; isEnabled returns the
 * given value when the key is absent, and setEnabled commits synchronously.
 */
package com.lanvobex.jabraconnect.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvobex.jabraconnect.App;

public class Preferences {

	
	public static boolean isEnabled(String key, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		return sharedPreferences.getBoolean(key, value);
    }
	
	public static void setEnabled(String key, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		sharedPreferences.edit().putBoolean(key, value).commit();
    }
	
}
