package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.SelCountryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends PhoneTest {

	private void typeAndLogIn(String account, String password) {
		type(R.id.login_edt_account, account);
		type(R.id.login_edt_pwd, password);
		tap("Log in");
	}

	@Test
	public void firstLaunchAsksTheServerAddressAndOpensLogin() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		assertEquals("127.0.0.1", prefs().getString("TMS_IP", null));
	}

	@Test
	public void loginListsTheDevicesAndTheNextLaunchLogsInByItself() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		tap("Remember password");
		tap("Log in automatically");
		typeAndLogIn("alice", "alice123");
		waitForScreen(HomeActivity.class);
		assertTrue(phone.waitFor(() -> shows("Front door") && shows("Back door"), 5000));

		phone.launch(LauchActivity.class);
		waitForScreen(HomeActivity.class);
		assertEquals(2, com.ralrilor.application.Config.deviceList.size());
	}

	@Test
	public void aWrongPasswordStaysOnLoginWithItsMessage() {
		phone.launch(LauchActivity.class);
		waitForScreen(LoginActivity.class);
		typeAndLogIn("alice", "wrong");
		assertTrue(phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertEquals("Login failed: wrong account or password", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void choosingACountryStoresTheServerItGave() {
		phone.launch(LoginActivity.class);
		tap("Choose server region");
		SelCountryActivity countries = waitForScreen(SelCountryActivity.class);
		ListView list = countries.findViewById(R.id.country_lvcountry);
		list.performItemClick(list.getChildAt(0), 0, 0);
		phone.waitFor(() -> prefs().getString("TMS_IP", null) != null, 5000);
		assertEquals("127.0.0.1", prefs().getString("TMS_IP", null));
		waitForScreen(LoginActivity.class);
	}
}
