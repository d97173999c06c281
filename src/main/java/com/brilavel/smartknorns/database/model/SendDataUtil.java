/*
 * Collects helpers for the device protocol. They convert between hex, binary and decimal strings,
 * parse a '%'-separated device reply into an AirDataModel, and send a command either remotely or
 * over the local network. getData writes into one AirDataModel owned by the instance. sendSetMsg
 * can show a loading dialog, which closeSuperProgressDialog or the dialog's own timeout removes.
 */
package com.brilavel.smartknorns.database.model;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.component.SuperProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendDataUtil {
	private Context context;
	/**
	 * Created once per instance and overwritten by each successful getData, so any caller that
	 * kept an earlier result sees the newest values.
	 */
	private AirDataModel  model;
	private SuperProgressDialog myDialog;
	
	/**
	 * Leaves context null; getData takes its own context, but BinaryToHex, sendSetMsg and the
	 * dialog methods use this field.
	 */
	public SendDataUtil() {
		super();
		this.model = new AirDataModel();
	}

	public SendDataUtil(Context context) {
		super();
		this.context = context;
		this.model = new AirDataModel();
	}

	/**
	 * Version 55 gives "01", 56 gives "02", and any other value gives an empty string.
	 */
	public String getType(int Version) {
		String type = "";
		if (Version == DeviceTypeModel.DeviceType_POVOS_AIR_PURIFIER) {
			type = "01";
		}
		if (Version == DeviceTypeModel.DeviceType_POVOS_FOOTBATH_TUB) {
			type = "02";
		}
		return type;
	}
	
	/**
	 * Sums the input as two-digit hex bytes and keeps the low byte of the sum as two uppercase
	 * digits. For example, "0A0B0C" sums to 0x21 and gives "21", while "FF02" sums to 0x101 and
	 * gives "01". A sum under 0x10 keeps its leading zero: "0102" gives "03", and an empty
	 * command gives "00". A trailing odd digit is ignored.
	 */
	public String HexAddition(String cmd) {
		String HexRes="";
		long HexSum = 0L;
		for (int i = 0; i < cmd.length();) {
			if (i + 2 <= cmd.length()) {
				String Hex = cmd.substring(i, i + 2).trim();
				long HexNum = Long.parseLong(Hex, 16);
				HexSum += HexNum;
			} else
				break;
			i += 2;
		}
		HexRes=String.format("%02x", HexSum);
		return HexRes.substring(HexRes.length()-2, HexRes.length()).toUpperCase();
	}
	
	/**
	 * 二进制转16进制
	 * 
	 * @param bString
	 * @return
	 */
	public String BinaryToHex(String bString) {
		LogUtil.logMsg(context, "BinaryToHex = " + bString);
		String result = null;
		// Length must be a whole number of bytes; null, empty or other lengths return null. Each
		// group of four digits becomes one hex digit, so "00101111" gives 0010 = 2 and 1111 = F,
		// hence "2F".
		if (bString == null || "".equals(bString) || bString.length() % 8 != 0) {
			return result;
		}
		StringBuffer tmp = new StringBuffer();
		int iTmp = 0;
		for (int i = 0; i < bString.length(); i += 4) {
			iTmp = 0;
			for (int j = 0; j < 4; j++) {
				iTmp += Integer.parseInt(bString.substring(i + j, i + j + 1)) << (4 - j - 1);
			}
			tmp.append(Integer.toHexString(iTmp));
		}
		result = tmp.toString().toUpperCase();
		return result;
	}
	
	/**
	 * 16进制转二进制
	 * 
	 * @param hexString
	 * @return
	 */
	public String HexToBinary(String hexString) {
		String bString = null;
		// Each hex digit is padded to four bits, so "2F" gives "0010" + "1111". An odd length
		// returns null, and an empty string returns an empty string.
		if (hexString == null || hexString.length() % 2 != 0) {
			return bString;
		}
		bString = "";

		String tmp;
		for (int i = 0; i < hexString.length(); i++) {
			tmp = "0000" + Integer.toBinaryString(Integer.parseInt(hexString.substring(i, i + 1), 16));
			bString += tmp.substring(tmp.length() - 4);
		}
		return bString;
	}

	/**
	 * 16进制转10进制
	 * @param Hex
	 * @return
	 */
	public String HexToDecS(String Hex) {
		String Dec = "";
		// Null or empty gives "00". The long result is cast to int, so "1A" gives "26" while
		// "FFFFFFFF" gives "-1".
		if ("".equals(Hex) || Hex == null) {
			Dec = "00";
			return Dec;
		}
		Dec = (int) Long.parseLong(Hex, 16) + "";
		return Dec;
	}
	
	
	/**
	 * 10进制转16进制
	 * @param Dec
	 * @return
	 */
	public String DecToHex(String Dec){
		String Hex = "";
		if ("".equals(Dec) || Dec == null) {
			Hex = "00";
			return Hex;
		}	
		// Single digits get a leading zero: "10" gives "A" and then "0A", "255" gives "FF", and
		// "-1" gives "FFFFFFFF".
		Hex = Integer.toHexString(Integer.parseInt(Dec)).toUpperCase();
		if(Hex.length() <= 1){
			Hex = AppendZero() + Hex;
		}
		return Hex;
	}
	
	/**
	 * 16进制转十进制
	 * @param Hex
	 * @return
	 */
	public int HexToDec(String Hex) {
		int Dec = 0;
		if ("".equals(Hex) || Hex == null) {
			Dec = 0;
			return Dec;
		}
		Dec = (int) Long.parseLong(Hex, 16);
		return Dec;
	}

	/**
	 * 十进制转十六进制
	 */

	public String DecimalismToHex(String Decimalism) {
		String hexDecimalism = "";
		// Matches DecToHex except that null or empty input returns an empty string instead of
		// "00".
		if (Decimalism == null || "".equals(Decimalism)) {
			return hexDecimalism;
		}
		hexDecimalism = Integer.toHexString(Integer.parseInt(Decimalism)).toUpperCase();
		if (hexDecimalism.length() == 1) {
			hexDecimalism = AppendZero() + hexDecimalism;
		}
		return hexDecimalism;
	}
	
	/**
	 *不足时需要添加"0"
	 */

	private String AppendZero() {
		return "0";
	}
	
	
	public AirDataModel getData(Context context, String backData) {
		// The payload is the fourth '%'-separated field; a reply with fewer than four fields
		// throws ArrayIndexOutOfBoundsException here.
		String back[] = backData.split("%");
		String value = back[3];
		if (value == null || "".equals(value)) {
			return null;
		}
		// The device asked for a resend; the user is told, and no model is returned.
		if (value.equals("retry")) {
			Toast.makeText(context, context.getResources().getString(R.string.retry), Toast.LENGTH_SHORT).show();
			return null;
		} else if (value.length() == 34) {
			model.setBrand(value.substring(0, 2));
			model.setProductType(value.substring(2,4));
			model.setCommunicationType(value.substring(4, 6));
			model.setSwitchSwitch(value.substring(6, 8));
			model.setWindSpeedOrPattern(value.substring(8, 10));
			model.setTimingSwitch(value.substring(10,12));
			model.setTimingTime(value.substring(12,14));
			model.setAQILowerByte(value.substring(14,16));
			model.setAQIHighByte(value.substring(16,18));
			model.setUpTimeLowerByte(value.substring(18,20));
			model.setUpTimeMiddleByte(value.substring(20,22));
			model.setUpTimeHighByte(value.substring(22,24));
			model.setESPLowerByte(value.substring(24,26));
			model.setESPHighByte(value.substring(26,28));
			model.setHEPALowerByte(value.substring(28,30));
			model.setHEPAHighByte(value.substring(30,32));
			model.setMalfunction(value.substring(32,34));
		} else if (value.length() == 40){
			model.setBrand(value.substring(2, 4));
			model.setProductType(value.substring(4,6));
			model.setCommunicationType(value.substring(6, 8));
			model.setSwitchSwitch(value.substring(8, 10));
			model.setWindSpeedOrPattern(value.substring(10, 12));
			model.setTimingSwitch(value.substring(12,14));
			model.setTimingTime(value.substring(14,16));
			model.setAQILowerByte(value.substring(16,18));
			model.setAQIHighByte(value.substring(18,20));
			model.setUpTimeLowerByte(value.substring(20,22));
			model.setUpTimeMiddleByte(value.substring(22,24));
			model.setUpTimeHighByte(value.substring(24,26));
			model.setESPLowerByte(value.substring(26,28));
			model.setESPHighByte(value.substring(28,30));
			model.setHEPALowerByte(value.substring(30,32));
			model.setHEPAHighByte(value.substring(32,34));
			model.setMalfunction(value.substring(34,36));
		}else{
			return null;
		}
		return model;
	}
	
	
	/**
	 * 发送设置类指令
	 * @param model
	 * @param minaHandler
	 * @param handler
	 * @param isDirect
	 * @param isLoading true 显示加载，false 不显示加载
	 */
	@SuppressWarnings("static-access")
	public void sendSetMsg(String mainData, String phoneMac, String mac, DeviceModel model, MinaHandler minaHandler, Handler handler, boolean isDirect, boolean isLoading) {	
		if (isLoading) {
			showLoadingDialog();
		}
		//远程
		if (NetUtil.isNetConnect() && !isDirect) {
			// Remote commands carry the phone MAC and local ones the device MAC, both in the form
			// prefix%mac%mainData.
			String cmd = "wan_phone%"+phoneMac+"%"+mainData;
			LogUtil.logMsg(context,"airMH== mainData111 cmd = "+cmd);
			String userJID = mac+"@device-chat.example";
			Smart2Thread s2t = new Smart2Thread(cmd, userJID,context, phoneMac, null, model, "", minaHandler);
			s2t.start();
		} else {
			//局域网
			String cmd = "lan_phone%"+mac+"%"+mainData;
			String confirmBeforeCmd = "";
			String confirmAfterCmd = "";
			LogUtil.logMsg(context,"airMH== mainData222 = "+cmd);
			// The local thread receives the handler and the device IP from the DeviceModel; both
			// confirmation commands are empty.
			Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd,confirmAfterCmd,  handler, 45398, isDirect, context, model.getIp());
			st.start();
		}
	}
	
	
	public boolean isNumeric(String str) {
		boolean isNumeric = false;
		if (str == null || "".equals(str)) {
			return isNumeric;
		}
		// Spaces are removed before matching and the pattern allows zero digits. So "1 2" and a
		// string of only spaces both count as numeric, while "1a" does not.
		str = str.replace(" ", "");
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			isNumeric = true;
		}
		return isNumeric;
	}
	
	/**
	 * 展示加载时Dialog
	 */
	public void showLoadingDialog() {
		// Each call replaces myDialog; on timeout the listener closes the dialog and shows a
		// network-timeout toast.
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(context, context.getResources().getString(R.string.waiting), context.getResources().getString(R.string.loading), 5000, new SuperProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(SuperProgressDialog dialog) {
				closeSuperProgressDialog();
				Toast.makeText(context, context.getResources().getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 把加载动画关掉
	 */
	public void closeSuperProgressDialog() {
		// Does nothing when no dialog was shown or it is already closed, so it can be called after
		// a timeout.
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
	}
	
}
