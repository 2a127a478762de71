/*
 * Each test reaches the call's settings screen through playSettings, which logs in, has the server
 * ring the device, answers by dragging and taps the settings button. It then taps switches and
 * rows and checks two sides: the screen, read with shows and on, and the fields of the server's
 * Doorbell for that id (pir, theft, lockBound, version), which change only once a command has
 * reached the device over P2P. until keeps the phone running until both sides agree.
 */
package com.ralrilor;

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
	/**
	 * The second device, rung under the other account; its settings must still load and its motion
	 * switch must still reach it, while the SD card row stays hidden.
	 */
	static final String SIDE = "MY800173N0000005";

	/** Whether that switch shows "on". */
	private boolean on(int id) {
		// Compares constant states because getDrawable returns a new Drawable on each call, so the
		// check holds when the switch's image was loaded from the switch_on resource.
		ImageView v = phone.top().findViewById(id);
		return v.getDrawable().getConstantState().equals(phone.top().getDrawable(R.drawable.switch_on).getConstantState());
	}

	/**
	 * Needs a dialog holding login_txv_sure to be the latest one; the step runs what the click
	 * posted.
	 */
	private void sure() {
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		phone.step();
	}

	@Test
	public void statusSwitchesLockAndFirmwareReachTheDevice() {
		// The settings show the device's storage and version only after the device has answered.
		playSettings("alice", "alice123", FRONT);
		Doorbell bell = server.bell(FRONT);
		until(() -> shows("Free: 8.0GB/Total: 8GB") && shows("V2.0.9"));
		assertTrue(on(R.id.img_switch) && shows("Sensitivity"));
		// Turning motion detection off hides the sensitivity choices and sets pir to "0"; turning
		// it on again and choosing high sensitivity sets it to "3".
		click(R.id.img_switch);
		until(() -> !shows("Sensitivity") && "0".equals(bell.pir));
		click(R.id.img_switch);
		until(() -> shows("Motion detection is on"));
		click(R.id.high_sense);
		until(() -> "3".equals(bell.pir));
		click(R.id.img_switch2);
		until(() -> on(R.id.img_switch2) && "1".equals(bell.theft));

		// Binding asks for confirmation in a dialog; unbinding is sent at once.
		tapRow("Bind the lock");
		sure();
		until(() -> shows("Lock bound") && bell.lockBound);
		tapRow("Unbind the lock");
		until(() -> shows("Lock unbound") && !bell.lockBound);

		// the server offers DB_M1_V2.1.0.bin: update, and the device then reports it
		tapRow("Firmware version");
		// The update offer comes from the server, so the dialog shows only after that reply.
		until(() -> dialogShows("A new firmware version"));
		sure();
		until(() -> "DB_M1_V2.1.0.bin".equals(bell.version));
		tap("Back");
		// Opening the settings again reads the device afresh, so the new version and the theft
		// alarm come from the device, not from the screen's earlier state.
		waitForScreen(PlayCallActivity.class).findViewById(R.id.btn_setting).performClick();
		phone.step();
		waitForScreen(PlaySettingActivity.class);
		// the device's state shows again: its new version, the theft alarm turned on above
		until(() -> shows("V2.1.0") && on(R.id.img_switch2));
		tapRow("Firmware version");
		until(() -> shows("You have the latest version"));
	}

	@Test
	public void olderDevicesAnswerTheChainedCommands() {
		playSettings("carol", "carol123", SIDE);
		until(() -> shows("V2.0.9") && on(R.id.img_switch));
		assertFalse(shows("SD card pictures"));
		click(R.id.img_switch);
		until(() -> "0".equals(server.bell(SIDE).pir));
	}

	@Test
	public void aFirmwareNameOfTwoPartsLeavesTheSettingsUp() {
		// Set before the call so that the device reports this version from its first answer.
		server.bell(FRONT).version = "DB_V2.0.9.bin";
		PlaySettingActivity settings = playSettings("alice", "alice123", FRONT);
		until(() -> shows("Free: 8.0GB/Total: 8GB"));
		assertTrue(phone.top() == settings && on(R.id.img_switch));
	}

	@Test
	public void theLinkIsWatchedAgainAfterTheLockUsers() {
		playSettings("alice", "alice123", FRONT);
		until(() -> shows("V2.0.9"));
		tapRow("Lock users");
		waitForScreen(UserMnangerActivity.class);
		tap("Back");
		waitForScreen(PlaySettingActivity.class);
		// After the lock users screen has closed, dropping the device's link must still close the
		// settings.
		server.control("drop " + FRONT);
		until(() -> !(phone.top() instanceof PlaySettingActivity));
	}
}
