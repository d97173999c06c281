/*
 * Shows a grid of six device types to add. Tapping one starts ConfigHelpActivity with a
 * "devicetype" extra naming that type and closes this screen. The header's right button opens
 * AddShortcutActivity instead and also closes this screen. The grid position is matched against
 * the index constants, so the order of entries built in getData must stay in step with those
 * constants.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.component.LineGridView;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNewDeviceActivity extends RootActivity {

    /**
     * These values equal the positions at which getData appends each entry (0 to 5); adding or
     * reordering entries requires matching changes here and in the switch.
     */
    private final int add_humi1_index = 0;
    private final int add_humi2_index = 1;
    private final int add_humi3_index = 2;
    private final int add_humi4_index = 3;
    private final int add_air_index = 4;
    private final int add_footbath_index = 5;

    private LineGridView gridview;
    /**
     * Raw list of maps filled by getData and handed to the adapter; each map is one grid cell.
     */
    private ArrayList data_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_main);
        initCommonHeader();
        commonheadertitle.setText("添加设备");
        commen_top_bar.setBackgroundResource(R.color.red);

        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderrightbtn.setBackgroundResource(R.drawable.add_new_search);
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddNewDeviceActivity.this, AddShortcutActivity.class);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so Back from the
                // shortcut screen does not return to this grid.
                finish();
            }
        });


        gridview = (LineGridView) findViewById(R.id.gridview);
        // Must exist before getData runs, because getData appends to this field rather than
        // building a new list; calling getData again would add six duplicate cells.
        data_list = new ArrayList<Map<String, Object>>();
        getData();
        //新建适配器
        String[] from = {"fox_img", "fox_type", "fox_value", "fox_nodeType"};
        int[] to = {R.id.fox_img, R.id.fox_type, R.id.fox_value};
        SimpleAdapter sa = new SimpleAdapter(this, data_list, R.layout.foxconn_gradview_item, from, to);
        gridview.setAdapter(sa);
        gridview.setOnItemClickListener(gridviewClick);
    }

    /**
     * Appends six maps in the fixed order humidifier 1–4, air, foot bath, and returns the same
     * list object. The four humidifier cells share one name string and differ only in their image.
     */
    public List<Map<String, Object>> getData() {
        Map<String, Object> humi1_map = new HashMap<String, Object>();
        humi1_map.put("fox_img", R.drawable.add_humi1);
        humi1_map.put("fox_type", getResources().getString(R.string.humi_device_name));
        humi1_map.put("fox_value", "");
        data_list.add(humi1_map);

        Map<String, Object> humi2_map = new HashMap<String, Object>();
        humi2_map.put("fox_img", R.drawable.add_humi2);
        humi2_map.put("fox_type", getResources().getString(R.string.humi_device_name));
        humi2_map.put("fox_value", "");
        data_list.add(humi2_map);

        Map<String, Object> humi3_map = new HashMap<String, Object>();
        humi3_map.put("fox_img", R.drawable.add_humi3);
        humi3_map.put("fox_type", getResources().getString(R.string.humi_device_name));
        humi3_map.put("fox_value", "");
        data_list.add(humi3_map);

        Map<String, Object> humi4_map = new HashMap<String, Object>();
        humi4_map.put("fox_img", R.drawable.add_humi4);
        humi4_map.put("fox_type", getResources().getString(R.string.humi_device_name));
        humi4_map.put("fox_value", "");
        data_list.add(humi4_map);

        Map<String, Object> air_map = new HashMap<String, Object>();
        air_map.put("fox_img", R.drawable.add_air);
        air_map.put("fox_type", getResources().getString(R.string.air_device_name));
        air_map.put("fox_value", "");
        data_list.add(air_map);

        Map<String, Object> add_footbath_map = new HashMap<String, Object>();
        add_footbath_map.put("fox_img", R.drawable.add_footbath);
        add_footbath_map.put("fox_type", getResources().getString(R.string.footbath_device_name));
        add_footbath_map.put("fox_value", "");
        data_list.add(add_footbath_map);

        return data_list;
    }

    /**
     * Converts the tapped position into a devicetype extra: 0 "mini", 1 "mul_device", 2
     * "mic_mul_device", 3 "mic_mul_new_device", 4 "air_device", 5 "foot_bath". Each branch starts
     * ConfigHelpActivity with that extra.
     */
    AdapterView.OnItemClickListener gridviewClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case add_humi1_index:
                    Bundle bundleZigbee = new Bundle();
                    bundleZigbee.putString("devicetype", "mini");
                    Intent itZigbee = new Intent(AddNewDeviceActivity.this, ConfigHelpActivity.class);
                    itZigbee.putExtras(bundleZigbee);
                    AddNewDeviceActivity.this.startActivity(itZigbee);
                    break;

                case add_humi2_index:
                    Bundle bundle = new Bundle();
                    bundle.putString("devicetype", "mul_device");
                    Intent it = new Intent(AddNewDeviceActivity.this, ConfigHelpActivity.class);
                    it.putExtras(bundle);
                    AddNewDeviceActivity.this.startActivity(it);
                    break;

                case add_humi3_index:
                    Bundle bundleMic = new Bundle();
                    bundleMic.putString("devicetype", "mic_mul_device");
                    Intent itMic = new Intent(AddNewDeviceActivity.this, ConfigHelpActivity.class);
                    itMic.putExtras(bundleMic);
                    AddNewDeviceActivity.this.startActivity(itMic);
                    break;

                case add_humi4_index:
                    Bundle bundleMicNew = new Bundle();
                    bundleMicNew.putString("devicetype", "mic_mul_new_device");
                    Intent itMicNew = new Intent(AddNewDeviceActivity.this, ConfigHelpActivity.class);
                    itMicNew.putExtras(bundleMicNew);
                    AddNewDeviceActivity.this.startActivity(itMicNew);
                    break;

                case add_air_index:
                    Bundle bundleAir = new Bundle();
                    bundleAir.putString("devicetype", "air_device");
                    Intent itAir = new Intent(AddNewDeviceActivity.this, ConfigHelpActivity.class);
                    itAir.putExtras(bundleAir);
                    AddNewDeviceActivity.this.startActivity(itAir);
                    break;
                case add_footbath_index:
                    Bundle bundle_footbath = new Bundle();
                    bundle_footbath.putString("devicetype", "foot_bath");
                    Intent it_footbath = new Intent(AddNewDeviceActivity.this, ConfigHelpActivity.class);
                    it_footbath.putExtras(bundle_footbath);
                    AddNewDeviceActivity.this.startActivity(it_footbath);
                    break;
            }
            // Runs after the switch whatever the branch, so the grid closes once the configuration
            // screen has been started.
            AddNewDeviceActivity.this.finish();
        }
    };

    @Override
    public void initHongMiHeader() {
    }

    @Override
    public void doReceive(Intent intent) {

    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {

    }
}
