/*
 * Caches the child views of one alert message row. Each getter finds its view in the base view on
 * the first call, casts it and keeps it, so later calls skip the search.
 */
package com.brilavel.smartknorns.cache;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

public class MsgCache {

    private View baseView;
    private TextView msgalertday,msggrouplabel;
    private TextView msgalerttxt,msgalerthour;
    /**
     * The view under msgalerticon must be an ImageButton, or the cast in getMsgAlertIcon throws
     * ClassCastException.
     */
    private ImageButton msgalerticon;
    
    
    public MsgCache(View baseView){
    	this.baseView = baseView;
    }
    
    public TextView getMsgAlertTxt(){
    	// Until a lookup succeeds, the field stays null and the search runs again on the next
    	// call.
    	if(msgalerttxt==null)
    		msgalerttxt = (TextView)baseView.findViewById(R.id.msgalerttxt);
    	return msgalerttxt;
    }

    public TextView getMsgAlertDay(){
    	if(msgalertday==null)
    		msgalertday = (TextView)baseView.findViewById(R.id.msgalertday);
    	return msgalertday;
    }
    public TextView getMsgAlertHour(){
    	if(msgalerthour==null)
    		msgalerthour = (TextView)baseView.findViewById(R.id.msgalerthour);
    	return msgalerthour;
    }
    public ImageButton getMsgAlertIcon(){
    	if(msgalerticon==null)
    		msgalerticon = (ImageButton)baseView.findViewById(R.id.msgalerticon);
    	return msgalerticon;
    }
    public TextView getMsggrouplabel(){
    	if(msggrouplabel==null)
    		msggrouplabel = (TextView)baseView.findViewById(R.id.msggrouplabel);
    	return msggrouplabel;
    }
}
