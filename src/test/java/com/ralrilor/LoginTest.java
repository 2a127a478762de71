/*
 * Checks the launch and login screens against the server. Tests start from LauchActivity or
 * LoginActivity, log in through logIn and check the screen they land on, the toast, or the TMS_IP
 * preference. One test first changes the server's state with another phone's request. Another
 * drives the country side bar with raw touch events.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.SelCountryActivity;

import org.junit.Test;

public class LoginTest extends PhoneTest {

	@Test
	public void firstLaunchAsksTheServerAddressAndOpensLogin() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		// The first launch stores the address it was given under TMS_IP.
		assertEquals("127.0.0.1", prefs().getString("TMS_IP", null));
	}

	@Test
	public void loginListsTheDevicesAndTheNextLaunchLogsInByItself() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		tap("Remember password");
		// With both boxes ticked, the second launch skips the login screen.
		tap("Log in automatically");
		logIn("alice", "alice123");
		waitForScreen(HomeActivity.class);
		until(() -> shows("Front door") && shows("Back door"));

		phone.launch(LauchActivity.class);
		waitForScreen(HomeActivity.class);
		// The device list holds both devices again after the relaunch, so it was filled on that
		// launch.
		assertEquals(2, com.ralrilor.application.Config.deviceList.size());
	}

	@Test
	public void aReplyListingADeviceWithoutItsNameFailsTheLoginInsteadOfListingPart() {
		// another phone names alice's front door with nothing: the reply holds an empty devName
		ask(0x87, "<devId>" + FRONT + "</devId><devName></devName>");
		// The request is sent before launch, so the first login reply already carries the empty
		// name.
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		logIn("alice", "alice123");
		toast("Login failed: wrong account or password");
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void aWrongPasswordStaysOnLoginWithItsMessage() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		logIn("alice", "wrong");
		toast("Login failed: wrong account or password");
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void aLetterOfTheSideBarFindsItsCountriesAndTheChoiceStoresTheServerItGave() {
		phone.launch(LoginActivity.class);
		tap("Choose server region");
		SelCountryActivity countries = waitForScreen(SelCountryActivity.class);
		ListView list = countries.findViewById(R.id.country_lvcountry);
		assertTrue(shows("Afghanistan"));
		// a finger on "J" of the bar A..Z#
		View bar = countries.findViewById(R.id.sidrbar);
		long t = SystemClock.uptimeMillis();
		// The bar's height is split into 27 slots (A to Z, then #), and J is slot 9. Its middle is
		// 9.5/27 of the height: for a height of 540 that gives y = 190, between 180 and 200.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() * 9.5f / 27, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, bar.getHeight() * 9.5f / 27, 0));
		until(() -> shows("Jamaica") && !shows("Afghanistan"));
		// the first country of J at the top, under its letter
		View first = list.getChildAt(0);
		assertNotNull(find(first, "Jamaica", false));
		TextView letter = first.findViewById(R.id.country_txv_catalog);
		// The letter header shows on the first country of its group.
		assertTrue(letter.isShown() && letter.getText().toString().equals("J"));

		list.performItemClick(first, list.getFirstVisiblePosition(), 0);
		// The server address arrives after the tap, so the test waits for the preference.
		until(() -> prefs().getString("TMS_IP", null) != null);
		assertEquals("127.0.0.1", prefs().getString("TMS_IP", null));
		waitForScreen(LoginActivity.class);
	}
}
