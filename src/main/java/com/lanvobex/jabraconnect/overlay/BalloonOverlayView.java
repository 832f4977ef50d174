/*
 * Balloon shown above a map marker for a call log entry, giving caller name, call time, a call
 * type icon and a count of more callers at the same place. setData fills it from an item's id
 * through CallLogActivity's static caller data, and onBalloonTap opens the list of callers for
 * that id.
 */
package com.lanvobex.jabraconnect.overlay;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.AdditionalCallersActivity;
import com.lanvobex.jabraconnect.activities.CallLogActivity;
import com.lanvobex.jabraconnect.data.Caller;
import com.lanvobex.jabraconnect.utils.AppLog;

public class BalloonOverlayView<Item extends MyOverlayItem> extends FrameLayout {
	public static final String CLASS_NAME = "BalloonOverlayView";
	final LinearLayout layout;
    final TextView title, date, info;
    final ImageView image;
    final Context context;
	int objectIndex;
 
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        
        this.context = context;
       
        // The bottom padding lifts the balloon by balloonBottomOffset pixels, with a fixed 10 px
        // margin left and right.
        setPadding(10, 0, 10, balloonBottomOffset);
 
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
        // Inflating with layout as root attaches the views to layout and returns it, so lookups on
        // v search inside it.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
		
        title = (TextView) v.findViewById(R.id.balloon_view_name);       
        date = (TextView) v.findViewById(R.id.balloon_view_date);       
        info = (TextView) v.findViewById(R.id.balloon_view_more_info);       
        image = (ImageView) v.findViewById(R.id.balloon_view_call_type);
 
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
 
        addView(layout, params);
    }
    
    public void onBalloonTap(Item item){
    	// redirect info bubble press to the activity with callers list related to this position
		Intent i = new Intent(context, AdditionalCallersActivity.class);
		i.putExtra("id", item.getId());
		context.startActivity(i);
    }
    
    public void setObjectIndex(int id){
    	objectIndex = id;
    }
 
	/**
	 * Takes the caller from CallLogActivity.selCaller when a child caller is selected, or else
	 * looks it up by the item's id in CallLogActivity.callers.
	 */
	public void setData(Item item) {
    	AppLog.msg(CLASS_NAME, "setData"); 
    	Caller caller;
    	
		if(CallLogActivity.isSelectedChildCaller){			
			caller = CallLogActivity.selCaller;
			AppLog.msg(CLASS_NAME, "is not top item");
		}else{
			AppLog.msg(CLASS_NAME, "is top item");
			caller = Caller.getCallerById(item.getId(), CallLogActivity.callers);
		}
		
    	title.setText(caller.callerName);
        date.setText(String.valueOf(caller.callTimeText));
        
        // Other call types keep whatever icon the view showed before.
        switch(caller.callType){
        case Caller.CALL_TYPE_INC_RECEIVED: 
        	image.setImageResource(R.drawable.incoming);
        	break;
        case Caller.CALL_TYPE_INC_MISSED: 
        	image.setImageResource(R.drawable.missed);
        	break; 
        case Caller.CALL_TYPE_OUT_OUTGOING: 
        	image.setImageResource(R.drawable.outgoing);
        	break;
        }
        
        if(item.getHiddenItemCount() > 1){
        	info.setVisibility(View.VISIBLE);
        	// The shown caller counts among the hidden items, so a count of 3 reports 2 more.
        	info.setText(getContext().getResources().getString(R.string.map_more_before_x) + " " + (item.getHiddenItemCount()-1) + " " + getContext().getResources().getString(R.string.map_more_after_x));
        }else{
        	info.setVisibility(View.GONE);
        }
        
    }
}
