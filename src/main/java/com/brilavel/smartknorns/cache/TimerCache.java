/*
 * Caches the child views of one timer entry, including its on and off times, repeat days, enable
 * switch and layout. Each getter searches the base view by id only while its field is null, then
 * casts and keeps the result, so binding the same view again reuses the references. Only the
 * constructor sets the base view, and every getter depends on it.
 */
package com.brilavel.smartknorns.cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.component.SwitchButton;

public class TimerCache {

    /**
     * Set only by the constructor. If it is null, the first call of any getter throws
     * NullPointerException.
     */
    private View baseView;
    private TextView timerid;
    private TextView openText;
    
    private ImageView timer_img;
    private TextView repeat_date;
    private TextView onTime;
    private TextView offTime;
    private TextView openen;
    private TextView closeen;
    private TextView id;
    private TextView closeText;
    /**
     * SwitchButton comes from the app's component package. The view under timerlist_en must be
     * one, or the cast in getTimeset_en throws.
     */
    private SwitchButton timeset_en;
    private LinearLayout timer_main_layout;
    private TextView open_realtime,close_realtime;
    
    public TimerCache(View baseView){
    	this.baseView = baseView;
    }
    
    public TextView getOffTime(){
    	if(offTime==null)
    		offTime = (TextView)baseView.findViewById(R.id.close_time);
    	return offTime;
    }
    public TextView getOpen_realtime(){
    	if(open_realtime==null)
    		open_realtime = (TextView)baseView.findViewById(R.id.open_realtime);
    	return open_realtime;
    }
    public TextView getClose_realtime(){
    	if(close_realtime==null)
    		close_realtime = (TextView)baseView.findViewById(R.id.close_realtime);
    	return close_realtime;
    }
    
    public TextView getOpenen(){
    	if(openen==null)
    		openen = (TextView)baseView.findViewById(R.id.openen);
    	return openen;
    }
    public TextView getCloseen(){
    	if(closeen==null)
    		closeen = (TextView)baseView.findViewById(R.id.closeen);
    	return closeen;
    }
    public TextView getOpenText(){
    	// The id is opentext in lower case, unlike the field openText. getCloseText likewise reads
    	// closetext.
    	if(openText==null)
    		openText = (TextView)baseView.findViewById(R.id.opentext);
    	return openText;
    }
    public TextView getOnTime(){
    	if(onTime==null)
    		onTime = (TextView)baseView.findViewById(R.id.open_time);
    	return onTime;
    }
    public TextView getRepeat_date(){
    	if(repeat_date==null)
    		repeat_date = (TextView)baseView.findViewById(R.id.repeat_date);
    	return repeat_date;
    }
    public TextView getCloseText(){
    	if(closeText==null)
    		closeText = (TextView)baseView.findViewById(R.id.closetext);
    	return closeText;
    }
    public TextView getId(){
    	if(id==null)
    		id = (TextView)baseView.findViewById(R.id.id);
    	return id;
    }
    public TextView getTimerid(){
    	if(timerid==null)
    		timerid = (TextView)baseView.findViewById(R.id.timerid);
    	return timerid;
    }
    public SwitchButton getTimeset_en(){
    	if(timeset_en==null)
    		timeset_en = (SwitchButton)baseView.findViewById(R.id.timerlist_en);
    	return timeset_en;
    }
    public ImageView getTimer_img(){
    	if(timer_img==null)
    		timer_img = (ImageView)baseView.findViewById(R.id.timer_img);
    	return timer_img;
    }
    public LinearLayout getTimer_main_layout(){
    	if(timer_main_layout==null)
    		timer_main_layout = (LinearLayout)baseView.findViewById(R.id.timer_main_layout);
    	return timer_main_layout;
    }
}
