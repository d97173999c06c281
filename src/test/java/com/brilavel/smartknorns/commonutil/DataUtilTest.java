/*
 * Fixes DataUtil's rules for comparing versions and classifying MAC addresses, using plain JUnit
 * asserts without an Android runtime.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 版本比较与 mac 的规则 */
public class DataUtilTest {

	@Test
	public void versionAndMacRules() {
		// 缺的段算 0
		assertTrue(DataUtil.hasNewVersion("SW_VER6.0.1", "SW_VER6.0.2", false));
		assertFalse(DataUtil.hasNewVersion("SW_VER6.0.2", "SW_VER6.0.2", false));
		// The third argument true makes an equal version count as new, as SW_VER6.0.2 against
		// itself shows.
		assertTrue(DataUtil.hasNewVersion("SW_VER6.0.2", "SW_VER6.0.2", true));
		assertTrue(DataUtil.hasNewVersion("1.2", "1.2.1", false));
		// Even with true, 1.2.1 against 1.2 is false: the missing third part counts as 0, so the
		// latest version is older.
		assertFalse(DataUtil.hasNewVersion("1.2.1", "1.2", true));
		// 逐段按数比: 1.10 比 1.9 新
		assertFalse(DataUtil.hasNewVersion("1.10", "1.9", false));
		// flag 1 >, 2 <, 3 >=, 4 <=, 5 ==, 其他 false
		assertTrue(DataUtil.compareVersion("sv1.0.4", "sv1.0.5", 2));
		assertFalse(DataUtil.compareVersion("sv1.0.5", "sv1.0.5", 2));
		assertTrue(DataUtil.compareVersion("sv2.0.9", "sv2.0.8", 1));
		assertTrue(DataUtil.compareVersion("10.0", "9.0", 1));
		assertTrue(DataUtil.compareVersion("sv2.0.8", "sv2.0.8", 3));
		assertTrue(DataUtil.compareVersion("sv2.0.8", "sv2.0.8", 4));
		assertTrue(DataUtil.compareVersion("5.9.9", "5.9.9.0", 5));
		assertFalse(DataUtil.compareVersion("1", "1", 6));
		// 一代设备 00:15 开头 (只认冒号写法)
		assertEquals(1, DataUtil.checkMac("00:15:61:00:00:01"));
		assertEquals(2, DataUtil.checkMac("00-15-61-00-00-01"));
		assertEquals(2, DataUtil.checkMac("28-d9-8a-00-00-01"));
		// 加湿器: 28-d9-8a-9 开头, 不分大小写和分隔符
		assertTrue(DataUtil.isHumiDevice("28:D9:8A:90:00:01"));
		assertFalse(DataUtil.isHumiDevice("28-d9-8a-00-00-01"));
		assertFalse(DataUtil.isHumiDevice(null));
	}
}
