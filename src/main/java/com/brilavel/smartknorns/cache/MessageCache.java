/*
 * Holds the child views of one message row so that each is looked up in the base view only once.
 * Each getter runs findViewById on its first call, casts the result and keeps it, and later calls
 * return the kept reference.
 */
package com.brilavel.smartknorns.cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

public class MessageCache {

    private View baseView;
    private TextView msgtitle;
    private TextView msgtime;
    private TextView msgcontent;
    private TextView weburl;
    private ImageView msgicon;
    
    
    public MessageCache(View baseView){
    	this.baseView = baseView;
    }
    
    public TextView getMsgtitle(){
    	// A missing id leaves the field null, so the lookup runs again on every call. A view of
    	// another type throws ClassCastException here.
    	if(msgtitle==null)
    		msgtitle = (TextView)baseView.findViewById(R.id.msgtitle);
    	return msgtitle;
    }

    public TextView getMsgtime(){
    	if(msgtime==null)
    		msgtime = (TextView)baseView.findViewById(R.id.msgtime);
    	return msgtime;
    }
    
    public TextView getMsgContent(){
    	if(msgcontent==null)
    		msgcontent = (TextView)baseView.findViewById(R.id.msgcontent);
    	return msgcontent;
    }
    public TextView getWeburl(){
    	if(weburl==null)
    		weburl = (TextView)baseView.findViewById(R.id.weburl);
    	return weburl;
    }
    public ImageView getMsgicon(){
    	if(msgicon==null)
    		msgicon = (ImageView)baseView.findViewById(R.id.msgicon);
    	return msgicon;
    }
}
