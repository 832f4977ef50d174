/*
 * Shows a list of manual pages that follows the connected headset, rebuilt from a string-array
 * resource picked by headset id. The headset status listener turns a connect into a headset id
 * request, and a disconnect or a reported id into a call to updateNotesList. That method skips an
 * id equal to the last one, parses each resource entry into a ManPage, adds a blank entry at each
 * end, and swaps the new list in. The adapter draws blank entries as spacers and every other entry
 * as a title row whose click opens a page activity with the entry's fields as extras.
 */
package com.lanvobex.jabraconnect.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.LicenseActivity;
import com.lanvobex.jabraconnect.activities.ManPageActivity;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.data.ManPage;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import java.util.ArrayList;

public class ManualMenuFragment extends Fragment{

    public static final String CLASS_NAME = "ManualMenuFragment";

    View mManualView;
    ArrayList<ManPage> manPages = new ArrayList<ManPage>();

    /**
     * Headset id the list was last built for. -1 stands for no headset, and the start value for no
     * list yet. A repeated id leaves the list as it is.
     */
    int mOldPid = Integer.MIN_VALUE;

    final HeadsetStatus.HeadsetStatusListener infoReceiver = new HeadsetStatus.HeadsetStatusListener(){
        @Override
        public void
        onReceive(final int type, final String data) {
            // Moves the handling onto the UI thread, where the adapter's list may be swapped and
            // notifyDataSetChanged called.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void
                run() {
                    switch(type) {
                        // connection state change
                        case ServiceModule.TYPE_CONNECTION_PRIMARY:
                            if(data.equals(ServiceModule.CONNECTION_CONNECTED)) {
                                AppLog.msg(CLASS_NAME, "Connected!");
                                // A connect does not rebuild the list itself; the reply to this
                                // request comes back as TYPE_HEADSET_ID, and that case does the
                                // rebuild.
                                JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_HEADSET_ID);
                            } else {
                                AppLog.msg(CLASS_NAME, "Disconnected!");
                                // -1 selects the list used when no headset is present.
                                updateNotesList(-1);
                            }
                            break;
                        // headset id detected
                        case ServiceModule.TYPE_HEADSET_ID:
                            // data carries the headset id as a decimal string; a non-numeric value
                            // would make parseInt throw NumberFormatException.
                            AppLog.msg(CLASS_NAME, "Headset detection", getString(Devices.getName(Integer.parseInt(data))));
                            updateNotesList(Integer.parseInt(data));
                            break;
                    }
                }
            });
        }
    };

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mManualView = inflater.inflate(R.layout.manual_menu_activity, container, false);

        ListView listManual = (ListView)mManualView.findViewById(R.id.manual_listview);
        listManual.setAdapter(listAdapter);

        // Fills the list before any headset answer arrives; because mOldPid starts at
        // Integer.MIN_VALUE, -1 counts as new and the list is built.
        updateNotesList(-1);
        return mManualView;
    }

    @Override
    public void
    onResume() {
        super.onResume();
        AppLog.msg(CLASS_NAME, "AttachedToWindow");
        HeadsetStatus.getInstance().registerListener(infoReceiver);
        // Asks again on every resume, so the list catches up with a headset that changed while the
        // fragment was hidden.
        JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_HEADSET_ID);
    }

    @Override
    public void
    onStop() {
        super.onStop();
        AppLog.msg(CLASS_NAME, "DeattachedToWindow");
        // The listener stays registered from onResume until onStop.
        HeadsetStatus.getInstance().unregisterListener(infoReceiver);
    }

    /**
     * Positions map straight onto manPages indexes, and the item id is the position itself.
     */
    final BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int
        getCount() { return manPages.size(); }

        @Override
        public Object
        getItem(int position) { return manPages.get(position); }

        @Override
        public long
        getItemId(int position) { return position; }

        @Override
        public View
        getView(int position, View convertView, ViewGroup parent) {
            AppLog.msg(CLASS_NAME, "Recreating view");

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so convertView is never reused.
            convertView = inflater.inflate(R.layout.manual_listitem, null);
            ViewHandler vh = new ViewHandler();

            vh.data = convertView.findViewById(R.id.manual_man_page_data);
            vh.dummy = convertView.findViewById(R.id.manual_man_page_spacer);
            vh.title = (TextView)convertView.findViewById(R.id.manual_man_page_title);

            convertView.setTag(vh);

            ManPage page = (ManPage)getItem(position);

            // Both parts are hidden first, then exactly one is shown, chosen by the page's view
            // type.
            vh.data.setVisibility(View.GONE);
            vh.dummy.setVisibility(View.GONE);

            vh.title.setText(page.title);
            AppLog.msg(CLASS_NAME, "title", page.title);
            AppLog.msg(CLASS_NAME, "sourceHtml", page.sourceHtml);
            AppLog.msg(CLASS_NAME, "altTitle", page.altTitle);

            if(page.viewType == ManPage.TYPE_DUMMY) {
                vh.dummy.setVisibility(View.VISIBLE);
            } else {
                vh.data.setVisibility(View.VISIBLE);
                // The page is kept as the row's tag, so the click listener reads its fields from
                // the clicked view.
                vh.data.setTag(page);
                vh.data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void
                    onClick(View v) {
                        Log.i("TAG  ", ((ManPage) v.getTag()).sourceHtml);
                        Intent intent = new Intent(v.getContext(), ManPageActivity.class);
                        if("licences".equals(((ManPage) v.getTag()).sourceHtml)) // if it's licences, so use the other view
                        {
                            intent = new Intent(v.getContext(), LicenseActivity.class);
                        }

                        // Both target activities receive the same three extras.
                        intent.putExtra(ManPage.EXTRA_HTML, ((ManPage) v.getTag()).sourceHtml);
                        intent.putExtra(ManPage.EXTRA_TITLE, ((ManPage) v.getTag()).title);
                        intent.putExtra(ManPage.EXTRA_ALTTITLE,((ManPage) v.getTag()).altTitle);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

        // Holds the views of one row, attached to the row as its tag.
        class ViewHandler {
            View data;
            View dummy;
            TextView title;
            TextView description;
        }
    };

    private void
    updateNotesList(int pid) {
        if(pid != mOldPid) {
            // The id is stored before the rebuild, so a repeat of the same id while the list
            // exists does nothing.
            mOldPid = pid;

            manPages.clear();
            // The new list is built apart from manPages and then assigned to it whole.
            ArrayList<ManPage> manPagesTmp = new ArrayList<ManPage>();

            // blank entries pad the top and bottom of the list
            manPagesTmp.add(new ManPage());

            String strings[] = getResources().getStringArray(Devices.getManualResource(pid));
            for(String s : strings) {
                // Each entry must contain at least one "|"; "a|b" gives two fields and "a|b|c"
                // gives three. String.split drops trailing empty fields, so "a|b|" also gives two.
                String data[] = s.split("\\|");
                AppLog.msg(CLASS_NAME, s);
                for(String d : data) {
                    AppLog.msg(CLASS_NAME, "data", d);
                }
                if(data.length == 3) {
                    manPagesTmp.add(new ManPage(data[0], data[1], data[2]));
                } else {
                    manPagesTmp.add(new ManPage(data[0], data[1]));
                }
            }

            manPagesTmp.add(new ManPage());

            // The adapter reads manPages on each call, so replacing the field and then notifying
            // is enough to show the new pages.
            manPages = manPagesTmp;
            listAdapter.notifyDataSetChanged();
        }
    }
}
