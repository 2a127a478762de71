package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;

import com.allavel.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralrilor.activity.AltDlgRequestShareActivity;
import com.ralrilor.activity.AltDlgRequestShareActivityREQ;
import com.ralrilor.activity.AltDlgRequestShareActivityTIMEOUT;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sharing a device through the push link: the owner's answer, the asker's result, the timeout. */
public class ShareTest extends PhoneTest {
	static final String GARAGE = "AB12CD34EF560003";

	int heartbeats(String account) {
		return printed.toString().split("heartbeat of " + account, -1).length - 1;
	}

	/** Waits until the phone's push link has been made n times. */
	void linkMade(String account, int n) {
		until(() -> heartbeats(account) >= n);
		assertEquals(n, heartbeats(account));
	}

	static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Once an alert is closed, the phone has its lock screen and its silent ringer again. */
	void lockScreenAndRingerBackAfter(Activity alert) {
		until(alert::isDestroyed);
		KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(shadowOf(km.newKeyguardLock("")).isEnabled());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
	}

	/** carol's phone asks bob to share his garage. */
	static void carolAsks() {
		assertTrue(ask(0x8B, "<userId>" + userId("carol", "carol123") + "</userId><devId>" + GARAGE
				+ "</devId><ownerAccount>bob</ownerAccount>").contains("<result>0</result>"));
	}

	/** carol scans bob's garage and asks him to share it. */
	void askForTheGarage() {
		logInAs("carol", "carol123");
		linkMade("carol", 1);
		tap("Add");
		waitForScreen(MipCaptureActivity.class).handleDecode(new Result(GARAGE + "Z8R4T", null, null, BarcodeFormat.QR_CODE), null);
		until(() -> dialogShows("bob"));
		tapInDialog("Ask to share");
		toast("Share request sent to the owner");
	}

	@Test
	public void theOwnerSharesFromTheRequestScreen() {
		logInAs("bob", "bob12345");
		linkMade("bob", 1);
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		carolAsks();
		Activity request = waitForScreen(AltDlgRequestShareActivity.class);
		assertTrue(shows("carol") && shows("Garage"));
		tap("Share");
		toast("Device shared");
		assertTrue(devicesOf("carol", "carol123").contains(GARAGE));
		lockScreenAndRingerBackAfter(request);
	}

	@Test
	public void theOwnerRefusesFromTheNotificationWhenHomeIsNotInFront() {
		logInAs("bob", "bob12345");
		linkMade("bob", 1);
		tap("Add");
		waitForScreen(MipCaptureActivity.class);
		carolAsks();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		FrameLayout shade = new FrameLayout(RuntimeEnvironment.getApplication());
		n.contentView.apply(RuntimeEnvironment.getApplication(), shade).findViewById(R.id.btn_refuse).performClick();
		// the server tells carol the refusal and keeps the garage bob's alone
		until(() -> printed.toString().contains("push 142 to carol: <account>bob</account><devId>" + GARAGE + "</devId><result>1</result>"));
		assertFalse(devicesOf("carol", "carol123").contains(GARAGE));
		assertTrue(phone.top() instanceof MipCaptureActivity);
	}

	@Test
	public void theAskerGetsTheAnswerAndTheSharedDevice() {
		askForTheGarage();
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// bob accepts on his phone
		assertTrue(ask(0x8D, "<userId>" + userId("bob", "bob12345") + "</userId><askAccount>carol</askAccount><devId>"
				+ GARAGE + "</devId><result>0</result>").contains("<result>0</result>"));
		Activity answer = waitForScreen(AltDlgRequestShareActivityREQ.class);
		assertTrue(shows("bob accepted"));
		tap("OK");
		waitForScreen(HomeActivity.class);
		lockScreenAndRingerBackAfter(answer);
		until(() -> shows("Garage"));
		Device garage = null;
		for (Device d : Config.deviceList)
			if (d.getID().equals(GARAGE))
				garage = d;
		assertEquals("0", garage.getOWN());
	}

	@Test
	public void theAskerIsToldWhenTheOwnerDoesNotAnswerInTime() {
		System.setProperty("ralrilor.shareTimeout", "1");
		try {
			askForTheGarage();
			audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
			Activity timeout = waitForScreen(AltDlgRequestShareActivityTIMEOUT.class);
			assertTrue(shows(GARAGE));
			assertFalse(devicesOf("carol", "carol123").contains(GARAGE));
			tap("OK");
			lockScreenAndRingerBackAfter(timeout);
		} finally {
			System.clearProperty("ralrilor.shareTimeout");
		}
	}

	@Test
	public void aLostPushLinkIsMadeAgainAndStillDelivers() {
		logInAs("bob", "bob12345");
		linkMade("bob", 1);
		JNI.closeSocket();
		linkMade("bob", 2);
		carolAsks();
		waitForScreen(AltDlgRequestShareActivity.class);
		// the answered heartbeat keeps the new link: no other was made meanwhile
		assertEquals(2, heartbeats("bob"));
	}
}
