package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.PlayCallActivity;
import com.ralrilor.activity.PlaySettingActivity;
import com.ralrilor.activity.UserMnangerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Doorbell;

/** Job 15: the call's settings, read from and sent to the device over P2P. */
public class PlaySettingsTest extends PhoneTest {
	static final String FRONT = "AB12CD34EF560001", SIDE = "MY800173N0000005";

	private void click(int id) {
		phone.top().findViewById(id).performClick();
		phone.step();
	}

	/** Whether that switch shows "on". */
	private boolean on(int id) {
		ImageView v = phone.top().findViewById(id);
		return v.getDrawable().getConstantState().equals(phone.top().getDrawable(R.drawable.switch_on).getConstantState());
	}

	private void sure() {
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		phone.step();
	}

	@Test
	public void statusSwitchesLockAndFirmwareReachTheDevice() {
		playSettings("alice", "alice123", FRONT);
		Doorbell bell = server.bell(FRONT);
		assertTrue(phone.waitFor(() -> shows("Free: 8.0GB/Total: 8GB") && shows("V2.0.9"), 5000));
		assertTrue(on(R.id.img_switch) && shows("Sensitivity"));
		click(R.id.img_switch);
		assertTrue(phone.waitFor(() -> !shows("Sensitivity"), 5000));
		assertEquals("0", bell.pir);
		click(R.id.img_switch);
		assertTrue(phone.waitFor(() -> shows("Motion detection is on"), 5000));
		click(R.id.high_sense);
		assertTrue(phone.waitFor(() -> "3".equals(bell.pir), 5000));
		click(R.id.img_switch2);
		assertTrue(phone.waitFor(() -> on(R.id.img_switch2), 5000));
		assertEquals("1", bell.theft);

		tapRow("Bind the lock");
		sure();
		assertTrue(phone.waitFor(() -> shows("Lock bound"), 5000));
		assertTrue(bell.lockBound);
		tapRow("Unbind the lock");
		assertTrue(phone.waitFor(() -> shows("Lock unbound"), 5000));
		assertFalse(bell.lockBound);

		// the server offers DB_M1_V2.1.0.bin: update, and the device then reports it
		tapRow("Firmware version");
		assertTrue(phone.waitFor(() -> dialogShows("A new firmware version"), 5000));
		sure();
		assertTrue(phone.waitFor(() -> "DB_M1_V2.1.0.bin".equals(bell.version), 5000));
		tap("Back");
		waitForScreen(PlayCallActivity.class).findViewById(R.id.btn_setting).performClick();
		phone.step();
		waitForScreen(PlaySettingActivity.class);
		assertTrue(phone.waitFor(() -> shows("V2.1.0"), 5000));
		tapRow("Firmware version");
		assertTrue(phone.waitFor(() -> shows("You have the latest version"), 5000));
	}

	@Test
	public void olderDevicesAnswerTheChainedCommands() {
		playSettings("carol", "carol123", SIDE);
		assertTrue(phone.waitFor(() -> shows("V2.0.9") && on(R.id.img_switch), 5000));
		assertFalse(shows("SD card pictures"));
		click(R.id.img_switch);
		assertTrue(phone.waitFor(() -> "0".equals(server.bell(SIDE).pir), 5000));
	}

	@Test
	public void theTheftSwitchShowsTheDevicesState() {
		server.bell(FRONT).theft = "1";
		playSettings("alice", "alice123", FRONT);
		assertTrue(phone.waitFor(() -> on(R.id.img_switch2), 5000));
		click(R.id.img_switch2);
		assertTrue(phone.waitFor(() -> "0".equals(server.bell(FRONT).theft), 5000));
	}

	@Test
	public void theLinkIsWatchedAgainAfterTheLockUsers() {
		playSettings("alice", "alice123", FRONT);
		assertTrue(phone.waitFor(() -> shows("V2.0.9"), 5000));
		tapRow("Lock users");
		waitForScreen(UserMnangerActivity.class);
		tap("Back");
		waitForScreen(PlaySettingActivity.class);
		server.control("drop " + FRONT);
		assertTrue(phone.waitFor(() -> !(phone.top() instanceof PlaySettingActivity), 8000));
	}
}
