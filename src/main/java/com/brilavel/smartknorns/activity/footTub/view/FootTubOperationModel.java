/*
 * Builds hex command frames for a foot tub and hands them to SendDataUtil.sendSetMsg, together
 * with the phone and device addresses, MINA handler, UI handler and direct-connection flag given
 * to the constructor. Each setter first copies the current state out of an AirDataModel through
 * getData and swaps in the one value being changed. It then concatenates the fields, appends the
 * HexAddition checksum and the FA frame end, and wraps the result as password%frame%trans_req.
 * refreshData sends a fixed frame, and checkDeviceVersion starts a Smart2Thread request only when
 * NetUtil reports a connection.
 */
package com.brilavel.smartknorns.activity.footTub.view;

import android.content.Context;
import android.os.Handler;

import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.database.model.AirDataModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.SendDataUtil;

public class FootTubOperationModel {
    private DeviceModel model;
    private String deviceMac;
    private Context context;
    private MinaHandler minaHandler;
    private Handler handler;
    private String mainCMD;
    /**
     * Passed to each sendSetMsg call except the one in refreshData, which passes false.
     */
    private boolean isLoading = true;
    /**
     * Two fixed bytes appended after the timing fields of every built frame.
     */
    private String reserve1 = "00";
    private String reserve2 = "00";
    private String frameend = "FA";
    /**
     * Like mainCMD, overwritten by each send, so it holds only the most recent frame's value.
     */
    private String checksum;
    private boolean isDirect;
    private String powerS;
    private String function;
    private String settingTemp;
    private String timingM;
    private String timingH;
    private String hex;
    private String binary;
    private String latter;
    private String former;
    private String phoneMac;
    private SendDataUtil sendCMD;

    public FootTubOperationModel(Context context, String deviceMac, String phoneMac, DeviceModel model, MinaHandler minaHandler, Handler handler, boolean isDirect) {
        this.context = context;
        this.deviceMac = deviceMac;
        this.phoneMac = phoneMac;
        this.model = model;
        this.minaHandler = minaHandler;
        this.handler = handler;
        this.isDirect = isDirect;
        init();
    }

    /**
     * Fills the frame fields from the model: powerS from getSwitchSwitch, function from
     * getWindSpeedOrPattern, settingTemp from getTimingTime, timingH from getAQILowerByte and
     * timingM from getAQIHighByte.
     */
    private void getData(AirDataModel airDataModel) {
        this.powerS = airDataModel.getSwitchSwitch();
        this.function = airDataModel.getWindSpeedOrPattern();
        this.settingTemp = airDataModel.getTimingTime();
        this.timingH = airDataModel.getAQILowerByte();
        this.timingM = airDataModel.getAQIHighByte();
        LogUtil.logMsg(this.context, "foottub== data = " + this.powerS + this.function + this.settingTemp + this.timingH + this.timingM);
    }

    private void init() {
        this.sendCMD = new SendDataUtil(this.context);
    }

    public void checkDeviceVersion() {
        if (NetUtil.isNetConnect()) {
            // The request joins the wan_phone tag, the device MAC, the device password and the
            // version query with % separators.
            String lightCmd = "wan_phone" + "%" + this.deviceMac + "%" + this.model.getPassword() + "%check#version%request";
            LogUtil.logMsg(this.context, "air== lightCmd = " + this.deviceMac + "%check#version");
            String userJID = this.deviceMac + "@getDeviceInfo.device-service.example";
            String service = "getDeviceInfo";
            new Smart2Thread(lightCmd, userJID, this.context, this.phoneMac, this.handler, this.model, service, this.minaHandler).start();
        }
    }

    /**
     * Gives callers the same SendDataUtil instance this model sends through.
     */
    public SendDataUtil Dialog() {
        return this.sendCMD;
    }

    public void closeDevice(AirDataModel airDataModel) {
        getData(airDataModel);
        // Uses a fixed body, so the values read by getData reach only its log line.
        String cmd1 = "F1B002E0000823011E" + this.reserve1 + this.reserve2;
        this.checksum = this.sendCMD.HexAddition(cmd1);
        this.mainCMD = this.model.getPassword() + "%" + cmd1 + this.checksum + this.frameend + "%trans_req";
        LogUtil.logMsg(this.context, "foottub== close cmd = " + cmd1 + this.checksum + this.frameend);
        this.sendCMD.sendSetMsg(this.mainCMD, this.phoneMac, this.deviceMac, this.model, this.minaHandler, this.handler, this.isDirect, this.isLoading);
    }

    public void functionDevice(String function ,AirDataModel airDataModel) {
        getData(airDataModel);
        // The function parameter shadows the field and takes its slot. The field order is fixed:
        // prefix, powerS, function, settingTemp, timingH, timingM, reserve1, reserve2. For
        // example, 01, 02, 28, 00 and 1E give F1B002E0010228001E0000 before the checksum.
        String cmd1 = "F1B002E0" + this.powerS + function + this.settingTemp + this.timingH+ this.timingM + this.reserve1 + this.reserve2 ;
        this.checksum = this.sendCMD.HexAddition(cmd1);
        LogUtil.logMsg(this.context, "foottub== function = " + this.powerS+ " " + function+ " " +  this.settingTemp + " " + this.timingH + " " + this.timingM + " " + this.reserve1 + " " + this.reserve2 + " " + this.checksum);

        // Appends the checksum and FA to the body, then puts the password before it and trans_req
        // after it, separated by %.
        this.mainCMD = model.getPassword() + "%" + cmd1 + this.checksum + this.frameend + "%trans_req";
        LogUtil.logMsg(this.context, "foottub== function cmd = " + cmd1 + this.checksum + this.frameend);
        this.sendCMD.sendSetMsg(this.mainCMD, this.phoneMac, this.deviceMac, this.model, this.minaHandler, this.handler, this.isDirect, this.isLoading);
    }

    public void openDevice(String surfing,AirDataModel airDataModel) {
        getData(airDataModel);
        // A fixed body, as in closeDevice; only the state fields logged by getData come from
        // airDataModel.
        String cmd1 = "F1B002E0010823011E" + this.reserve1 + this.reserve2;
        LogUtil.logMsg(this.context, "foottub== cmd1 = " + cmd1);
        this.checksum = this.sendCMD.HexAddition(cmd1);
        this.mainCMD = model.getPassword() + "%" + cmd1 + this.checksum + this.frameend + "%trans_req";
        LogUtil.logMsg(this.context, "foottub== open" + " cmd2 = " + cmd1 + this.checksum + this.frameend);
        this.sendCMD.sendSetMsg(this.mainCMD, this.phoneMac, this.deviceMac, model, this.minaHandler, this.handler, this.isDirect, this.isLoading);


    }

    public void refreshData(boolean isRefresh) {
        if (isRefresh) {
            // The frame already carries its own checksum and end byte, so HexAddition is not
            // called; false goes where the other sends pass isLoading.
            this.mainCMD =  model.getPassword() + "%F1B002E20000000000000085FA%" + "trans_req";
            this.sendCMD.sendSetMsg(this.mainCMD, this.phoneMac, this.deviceMac, this.model, this.minaHandler, this.handler, this.isDirect, false);
        }
    }

    public boolean setTemp(String temp, AirDataModel airDataModel) {
        getData(airDataModel);
        // Same layout as functionDevice, with temp in the settingTemp slot.
        String cmd1 = "F1B002E0" + this.powerS + this.function + temp + this.timingH+ this.timingM + this.reserve1 + this.reserve2 ;
        this.checksum = this.sendCMD.HexAddition(cmd1);
        this.mainCMD = model.getPassword() + "%" + cmd1 + this.checksum + this.frameend + "%trans_req";
        LogUtil.logMsg(this.context, "foottub== setTemp cmd = " + cmd1 + this.checksum + this.frameend);
        this.sendCMD.sendSetMsg(this.mainCMD, this.phoneMac, this.deviceMac, this.model, this.minaHandler, this.handler, this.isDirect, this.isLoading);
        // Returns true whenever sendSetMsg returns normally.
        return true;
    }

    public boolean setTime(String timeH, String timeM, AirDataModel airDataModel) {
        getData(airDataModel);
        LogUtil.logMsg(this.context, "foottub== setTime time = " + timeH+" "+timeM);
        // timeH and timeM replace the stored timing fields as given, with no padding or
        // conversion.
        String cmd1 = "F1B002E0" + this.powerS + this.function + this.settingTemp + timeH+ timeM + this.reserve1 + this.reserve2 ;
        this.checksum = this.sendCMD.HexAddition(cmd1);
        this.mainCMD = model.getPassword() + "%" + cmd1 + this.checksum + this.frameend + "%trans_req";
        LogUtil.logMsg(this.context, "foottub== setTime cmd = " + cmd1 + this.checksum + this.frameend);
        this.sendCMD.sendSetMsg(this.mainCMD, this.phoneMac, this.deviceMac, this.model, this.minaHandler, this.handler, this.isDirect, this.isLoading);
        return true;
    }
}
