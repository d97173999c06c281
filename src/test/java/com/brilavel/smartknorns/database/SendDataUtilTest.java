/*
 * Checks SendDataUtil's hex, binary and decimal conversions, its checksum, and how getData parses
 * device replies into an AirDataModel. One instance is used throughout, and getData reuses a
 * single model, so the status-body parse changes the very object the full-frame parse returned.
 */
package com.brilavel.smartknorns.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilavel.smartknorns.database.model.AirDataModel;
import com.brilavel.smartknorns.database.model.SendDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 设备帧: 进制转换、校验和、状态解析 */
@RunWith(RobolectricTestRunner.class)
public class SendDataUtilTest {

	@Test
	public void conversionsFramesAndStatusParsing() {
		SendDataUtil u = new SendDataUtil();
		// Types 55 and 56 map to the codes 01 and 02, and any other number gives an empty string.
		assertEquals("01", u.getType(55));
		assertEquals("02", u.getType(56));
		assertEquals("", u.getType(7));
		// 校验和: 各字节相加取低字节, 奇数尾位不计
		assertEquals("21", u.HexAddition("0A0B0C"));
		assertEquals("01", u.HexAddition("FF02F"));
		assertEquals("03", u.HexAddition("0102"));
		// 净化器查询帧与关机帧
		String q = "F1B0" + u.getType(55) + "E200000000000000";
		// The query frame is header, type and body, followed by the checksum of all of these and
		// then FA.
		assertEquals("F1B001E20000000000000084FA", q + u.HexAddition(q) + "FA");
		assertEquals("A2", u.HexAddition("F1B001E0" + u.BinaryToHex("00000000") + "20" + "00" + "00" + "000000"));

		assertEquals("1A", u.BinaryToHex("00011010"));
		// BinaryToHex needs eight digits and HexToBinary an even length, so 0101 and 1 give null,
		// while empty hex gives an empty string.
		assertNull(u.BinaryToHex("0101"));
		assertEquals("00011010", u.HexToBinary("1A"));
		assertEquals("", u.HexToBinary(""));
		assertNull(u.HexToBinary("1"));
		assertEquals("30", u.HexToDecS("1E"));
		assertEquals("00", u.HexToDecS(""));
		assertEquals("0A", u.DecToHex("10"));
		// Null or empty input falls back to 00 or 0 instead of throwing.
		assertEquals("00", u.DecToHex(null));
		assertEquals(255, u.HexToDec("FF"));
		assertEquals(0, u.HexToDec(""));
		assertEquals("0C", u.DecimalismToHex("12"));
		assertEquals("", u.DecimalismToHex(""));
		// A space counts as numeric here, while letters and null do not.
		assertTrue(u.isNumeric("1 2"));
		assertFalse(u.isNumeric("3a"));
		assertFalse(u.isNumeric(null));

		Context ctx = RuntimeEnvironment.getApplication();
		// 整帧 (40 位): 开机+负离子, 2 档, AQI 300, 运行 10000, 滤网 30
		AirDataModel m = u.getData(ctx, "wan_device%mac%pwd%F1B001E1212000002C0110270000001E000046FA%trans_rsp");
		assertEquals("B0", m.getBrand());
		assertEquals("01", m.getProductType());
		assertEquals("21", m.getSwitchSwitch());
		assertEquals("20", m.getWindSpeedOrPattern());
		assertEquals("2C", m.getAQILowerByte());
		assertEquals("01", m.getAQIHighByte());
		assertEquals("10", m.getUpTimeLowerByte());
		assertEquals("27", m.getUpTimeMiddleByte());
		assertEquals("1E", m.getHEPALowerByte());
		assertEquals("00", m.getMalfunction());
		// 只有状态体 (34 位), 同一个对象被改写
		AirDataModel m2 = u.getData(ctx, "lan_device%mac%pwd%B002E10108282A00280000000000000000%trans_rsp");
		assertSame(m, m2);
		assertEquals("02", m2.getProductType());
		assertEquals("2A", m2.getTimingTime());
		assertEquals("28", m2.getAQIHighByte());

		// nack and retry replies give null, and retry also shows the retry toast.
		assertNull(u.getData(ctx, "wan_device%mac%pwd%nack%trans_rsp"));
		assertNull(u.getData(ctx, "wan_device%mac%pwd%retry%trans_rsp"));
		assertEquals(ctx.getString(com.benteng.smartplugcronus.R.string.retry), ShadowToast.getTextOfLatestToast());
	}
}
