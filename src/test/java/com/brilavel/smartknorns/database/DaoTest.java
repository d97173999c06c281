/*
 * Tests the DAO helpers against the FinalDb database of the Robolectric application: device lookup
 * and update, shortcut order, count and deletion, remote-control tile visibility and the single
 * update-app row. device and shortcut save rows directly through FinalDb, so the DAOs are checked
 * against data they did not write. Each shortcut starts open and takes the current shortcut count
 * as its order number.
 */
package com.brilavel.smartknorns.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.DevicePluginDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.dao.UpdateAppDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.database.model.UpdateAppModel;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private Context ctx;
	private FinalDb db;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		db = FinalDb.create(ctx);
	}

	private DeviceModel device(String mac) {
		DeviceModel d = new DeviceModel();
		d.setMac(mac);
		// Version 50 is what lets getDeviceByVersion find this device.
		d.setVersion(50);
		db.save(d);
		return d;
	}

	private ShortCutModel shortcut(String type, String mac, int relatedid) {
		ShortCutModel s = new ShortCutModel();
		s.setShortcutType(type);
		s.setDeviceMac(mac);
		s.setRelatedid(relatedid);
		s.setIsOn("open");
		// Using the current count as orderNo puts each new shortcut after the earlier ones: 0,
		// then 1.
		s.setOrderNo(ShortcutDao.getShortcutCount(ctx));
		db.save(s);
		return s;
	}

	@Test
	public void deviceFoundByMacAndIdAndUpdated() {
		DeviceModel d = device("28-d9-8a-00-00-01");
		DeviceModel byMac = DeviceDao.getDeviceByMac(ctx, "28-d9-8a-00-00-01");
		assertEquals(d.getId(), byMac.getId());
		// The device was saved without a password yet reads back with the default password
		// constant.
		assertEquals(CommonMap.DEVICEDEFAULTPASSWORD, byMac.getPassword());
		byMac.setName("客厅");
		byMac.setIsOnline(1);
		DeviceDao.updateDevice(ctx, byMac);
		DeviceDao.updateDeviceFlagByDeviceId(ctx, d.getId(), "old");
		DeviceModel byId = DeviceDao.getDeviceById(ctx, d.getId());
		assertEquals("客厅", byId.getName());
		assertEquals(1, byId.getIsOnline());
		assertEquals("old", byId.getFlag());
		assertEquals(1, DeviceDao.getDeviceByVersion(ctx, 50).size());
		// missing rows give null
		assertNull(DeviceDao.getDeviceByMac(ctx, "nope"));
		assertNull(DeviceDao.getDeviceById(ctx, 999));
		assertNull(ShortcutDao.getDeviceShortcut(ctx, "nope"));
		assertNull(ShortcutDao.getShortCutModelByControlId(ctx, 999));
		assertNull(UpdateAppDao.getUpdateAppModel(ctx));
	}

	@Test
	public void shortcutsOfDeviceOrderAndCount() {
		DeviceModel d = device("m1");
		shortcut("tp_module", "m1", 0);
		ShortCutModel dev = shortcut("device", "m1", d.getId());
		// Order -1 puts the device shortcut before the tp_module one at 0, so getAllShortcut lists
		// it first.
		dev.setOrderNo(-1);
		ShortcutDao.updateShortcut(ctx, dev);
		assertEquals(dev.getId(), ShortcutDao.getDeviceShortcut(ctx, "m1").getId());
		assertEquals(dev.getId(), ShortcutDao.getShortcutByDeviceid(ctx, d.getId()).getId());
		assertEquals(1, ShortcutDao.getShortcutCountByDeviceid(ctx, d.getId()));
		assertEquals(2, ShortcutDao.getShortcutCount(ctx));
		List<ShortCutModel> all = ShortcutDao.getAllShortcut(ctx);
		assertEquals("device", all.get(0).getShortcutType());
		ShortcutDao.updateShortcutByDeviceMac(ctx, "m1", "offline", 0);
		assertEquals("offline", ShortcutDao.getDeviceShortcut(ctx, "m1").getIsOn());
		// plug-ins of a device go by its mac, its device shortcut stays
		DevicePluginModel p = new DevicePluginModel();
		p.setMac("m1");
		p.setPluginName("tp_module");
		db.save(p);
		DevicePluginDao.deleteAllByMac(ctx, "m1");
		// Removing the plugin rows and plugin shortcuts of m1 drops the shortcut count from 2 to
		// 1.
		ShortcutDao.deletePluginByDeviceMac(ctx, "m1");
		assertEquals(0, db.findAll(DevicePluginModel.class).size());
		assertNull(ShortcutDao.getShortcutModelByMacAndPluginType(ctx, "m1", "tp_module"));
		assertEquals(1, ShortcutDao.getShortcutCount(ctx));
		// a shortcut whose device is gone is removed
		DeviceDao.deleteDeviceByMac(ctx, "m1");
		// Once the device row is gone its shortcut matches no device, so deleteErrShortcut brings
		// the count to 0.
		ShortcutDao.deleteErrShortcut(ctx);
		assertEquals(0, ShortcutDao.getShortcutCount(ctx));
	}

	@Test
	public void remoteControlTilesHiddenAndShownByIdList() {
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++) {
			RemoteControlModel r = new RemoteControlModel();
			r.setMac("m1");
			db.save(r);
			ids[i] = r.getId();
			shortcut("tvRemoteControl", "m1", r.getId());
		}
		ShortcutDao.hideRemoteControlAll(ctx);
		// IDs are passed as a comma-separated list with a trailing comma; only ids[0] and ids[2]
		// turn on, while ids[1] stays off.
		ShortcutDao.showRemoteControl(ctx, ids[0] + "," + ids[2] + ",");
		assertEquals("on", ShortcutDao.getShortCutModelByControlId(ctx, ids[0]).getIsOn());
		assertEquals("off", ShortcutDao.getShortCutModelByControlId(ctx, ids[1]).getIsOn());
		ShortcutDao.hideRemoteControl(ctx, ids[2] + ",");
		// An empty list shows nothing, so ids[2] stays off after being hidden.
		ShortcutDao.showRemoteControl(ctx, "");
		assertEquals("off", ShortcutDao.getShortCutModelByControlId(ctx, ids[2]).getIsOn());
		// Hidden tiles still belong to m1, so all three remotes are listed.
		assertEquals(3, ShortcutDao.getRemoteListByDevicemac(ctx, "m1").size());
	}

	@Test
	public void updateAppModelKeepsOneRow() {
		UpdateAppModel a = new UpdateAppModel();
		a.setMaxcount("3");
		UpdateAppDao.saveUpdateAppModel(ctx, a);
		UpdateAppModel b = new UpdateAppModel();
		b.setMaxcount("5");
		UpdateAppDao.saveUpdateAppModel(ctx, b);
		// Saving a second model replaces the first instead of adding a row, so the newest maxcount
		// is the one kept.
		assertEquals(1, db.findAll(UpdateAppModel.class).size());
		assertEquals("5", UpdateAppDao.getUpdateAppModel(ctx).getMaxcount());
	}
}
