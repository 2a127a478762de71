/*
 * Collects the SSID and password of a Wi-Fi network and passes them to ManagerWiFiConfigActivity,
 * together with the device type and id received from the prompt screen. The SSID field is
 * prefilled from the current connection when its name is readable. The dropdown runs a scan on a
 * worker thread, which reports back through the handler with either a list for ApWifiAdapter or a
 * request to show the location permission hint. On API 23 and above, initGPS first checks that a
 * location provider is on before scanning. Picking a row writes its name into the SSID field and
 * hides the list.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

public class ManagerWifiInputActivity extends Activity {
	private String devType;
	private String devid;
	private ListView mListView;
	private ArrayList<WiFiItem> wifiList;
	private Button startbtn;
	private EditText ssidEdit,pwdEdit;
	/**
	 * Static, so the last values stay set across instances of this screen.
	 */
	private static String SSID=null,PWD=null;	
	private WifiManager wifiManager = null;
	private ApWifiAdapter apAdapter;
	private static final int MSG_SEARCH_WIFI_OK = 1;
	private static final int MSG_LOCATION_HINT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager_wifi_config);
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// The intent must carry extras, or getExtras returns null and this line throws.
		devType = data.getString("devType");
		devid = intent.getStringExtra("devid");
		Log.i("url", "devType= "+ devType);
		initView();			
	}
	private void initView(){
		ssidEdit = (EditText) findViewById(R.id.ssid_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		mListView = (ListView) findViewById(R.id.ap_wifi_search_listview);
		startbtn = (Button) findViewById(R.id.confg_btn);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Without the location permission the name is a placeholder, so the field stays empty.
		if (!isWifiConnected(this) || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
				ssidEdit.setHint(getString(R.string.apwifipwd_xml_input_name));
		}else {
			SSID = wifiInfo.getSSID();
			// getSSID wraps a UTF-8 name in double quotes, which are dropped. A name it gives in
			// hex has none and is kept whole.
			if (SSID.startsWith("\"") && SSID.endsWith("\""))
				SSID = SSID.substring(1,wifiInfo.getSSID().length()-1);
			ssidEdit.setText(SSID);			
			ssidEdit.setTextSize(16);
			// The cursor goes to the end of the name and focus moves to the password, since only
			// that is left to type.
			ssidEdit.setSelection(SSID.length());			
			pwdEdit.requestFocus();
		}
		startbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagerWifiInputActivity.this,ManagerWiFiConfigActivity.class);				
				// The field, not the prefilled value, decides the SSID, so a user edit or a picked
				// row wins.
				SSID = ssidEdit.getText().toString();
				if(SSID.equals("")){
					Toast.makeText(ManagerWifiInputActivity.this, getString(R.string.apwifipwd_input2), Toast.LENGTH_SHORT).show();
				}else {
					PWD = pwdEdit.getText().toString();
					// A blank password field is passed on as an empty string.
					if(PWD == null || PWD.equals(""))
						PWD = "";
					intent.putExtra("PWD", PWD);
					intent.putExtra("SSID", SSID);
					intent.putExtra("devType", devType);
					intent.putExtra("devid", devid);					
					startActivity(intent);
					// Finishing drops this screen from the back stack once the config screen
					// starts.
					finish();
				}
			}
		});		
	}
	/**
	 *  下啦扫描wifi列表
	 */
     @SuppressWarnings("deprecation")
	public void onDropDown(View view) {
		// There are four cases. Connected with the list hidden starts a scan, and connected with
		// the list shown hides it. Disconnected hides a shown list, and disconnected with the list
		// hidden only shows a toast.
		if(isWifiConnected(this)){
			if(findViewById(R.id.dropdown_wifilist).getVisibility() == View.GONE){
				 Log.i("url", "Integer.parseInt(VERSION.SDK) ="
						+ Integer.parseInt(VERSION.SDK));
				// From API 23 scan results depend on location being enabled, so location is
				// checked first; older versions scan at once.
				if (Integer.parseInt(VERSION.SDK) >= 23){
					initGPS();
				}else {
					searchWiFiList();	
				}
			}else {
				findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
			}
		}else {
			if(findViewById(R.id.dropdown_wifilist).getVisibility() == View.VISIBLE){
				findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
			}else {
				Toast.makeText(this, getString(R.string.apwifipwd_xml_uncon_wifi),Toast.LENGTH_SHORT).show();
			}						
		}		
	}
	/**
	 * 判断是否连接wifi
	 */
	public static boolean isWifiConnected(Context activityContext) {
		ConnectivityManager connectivitymanager = (ConnectivityManager) activityContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivitymanager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Looks only at the Wi-Fi network entry, so a phone on mobile data alone counts as not
		// connected.
		return networkInfo.isConnected();
	}	
	/**
	 * 查找可用的wifi
	 */
 public void searchWiFiList() {
		// Runs off the main thread and posts its outcome to handler, which is where the views are
		// touched.
		new Thread(){
				@Override
				public void run() {
					try {
					    List<ScanResult> list;
					    WiFiItem scan;					    
					    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						ArrayList<WiFiItem> found = new ArrayList<WiFiItem>();
						wifiManager.startScan();
						// getScanResults is read right after startScan, so it returns whatever
						// results the system already holds, not necessarily those of this scan.
						list = wifiManager.getScanResults();
						Log.i("url", "list=" + list.size());
						// An empty list is treated like a missing permission and shows the
						// location hint instead of an empty dropdown.
						if (list.size() == 0) {
							handler.sendMessage(handler.obtainMessage(MSG_LOCATION_HINT));
						} else {
							if (list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
									scan = new WiFiItem();
									scan.setSsid(list.get(i).SSID);
									scan.setLevel(list.get(i).level);
									// Entries named exactly "IBELL" and entries with an empty name
									// are skipped; e.g. three results, one of them "IBELL", leave
									// two rows.
									if (scan.getSsid().equals("IBELL") ||scan.getSsid().equals(""))
										continue;
									found.add(scan);
								}
							}
							// wifiList is replaced whole before the message is sent, so the
							// handler reads a finished list.
							wifiList = found;
							handler.sendMessage(handler.obtainMessage(MSG_SEARCH_WIFI_OK));
						}
					} catch (SecurityException e) {
						e.printStackTrace();
						// Thrown when the app may not read scan results; this also leads to the
						// hint.
						handler.sendMessage(handler.obtainMessage(MSG_LOCATION_HINT));
					}
				}

			}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_WIFI_OK:
				findViewById(R.id.dropdown_wifilist).setVisibility(View.VISIBLE);
				// A new adapter is built on each successful scan rather than the old one being
				// updated.
				apAdapter = new ApWifiAdapter(ManagerWifiInputActivity.this, wifiList);
				mListView.setAdapter(apAdapter);
				if (apAdapter != null) {
					apAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_LOCATION_HINT:
				locationPermissionHint();
				break;
			
			}
		}
	};
	/**
	 * 显示开启定位权限的提示
	 */
	private void locationPermissionHint() {
		// show comes before setContentView so the dialog window exists when its content is
		// replaced with the custom layout; taps outside do not close it.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_location_permission_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				int apiVersion = Integer.valueOf(Build.VERSION.SDK);
				try {
					// Below API 23 the general settings screen opens; from 23 the app's own
					// details page opens, where location permission can be granted.
					if(apiVersion < 23){
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						startActivity(intent);
					}else {
						Uri packageURI = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ManagerWifiInputActivity.this, getString(R.string.dialog_location_permission_hint_err),Toast.LENGTH_SHORT).show();
					// If no settings screen can be opened, the user is told and this screen
					// closes.
					finish();
				}
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}
	public void goBack(View view){
		finish();
	}
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	private class ApWifiAdapter extends BaseAdapter {
		private Context context;
		private List<WiFiItem> apList;
		LayoutInflater inflater;
		
		public ApWifiAdapter(Context context, List<WiFiItem> aplist) {
			this.context = context;
			this.apList = aplist;
			if (context != null)
				inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return apList == null ? 0 : apList.size();
		}

		@Override
		public Object getItem(int position) {
			return apList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row view is inflated only when none is passed in, and its
			// child views are cached in a ViewHolder tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();				
				holder.txtWifiName = (TextView) convertView.findViewById(R.id.txt_wifi_name);
				holder.levelImage = (ImageView) convertView.findViewById(R.id.txt_wifi_qiangdu);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			WiFiItem wiFiItem = apList.get(position);
			// Names over 20 characters are cut for display only, e.g. a 25-character name shows
			// its first 20; a click still uses the full name.
			if(wiFiItem.getSsid().length() > 20)	holder.txtWifiName.setText(wiFiItem.getSsid().substring(0,20));
			else holder.txtWifiName.setText(wiFiItem.getSsid());
			
			int level = wiFiItem.getLevel();
			// Level is in dBm. 0 to -50 shows png_wifi4, below that down to -70 shows png_wifi3,
			// down to -80 shows png_wifi2, and down to -100 shows png_wifi1. For example, -65
			// takes the second branch and shows png_wifi3, and anything above 0 or below -100
			// shows png_wifi0.
			if(level <=0 && level >= -50){
				holder.levelImage.setImageResource(R.drawable.png_wifi4);
			}else if(level < -50 && level >=-70){
				holder.levelImage.setImageResource(R.drawable.png_wifi3);
			}else if(level < -70 && level >=-80){
				holder.levelImage.setImageResource(R.drawable.png_wifi2);
			}else if(level < -80 && level >=-100){
				holder.levelImage.setImageResource(R.drawable.png_wifi1);
			}else {
				holder.levelImage.setImageResource(R.drawable.png_wifi0);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured final, so each row's listener fills in its own network
					// name and sets it again on every getView.
					ssidEdit.setText(apList.get(position).getSsid());					
					findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
					ssidEdit.setSelection(apList.get(position).getSsid().length());
					pwdEdit.requestFocus();
				}
			});

			return convertView;
		}

		class ViewHolder {
			public TextView txtWifiName;
			public ImageView levelImage;
		}
	}
	/**
	 * 判断gps定位是否开启
	 * @return true 表示开启
	 */
	public static final boolean isOPen(final Context context) {
    	// Stays false if either provider query throws, so a failure reads as location off.
    	boolean isConnect = false;
    	try {    		
			LocationManager locationManager 
		    = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);   	
			// 通过GPS定位判断
			boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
			boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// One enabled provider is enough; only both off returns false.
			if (gps || network) {
				isConnect = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return isConnect;
    }
	/**
	 * 判断gps定位是否开启,开启GPS定位
	 */
   private void initGPS() {
	   boolean isOpenGPS = isOPen(this);
	   Log.i("url","isOpenGPS= " + isOpenGPS);
	   // With location off, a dialog offers the system location settings. The scan is not started
	   // from here, so a later dropdown tap runs this check again.
	   if(!isOpenGPS){
		    final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_open_gps);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					try {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ManagerWifiInputActivity.this, getString(R.string.dlg_open_gps_err), Toast.LENGTH_SHORT).show();
						// As with the permission hint, a missing settings screen closes this
						// activity after a toast.
						finish();
					}
				}
			});
	   }else {
		   searchWiFiList();
	   }
  }
	/**
	 * Holds one scan entry: the network name and its signal level in dBm as taken from ScanResult.
	 */
	public class WiFiItem{
		
		String ssid;
		int level;
		public String getSsid() {
			return ssid;
		}
		public void setSsid(String ssid) {
			this.ssid = ssid;
		}
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}				
	}
}
