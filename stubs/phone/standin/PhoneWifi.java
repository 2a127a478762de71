/*
 * Stand-in for the phone's Wi-Fi, the host's part of the Wi-Fi setup screens: Robolectric's
 * WifiManager keeps what the app sets but finds and joins no network. The phone is on its home
 * network HOME. Its scans find HOME and, while a device of the stand-in server is in setup mode
 * (Server.setup, opened by server.control("setup <devId>")), that device's open access point
 * "IBELL"; as on Android 6 and later, the app gets scan results only while it holds a location
 * permission (this app never asks: the user allows it in the phone's settings). When the app
 * enables a network it added (addNetwork, enableNetwork) that is in range, the phone joins it:
 * the connection info names it and a NETWORK_STATE_CHANGED broadcast says CONNECTED.
 * Location is on (Robolectric's GPS provider is enabled).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {
	public static final String HOME = "HomeNet", AP = "IBELL";
	/** The server whose devices are in range; none when it runs apart (the start command). */
	public Server server;
	private NetworkInfo connected;

	/** The phone is on its home network. */
	void boot() {
		Application app = RuntimeEnvironment.getApplication();
		connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"" + HOME + "\"";
		join(addNetwork(home), HOME);
	}

	private List<String> inRange() {
		List<String> near = new ArrayList<>();
		near.add(HOME);
		if (server != null && server.setup != null)
			near.add(AP);
		return near;
	}

	@Implementation
	@Override
	protected List<ScanResult> getScanResults() {
		Application app = RuntimeEnvironment.getApplication();
		List<ScanResult> seen = new ArrayList<>();
		if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			for (String ssid : inRange())
				seen.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + seen.size(),
						ssid.equals(AP) ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -45, 2437));
		return seen;
	}

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		super.enableNetwork(netId, attemptConnect);
		WifiConfiguration config = getWifiConfiguration(netId);
		String ssid = config == null ? null : config.SSID.replace("\"", "");
		if (netId != getConnectionInfo().getNetworkId() && inRange().contains(ssid)) {
			join(netId, ssid);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		}
		return true;
	}

	private void join(int netId, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(netId);
		setConnectionInfo(info);
	}
}
