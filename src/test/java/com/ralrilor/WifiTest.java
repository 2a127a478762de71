package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.activity.ManagerWiFiConfigActivity;
import com.ralrilor.activity.ManagerWiFiPromptActivity;
import com.ralrilor.activity.ManagerWifiInputActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Doorbell;
import standin.PhoneWifi;

/** Job 6: the Wi-Fi setup screens give the device, through its access point, the server, network and password. */
public class WifiTest extends PhoneTest {
	/** From the device's settings to the network form, the device put in setup mode on the way. */
	void openForm() {
		logInAs("alice", "alice123");
		openDevice("Front door");
		tap("Wi-Fi setup");
		waitForScreen(ManagerWiFiPromptActivity.class);
		server.control("setup " + FRONT); // the user holds the device's setup button
		TextView next = phone.top().findViewById(R.id.config_btn);
		phone.passTime(6000); // the screen's 6-second countdown
		until(() -> next.getText().toString().equals("Next"));
		tap("Next");
		waitForScreen(ManagerWifiInputActivity.class);
	}

	/** The phone's Wi-Fi on a newer system, which joins no network an app adds. */
	@Implements(WifiManager.class)
	public static class NewerWifi extends PhoneWifi {
		@Implementation
		@Override
		protected boolean enableNetwork(int netId, boolean attemptConnect) {
			return false;
		}
	}

	String typedSsid() {
		return ((TextView) phone.top().findViewById(R.id.ssid_edit)).getText().toString();
	}

	boolean done() {
		return phone.top() instanceof ManagerWiFiConfigActivity && shows("Wi-Fi setup complete");
	}

	@Test
	public void theDeviceGetsTheServerTheChosenNetworkAndItsPassword() {
		openForm();
		type(R.id.ssid_edit, "");
		tap("List");
		until(() -> dialogShows("needs the location permission"));
		tapInDialog("Settings");
		// there the user allows the app location
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		tap("List");
		until(() -> shows(PhoneWifi.HOME));
		assertFalse(shows(PhoneWifi.AP));
		tapRow(PhoneWifi.HOME);
		type(R.id.pwd_edit, "home-secret");
		tap("Next");
		until(this::done);
		Doorbell bell = server.bell(FRONT);
		assertEquals(prefs().getString("TMS_IP", null), bell.wifiServer);
		assertEquals(PhoneWifi.HOME, bell.wifiSsid);
		assertEquals("home-secret", bell.wifiPassword);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		until(() -> wifi.getConnectionInfo().getSSID().equals("\"" + PhoneWifi.HOME + "\""));
	}

	// ---- the rules the job rests on ----

	@Test
	public void aTypedNetworkWithoutPasswordReachesTheDeviceUnchangedWithPassword0() {
		openForm();
		type(R.id.ssid_edit, "Café 5G");
		tap("Next");
		until(this::done);
		assertEquals("Café 5G", server.bell(FRONT).wifiSsid);
		assertEquals("0", server.bell(FRONT).wifiPassword);
	}

	@Test
	public void aNetworkNameWithoutQuotesIsOfferedWholeAndThePlaceholderNotAtAll() {
		// a network whose name is no UTF-8 text: the phone gives it in hex, without quotes
		phone.wifi.setConnectionInfo(new WifiInfo.Builder().setSsid(new byte[] { (byte) 0xc0, (byte) 0xff, (byte) 0xee }).build());
		openForm();
		assertEquals("c0ffee", typedSsid());
		// without the location permission the phone names no network
		phone.wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
		Activity form = phone.top();
		form.startActivity(form.getIntent());
		phone.step();
		assertTrue(phone.top() != form);
		assertEquals("", typedSsid());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = NewerWifi.class)
	public void aPhoneThatJoinsNoAddedNetworkEndsInTheTimeout() {
		openForm();
		tap("Next");
		assertTrue(phone.waitFor(() -> shows("No device found"), 40000));
	}
}
