/*
 * Keeps the title and state text views of one scene-control view. Each is found by id in the base
 * view on its first request and returned from the field afterwards.
 */
package com.brilavel.smartknorns.cache;

import android.view.View;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

public class SceneControlCache {

    private View baseView;
    private TextView scene_do_title;
    private TextView scene_do_state;
    
    
    public SceneControlCache(View baseView){
    	this.baseView = baseView;
    }
    
    public TextView getScene_do_state(){
    	if(scene_do_state==null){
    		// A null result from an absent id is not remembered, so the next call searches again.
    		scene_do_state = (TextView)baseView.findViewById(R.id.scene_do_state);
    	}
    	return scene_do_state;
    }
    
    public TextView getScene_do_title(){
    	if(scene_do_title==null){
    		scene_do_title = (TextView)baseView.findViewById(R.id.scene_do_title);
    	}
    	return scene_do_title;
    }
    
    
}
