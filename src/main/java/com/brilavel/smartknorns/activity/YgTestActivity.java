/*
 * Runs an on/off test on a device whose mac comes from the intent, switching between an idle look
 * and an active look with a pulsing scale animation. Each press flips flag and updates the views;
 * emitCode then sends the matching command over XMPP, using the stored device password and the
 * phone's normalized MAC as sender. No replies are handled, and the receive callbacks are empty.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

public class YgTestActivity extends SuperBaseActivity {
	
	 private ImageView testImage,amImage;
	 private RelativeLayout testButton;
	 private TextView testText;
	 /**
	  * 1 means the test is off and 2 means it is on; emitCode reads it after the toggle, so it
	  * sends the command for the new state.
	  */
	 private int flag=1;
	 private String mac;
	 
	 
	 /**
	  * Grows from 10% to 120% of the image size around its center; the same instance is reused on
	  * each start.
	  */
	 ScaleAnimation scaleShow = new ScaleAnimation(
				0.1f, 1.2f, 0.1f, 1.2f,Animation.RELATIVE_TO_SELF,0.5f,
				Animation.RELATIVE_TO_SELF,0.5f);
	 
	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yg_test_view);
		initCommonHeader("蜂鸣测试");
		mac=this.getIntent().getExtras().getString("mac");
		
		
		testImage=(ImageView)findViewById(R.id.testImage);
		testText=(TextView)findViewById(R.id.testText);
		testButton=(RelativeLayout)findViewById(R.id.testButton);
		amImage=(ImageView)findViewById(R.id.amImage);
		
		testButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: the first press moves flag from 1 to 2, starts the animation and sends
				// the remind command; the next press returns it to 1, clears the animation and
				// sends quit.
				if(flag==1){
					flag=2;	
					testImage.setBackgroundResource(R.drawable.yg_test_on);
					amImage.setVisibility(View.VISIBLE);
					scaleShow.setDuration(500);
		                      //动画结束时终止在终点的位置
					scaleShow.setFillAfter(true); 
					// The pulse repeats until clearAnimation() in the off branch.
					scaleShow.setRepeatCount(Animation.INFINITE);
					scaleShow.setRepeatMode(Animation.RESTART);
					amImage.setAnimation(scaleShow);
					scaleShow.startNow();
					testButton.setBackgroundResource(R.drawable.yg_test_press);
					testText.setText("关闭测试");
				}else{
					flag=1;
					testImage.setBackgroundResource(R.drawable.yg_test_off);
					amImage.clearAnimation();
					amImage.setVisibility(View.GONE);
					testButton.setBackgroundResource(R.drawable.yg_test_normal);
					testText.setText("开启测试");
				}
				emitCode();
			}
		});
	}
	
 
	
	public void emitCode(){
		   // Looks up the device on each call, so the stored password in use at that moment is
		   // sent; the phone MAC is normalized, e.g. AA:BB becomes aa-bb.
		   DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
		   String phoneMac=NetUtil.getMacAddress(this).replaceAll( ":", "-" ).toLowerCase();
		   String service="";
		   String toJid =mac+"@kankun-smartplug.com";
		   // Defaults to the start command and is replaced by the quit command when flag is back
		   // to 1.
		   String code ="wan_phone%"+phoneMac+"%"+model.getPassword()+"%" +
   		"operate#3034#remind#10#%uart";
		   if (flag==1)
		    code ="wan_phone%"+phoneMac+"%"+model.getPassword()+"%" +
   		"operate#3034#quit%uart";
		   // Sent encoded to the device's JID with a new Handler and an empty service string;
		   // nothing here waits for a result.
		   XMPPUtil.getInstance(YgTestActivity.this).sendEncodeMessage(toJid, code, YgTestActivity.this, new Handler(), phoneMac,model, service, null);	
	}

	@Override
	public void initHongMiHeader() {
		// 初始化头信息
		TextView hongmi_header_title = (TextView) this
				.findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText("蜂鸣测试");

		hongmi_header_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// back
		ImageButton hongmi_header_back = (ImageButton) this
				.findViewById(R.id.hongmi_header_back);
		// Any touch on the back button, even the first press, finishes the activity and consumes
		// the event.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {

	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

	}
	
	@Override
	protected void onResume() {
		// On devices whose build device name starts with HM, the alternate header's title is set
		// again on each resume.
		if (Build.DEVICE.startsWith("HM")) {
			TextView hongmi_header_title = (TextView) this
					.findViewById(R.id.hongmi_header_title);
			hongmi_header_title.setText("蜂鸣测试");

		} 
		super.onResume();
	}
	
	@Override //生成 actionBar 上的menu
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Adds one overflow icon that is always shown; its submenu gets no items here.
		SubMenu subMenu = menu.addSubMenu("···").setIcon(R.drawable.device_detail_more);

		MenuItemCompat.setShowAsAction(subMenu.getItem(),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override // 处理 menu 的点击事件
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {			
				finish();
			}
			break;
		default:
			break;
		}    
		// Returns true for every item, so no selection reaches the superclass handler.
		return true;
	}
}
