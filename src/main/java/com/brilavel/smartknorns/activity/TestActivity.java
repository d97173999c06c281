/*
 * Runs a learning flow for the one device id held in mac. Each of three buttons shows a waiting
 * popup and starts a worker thread that sends an operate command and then a check command through
 * XMPPUtil, resending each after 3 seconds without a reply while isWait stays true. Replies handed
 * to doReceive(String) wake the waiting worker through the lock's two conditions, and a final
 * check reply closes the popup. A second thread animates the popup text through handler, which
 * also routes MINA replies from receiveMsg and ring notices to the screen. A query button sends a
 * friends-status request whose reply is searched for this device's entry.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.session.IoSession;

/**
 * Implements the three MINA listener interfaces so minaHandler can report here; only receiveMsg
 * does work.
 */
public class TestActivity extends SuperBaseActivity implements MinaListener,MinaResponseTimeOutListener,MinaSSLReceiveListener{
	/**
	 * Guards both conditions. A worker holds it from just before sending until await releases it,
	 * and doReceive takes it to signal.
	 */
	private Lock lock;
	private Handler handler;
	/**
	 * Signalled by an operate#3035#learn# reply; startOperate waits on it.
	 */
	private Condition operateCondition;
	/**
	 * Signalled by a check#3035#learn# reply holding ok or fail; check waits on it.
	 */
	private Condition checkCondition;
	private MinaHandler minaHandler;
	// 用于提醒
		private PopupWindow popupWindow;
		private View popupWindowView;
		View mainLayout;
		TextView waitTextView;
		ImageButton cancelImage;
	/**
	 * Device id used as the user part of the target jid and as the token searched for in
	 * friends-status replies.
	 */
	public String mac = "28-d9-8a-00-42-9d";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.test);
		lock = new ReentrantLock();
		operateCondition = lock.newCondition();
		checkCondition = lock.newCondition();
		// Built with this activity as its listeners, so MINA replies land in receiveMsg and
		// timeouts land in doWhenTimeOut.
		minaHandler = new MinaHandler(this, this);
		// 用于提醒
		popupWindowView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.wait_popwindow, null);
		Drawable background  =  popupWindowView.getBackground();
		// Alpha 230 of 255 leaves the popup background slightly see-through.
		background.setAlpha(230);
		popupWindowView.setBackgroundDrawable(background);
		waitTextView = (TextView) popupWindowView.findViewById(R.id.waitText);
		cancelImage = (ImageButton) popupWindowView.findViewById(R.id.cancelImage);
		popupWindow = new PopupWindow(
				popupWindowView,
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT, true);

		popupWindow.setAnimationStyle(R.style.popupAnimation);
		mainLayout = findViewById(R.id.mainLayout); //主窗口

		cancelImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Cancelling clears isWait, which stops both the retry loops and the wait-text
				// thread, and then sends a quit command to the device.
				popupWindow.dismiss(); 
				isWait = false;
				quit();
			}
		});
		// Runs on the main thread and dispatches on arg1: 1 sets the wait text, 111 passes obj to
		// doReceive, 101 parses a MINA reply and 102 shows a ring toast; other values are ignored.
		handler = new Handler() {  
            public void handleMessage(Message msg) {   
                // 处理消息   
            	if(msg.arg1 == 1){
            		Bundle bundle = msg.getData();
            		if(bundle!=null){
        				String text = bundle.getString("text"); //获取数据
        				waitTextView.setText(text);
        				
            			
        				
        			}
            	}
            	if(msg.arg1 == 111){
            		String backString = msg.obj.toString();
            		doReceive(backString);
            	}
            	
            	
            	if(msg.arg1 == 101){
            		String body = msg.obj.toString();
            		Toast.makeText(TestActivity.this,body, Toast.LENGTH_SHORT).show();
            		// The reply must have at least four %-separated fields. The fourth is a
            		// #-separated list, so in a%b%c%p#q the entries are p and q, and the first
            		// entry containing mac is shown.
            		String []sArr = body.split("%");
            		if(sArr.length<4){
            			return ;
            		}
            		String []cArr = sArr[3].split("#");
            		for(String ss:cArr){
            			if(ss.contains(mac)){
            				TextView textView = (TextView) findViewById(R.id.showData);
            				textView.setText(ss);
            				break;
            			}
            		}
            	}
            	if(msg.arg1 == 102){
            		Toast.makeText(TestActivity.this,"ring", Toast.LENGTH_SHORT).show();
            	}
            }   
        };  
        
        
        Button openButton = (Button) findViewById(R.id.open);
        Button closeButton = (Button) findViewById(R.id.close);
        Button ringButton = (Button) findViewById(R.id.ring);
        Button queryButton = (Button) findViewById(R.id.query);
        
        openButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
				// isWait is set before the threads start, because both loops exit as soon as they
				// see it false.
				isWait = true;
				// Flag 1 means open; the close and ring buttons below pass 2 and 3, and every
				// press starts a new pair of threads.
				new sendMessageThread(1).start();
				new waitTextThread().start();
			}
        });
        
        closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
				isWait = true;
				new sendMessageThread(2).start();
				new waitTextThread().start();
			}
        });
        
        ringButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
				isWait = true;
				new sendMessageThread(3).start();
				new waitTextThread().start();
			}
        });
        queryButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				checkFriendsStatus();
			}
        });
	}
	@Override
	protected void onDestroy() {
		// Leaving the screen ends the retry and wait-text loops, as cancelling the popup does.
		isWait = false;
		super.onDestroy();
	}
	public void checkFriendsStatus(){
		// The body carries this phone's MAC with colons turned to dashes and letters lower-cased,
		// so AA:BB becomes aa-bb. minaHandler is passed so MINA replies reach receiveMsg.
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toJid = "xx@getFriendsStatusNew.plugserver.example";
		String body = "wan_phone%" + phoneMac + "%" + "nopassword%getfriend%freq";
		XMPPUtil.getInstance(this).sendEncodeMessage(toJid, body, this,
		null, null, null, "getFriendsStatusNew", minaHandler);
	}
	/**
	 * Tells the device to quit learning. It passes a new Handler that nothing else reads, so
	 * replies routed through it are not shown here.
	 */
	public void quit(){
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toJid = mac+"@plugserver.example";
		String body = "wan_phone%" + phoneMac+ "%"+"password%operate#3035#quit%uart";
		XMPPUtil.getInstance(this).sendEncodeMessage(
				toJid,body, TestActivity.this, new Handler(),phoneMac, null, "",null);
	}
	/**
	 * @param flag 1 open
	 *            2 close
	 *            3 ring
	 */
	public void startOperate(int flag) {
		// Maps flag to the learned action: 2 gives dsens#off, 3 gives dring, and any other value,
		// including 1, gives dsens#on.
		String actionString = "dsens#on";
		if(flag == 2){
			actionString = "dsens#off";
		}else if(flag == 3){
			actionString = "dring";
		}
		
		
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toJid = mac+"@plugserver.example";
		String body = "wan_phone%" + phoneMac+ "%"+"password%operate#3035#learn#"+actionString+"%uart";
		// Locked before sending, so a quick reply signals only once await is listening.
		lock.lock();
		XMPPUtil.getInstance(this).sendEncodeMessage(
				toJid,body, this, handler, phoneMac, null, "",null);
		try {
			// Waits up to 3 seconds; await releases the lock while waiting and takes it again
			// before returning.
			boolean operateSignalled = operateCondition.await(3, TimeUnit.SECONDS);		
			lock.unlock();
			// On timeout the whole send repeats while isWait holds, each retry recursing one level
			// deeper. On a signal, the check stage starts with the same flag.
			if(!operateSignalled){
				if(isWait){
					startOperate(flag);
				}
				
			}else{
				check(flag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Mirrors startOperate with a check#3035#learn# body. It ends when a signalled reply arrives
	 * or when isWait turns false, and no stage follows it.
	 */
	public void check(int flag) {
		String actionString = "dsens#on";
		if(flag == 2){
			actionString = "dsens#off";
		}else if(flag == 3){
			actionString = "dring";
		}
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toJid = mac+"@plugserver.example";
		String body = "wan_phone%" + phoneMac+ "%"+"password%check#3035#learn#"+actionString+"%uart";
		lock.lock();
		XMPPUtil.getInstance(this).sendEncodeMessage(
				toJid,body, this, handler, phoneMac, null, "",null);
		try {
			boolean checkSignalled = checkCondition.await(3, TimeUnit.SECONDS);
			lock.unlock();
			if(!checkSignalled){
				if(isWait){
					check(flag);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initHongMiHeader() {

	}

	@Override
	public void doReceive(Intent intent) {
		String backString = intent.getStringExtra("msgBody");
		doReceive(backString);
		// doReceive(String) runs first, so a ring reply still gets its operate and check handling
		// before the ring toast is queued.
		if(backString.contains("ring")){
			Message ringMsg = new Message();
			ringMsg.arg1 = 102;
			handler.sendMessage(ringMsg);
			return ;
		}
	}
	/**
	 * Set true by the three action buttons and cleared by cancel, by an ok or fail check reply,
	 * and by onDestroy. The retry methods and waitTextThread poll it.
	 */
	boolean isWait = false;
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

	}
	/**
	 * Calls startOperate off the main thread, because each attempt blocks in await for up to 3
	 * seconds.
	 */
	class sendMessageThread extends Thread {
		private int flag = 1;

		/**
		 * @param flag 1 open
		 *            2 close
		 *            3 ring
		 */
		public sendMessageThread(int flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			startOperate(flag);
			
		}
		
	}
	@Override
	public void doReceive(String backString) {
		// Expects at least four %-separated fields; the fourth carries the command echo, e.g.
		// operate#3035#learn#dring.
		String []sArr = backString.split("%");
		if(sArr.length<4){
			return ;
		}
		if(sArr[3].startsWith("operate#3035#learn#")){
			lock.lock();
			operateCondition.signalAll();
			lock.unlock();
		}
		if(sArr[3].startsWith("check#3035#learn#")){
			// Only a check reply holding ok or fail ends the flow. Any other check reply neither
			// signals nor dismisses, so check times out and resends.
			if(sArr[3].contains("ok")||sArr[3].contains("fail")){
				lock.lock();
				checkCondition.signalAll();
				lock.unlock();
				popupWindow.dismiss(); 
				isWait = false;
				if(sArr[3].contains("fail")){
					Toast.makeText(this,"学习发生错误", Toast.LENGTH_SHORT).show();
				}
			}
			
		}
		
	}
	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}
	/**
	 * Hands the raw reply to handler as arg1 101, so parsing and the view update run on the main
	 * thread.
	 */
	@Override
	public void receiveMsg(Object message) {
		Message msg = new Message(); 
		msg.arg1 = 101 ;
		msg.obj = message  ;
		handler.sendMessage(msg);
	}
	/**
	 * Updates the wait text every 300 ms. count cycles from 1 to 6, adding count dots and then 6 -
	 * count spaces, so count 2 gives two dots and four spaces. The text keeps one width, and a
	 * full cycle takes 1.8 seconds.
	 */
	class waitTextThread extends Thread {
		private int count = 1;

		@Override
		public void run() {
			while(true){
				if(!isWait){
					break;
				}
				// 显示等待请耐心等待的文字
				String str = "等待中";
				for(int i = 0; i < count; i++){
					str = str + ".";
				}
				for(int i = 0; i < 6-count; i++){
					str = str + " ";
				}
				Message message = new Message(); 
				Bundle bundle = new Bundle(); 
				bundle.putString("text", str); //往Bundle中存放数据
				message.setData(bundle);
				message.arg1  = 1 ;
				handler.sendMessage(message);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
				if(count > 6){
					count = 1;
				}
			}
		}
	}
}
