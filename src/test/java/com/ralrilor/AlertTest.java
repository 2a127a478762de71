/*
 * Checks that device events, raised through the test server's control channel, reach the logged-in
 * app over its push link. Each alert should post a notification with the expected text and save
 * the device's snapshot in a folder for its kind. A low-battery event opens its own screen, and
 * do-not-disturb holds back some events but not others.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.PlayCallActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the device's alerts through the push link. */
public class AlertTest extends PhoneTest {
	/**
	 * Returns the text of every notification the shadow NotificationManager holds, in the order it
	 * returns them.
	 */
	static List<String> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	/**
	 * decodeFile gives null for a file it cannot decode, so callers treat null as a picture not
	 * yet written whole.
	 */
	static Bitmap picture(File f) {
		return BitmapFactory.decodeFile(f.getPath());
	}

	/**
	 * Expects exactly one picture today in that kind's folder, so each call in a test must use a
	 * different kind.
	 */
	void alert(String event, String kind, String text) {
		server.control(event);
		until(() -> notifications().stream().anyMatch(t -> t.contains(text)));
		// the device's 320x240 picture, fetched over P2P (once written whole)
		until(() -> today(FRONT, kind).length == 1 && picture(today(FRONT, kind)[0]) != null);
		assertEquals(320, picture(today(FRONT, kind)[0]).getWidth());
	}

	@Test
	public void alertsPostANotificationAndSaveTheDevicesSnapshot() {
		HomeActivity home = logInAs("alice", "alice123");
		// Waits for the server to report alice's link, so the control events are sent over it.
		until(() -> server.linked("alice"));
		// In these events the last field chooses the method shown: 02 here gives the fingerprint
		// text, 01 in the next test the password text.
		alert("unlock " + FRONT + " Tom 02", "lock", home.getString(R.string.push_unlock_user) + "Tom\n" + home.getString(R.string.push_finger));
		alert("alarm " + FRONT + " 01", "msg", home.getString(R.string.open_illegal));
		alert("motion " + FRONT, "ir", home.getString(R.string.push_ir) + "Front door");

		server.control("battery " + FRONT + " 15");
		waitForScreen(AltDlgLowBatteryInfoActivity.class);
		assertTrue(shows(FRONT) && shows(home.getString(R.string.now_battery) + "15"));
	}

	@Test
	public void theLockAlertsUpdateTenSecondsLaterKeepsTheUsersName() {
		HomeActivity home = logInAs("alice", "alice123");
		until(() -> server.linked("alice"));
		server.control("unlock " + FRONT + " Tom+Ann 01");
		String text = home.getString(R.string.push_unlock_user) + "Tom+Ann\n" + home.getString(R.string.push_pwd);
		until(() -> notifications().contains(text));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 20 s for a notification whose title starts with the device-message string.
		assertTrue(phone.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE)
				.toString().startsWith(home.getString(R.string.message_device))), 20000));
		// Still one notification, with the same text, so the later update keeps the user's name.
		assertEquals(List.of(text), notifications());
	}

	@Test
	public void doNotDisturbHoldsBackCallsAndAlertsButNotLowBatteryOrTheft() {
		logInAs("alice", "alice123");
		until(() -> server.linked("alice"));
		// commit writes the flag before the events are sent.
		prefs().edit().putBoolean("isDisturbOpen", true).commit();
		server.control("ring " + FRONT);
		server.control("motion " + FRONT);
		server.control("unlock " + FRONT + " Tom 01");
		server.control("battery " + FRONT + " 15");
		// the link delivers in order: the earlier events have been handled by now
		waitForScreen(AltDlgLowBatteryInfoActivity.class);
		tap(phone.top().getString(android.R.string.ok));
		waitForScreen(HomeActivity.class);
		// Ring, motion and unlock posted nothing and saved no motion or lock pictures.
		assertTrue(notifications().isEmpty());
		assertEquals(0, today(FRONT, "ir").length + today(FRONT, "lock").length);

		server.control("theft " + FRONT);
		assertTrue(waitForScreen(PlayCallActivity.class).findViewById(R.id.antithieft_hint).isShown());
	}
}
