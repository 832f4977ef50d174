/*
 * Shows one row of name and call time for each caller in a map pin's group. The caller id arrives
 * as the "id" extra and is looked up in CallLogActivity.callers. CallLogActivity.getHiddenCallers
 * then supplies the group shown.
 */
package com.lanvobex.jabraconnect.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvobex.jabraconnect.data.Caller;

import java.util.ArrayList;

/**
 * The calls grouped under one map pin: the pin's caller ("id") and the calls hidden under it.
 */
public class AdditionalCallersActivity extends Activity {
	public static final String CLASS_NAME = "AdditionalCallersActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> rows = new ArrayList<String>();
		Caller top = Caller.getCallerById(getIntent().getIntExtra("id", -1), CallLogActivity.callers);
		// If no caller is found, or the group comes back null, the list is shown empty instead of
		// failing.
		ArrayList<Caller> group = top == null ? null : CallLogActivity.getHiddenCallers(top);
		if (group != null) {
			for (Caller caller : group) {
				rows.add(caller.callerName + "\n" + caller.callTimeText);
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
	}
}
