/*
 * Lists the user-manual pages for the connected headset and opens the page that is tapped. The
 * list depends on a headset id. infoReceiver, registered while the window is attached, rebuilds
 * the list with the id that HeadsetStatus reports and falls back to -1 on a disconnect.
 * updateNotesList reads the string array that Devices.getManualResource picks for that id, splits
 * each entry on '|' into a ManPage and adds a blank spacer page at each end. Tapping a data row
 * starts LicenseActivity for the source "licences" and ManPageActivity for any other source.
 */
package com.lanvobex.jabraconnect.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.data.ManPage;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import java.util.ArrayList;

public class ManualMenuActivity extends Activity {
    public static final String CLASS_NAME = "ManualMenuActivity";
    ArrayList<ManPage> manPages = new ArrayList<>();
    /**
     * Because this starts at -1, the updateNotesList(-1) call in onCreate builds nothing, and the
     * list is first filled when an id other than -1 arrives.
     */
    int mOldPid = -1;

    final HeadsetStatus.HeadsetStatusListener infoReceiver = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(final int type, final String data) {
            // Status updates are moved to the UI thread because they change the list and its
            // adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ServiceModule.TYPE_CONNECTION_PRIMARY:
                            if (data.equals(ServiceModule.CONNECTION_CONNECTED)) {
                                AppLog.msg(CLASS_NAME, "Connected!");
                                // On connect only the headset id is requested; the list is rebuilt
                                // when the TYPE_HEADSET_ID reply arrives.
                                JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_HEADSET_ID);
                            } else {
                                AppLog.msg(CLASS_NAME, "Disconnected!");
                                updateNotesList(-1);
                            }
                            break;

                        case ServiceModule.TYPE_HEADSET_ID:
                            AppLog.msg(CLASS_NAME, "Headset detection", getString(Devices.getName(Integer.parseInt(data))));
                            // data must be a decimal id; any other text throws
                            // NumberFormatException here.
                            updateNotesList(Integer.parseInt(data));
                            break;
                    }
                }
            });
        }
    };

    final BaseAdapter listAdapter = new BaseAdapter() {

        public int getCount() {
            return manPages.size();
        }

        public Object getItem(int i) {
            return manPages.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        class ViewHandler {
            View data;
            View dummy;
            TextView title;
            TextView description;
        }

        // Every call inflates a new row and ignores the recycled view, so no row state carries
        // over from one position to another.
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            ViewHandler vh;

            AppLog.msg(CLASS_NAME, "Recreating view");
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.manual_listitem, null);
            vh = new ViewHandler();
            vh.data = v.findViewById(R.id.manual_man_page_data);
            vh.dummy = v.findViewById(R.id.manual_man_page_spacer);
            vh.title = (TextView) v.findViewById(R.id.manual_man_page_title);
            v.setTag(vh);

            ManPage element = (ManPage) getItem(i);
            vh.data.setVisibility(View.GONE);
            vh.dummy.setVisibility(View.GONE);

            vh.title.setText(element.title);

            // View type 0 is a header/footer spacer
            if (element.viewType != ManPage.TYPE_DUMMY) {
                vh.data.setVisibility(View.VISIBLE);
                vh.data.setTag(element);
                vh.data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is read at click time so each row opens its own page; the three
                        // extras pass the page's html source, title and alternative title to the
                        // started activity.
                        Intent intent = new Intent(view.getContext(), "licences".equals(((ManPage) view.getTag()).sourceHtml)
                                ? LicenseActivity.class : ManPageActivity.class);
                        intent.putExtra(ManPage.EXTRA_HTML, ((ManPage) view.getTag()).sourceHtml);
                        intent.putExtra(ManPage.EXTRA_TITLE, ((ManPage) view.getTag()).title);
                        intent.putExtra(ManPage.EXTRA_ALTTITLE, ((ManPage) view.getTag()).altTitle);
                        startActivity(intent);
                    }
                });
            } else {
                vh.dummy.setVisibility(View.VISIBLE);
            }

            return v;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_menu_activity);
        ((ListView) findViewById(R.id.manual_listview)).setAdapter(listAdapter);

        updateNotesList(-1);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppLog.msg(CLASS_NAME, "AttachedToWindow");
        // The headset id is requested right after the listener is registered, so the reply reaches
        // infoReceiver.
        HeadsetStatus.getInstance().registerListener(infoReceiver);
        JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_HEADSET_ID);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppLog.msg(CLASS_NAME, "DeattachedToWindow");
        HeadsetStatus.getInstance().unregisterListener(infoReceiver);
    }

    private void updateNotesList(int pid) {
        // Repeated reports of the same id skip the rebuild.
        if (pid != mOldPid) {
            mOldPid = pid;
            manPages.clear();
            ArrayList<ManPage> manPagesTmp = new ArrayList<>();
            manPagesTmp.add(new ManPage());

            String sources[] = getResources().getStringArray(Devices.getManualResource(pid));

            String data[];
            for (String source : sources) {
                // Each entry is split on '|' and goes to the three-argument ManPage constructor
                // when it has 3 parts, e.g. "x|y|z", and to the two-argument one otherwise; an
                // entry with no '|' gives one part, and data[1] then throws
                // ArrayIndexOutOfBoundsException.
                data = source.split("\\|");
                AppLog.msg(CLASS_NAME, source);
                for (String d : data) {
                    AppLog.msg(CLASS_NAME, "data", d);
                }
                if (data.length == 3) {
                    manPagesTmp.add(new ManPage(data[0], data[1], data[2]));
                } else {
                    manPagesTmp.add(new ManPage(data[0], data[1]));
                }
            }

            manPagesTmp.add(new ManPage());

            // The new list is built separately and swapped in whole before the adapter is told to
            // redraw.
            manPages = manPagesTmp;
            listAdapter.notifyDataSetChanged();
        }
    }
}
