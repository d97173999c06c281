/*
 * Lists one row per scene, showing its speech name beside the scene name, and lets a long press
 * rename that scene's speech. getData reads every scene, then looks up the speech whose relation
 * id is the scene id. When that speech is missing or its name is null or empty, getData saves a
 * default speech named after the scene. onCreate binds these strings to the list. The rename
 * dialog writes through SpeechDao and then rebuilds the list from getData, so a row's position
 * must match the scene's index in SceneDao.getAllScene.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.dao.SpeechDao;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SpeechModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import java.util.ArrayList;
import java.util.List;

/**   
 * @Description: 语音设置页面
 * 
 */
public class SpeechSetActivity extends SuperBaseActivity {

	private List<String> dataList;
	private ArrayAdapter<String> adapter;
	private ListView speech_list;

	// Header
	// ----------------------------------------------------

	// initHeader 子类必须实现
	@Override
	public void initHongMiHeader() {

	}

	/**
	 * Only the toolbar home item closes the screen, but true is returned for every item, so none
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}

	// 广播监听器 子类必须实现
	@Override
	public void doReceive(Intent intent) {

	}

	// Xmpp连接状态事件 子类必须实现
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speech_set);
		speech_list = (ListView) findViewById(R.id.speech_list);
		dataList = getData();
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, dataList);
		speech_list.setAdapter(adapter);
		speech_list
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						 // Each long press builds a new empty input and dialog; cancelling does
						 // nothing, and only the positive button writes.
						 final EditText nameInput = new EditText(
						 SpeechSetActivity.this);
						 nameInput.setFocusable(true);
						 AlertDialog.Builder builder = new AlertDialog.Builder(SpeechSetActivity.this);
						 builder.setTitle("修改名称").setView(nameInput).setNegativeButton("取消",
						 null);
						 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
						 String inputName = nameInput.getText().toString();
						 // position is the row of getData, one per scene: rename that scene's speech.
						 SpeechModel speech = SpeechDao.getSpeechByrelationId(SpeechSetActivity.this, SceneDao.getAllScene(SpeechSetActivity.this).get(position).getId() + "");
						 speech.setSpeechName(inputName);
						 SpeechDao.updateSpeech(SpeechSetActivity.this, speech);
						 // A new adapter over a freshly read list replaces the old one. For
						 // example, renaming the speech of scene Bedroom to Lamp makes that row
						 // read "Lamp(Bedroom)".
						 dataList = getData();
						 adapter = new ArrayAdapter<String>(SpeechSetActivity.this,
						 android.R.layout.simple_expandable_list_item_1, dataList);
						 speech_list.setAdapter(adapter);
						
						 }
						 });
						 builder.show();
						// Returning false leaves the long press unconsumed by this listener.
						return false;
					}
				});
	}

	/**
	 * Row text is speechName(sceneName). A scene without a usable speech gets one saved with
	 * speechType "1", so its row shows the scene name twice, e.g. "Hall(Hall)", and later calls
	 * find that saved speech.
	 */
	private List<String> getData() {
		List<SceneModel> scenes = SceneDao.getAllScene(SpeechSetActivity.this);
		List<String> data = new ArrayList<String>();
		SpeechModel sm = new SpeechModel();
		for (int i = 0; i < scenes.size(); i++) {
			sm = SpeechDao.getSpeechByrelationId(SpeechSetActivity.this,
					scenes.get(i).getId() + "");
			if (sm == null || sm.getSpeechName() == null
					|| "".equals(sm.getSpeechName())) {
				sm = new SpeechModel();
				sm.setRelationId(scenes.get(i).getId() + "");
				sm.setSpeechName(scenes.get(i).getSceneName());
				sm.setSpeechType("1");
				SpeechDao.saveSpeech(SpeechSetActivity.this, sm);
				data.add(scenes.get(i).getSceneName() + "("
						+ scenes.get(i).getSceneName() + ")");
			} else {
				data.add(sm.getSpeechName() + "(" + scenes.get(i).getSceneName()
						+ ")");
			}
		}
		return data;
	}

}
