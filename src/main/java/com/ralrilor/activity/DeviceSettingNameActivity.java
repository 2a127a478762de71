/*
 * Renames the device at index "position" of Config.deviceList. The entered name is trimmed,
 * URL-encoded as GB2312 and length-checked. A worker thread then wraps it in an XML request, sends
 * it with command 0x87 through JNI.getString to the host saved under TMS_IP, and reads an integer
 * result from the XML reply. The outcome reaches handler as MSG_ERR_LON, MSG_ERR or MSG_OK, which
 * closes the loading dialog and shows a toast. Only on success does it also store the new name
 * locally and close the screen.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.baidu.android.common.logging.Log;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceSettingNameActivity extends SlideBackActivity implements OnClickListener{

	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	
	private EditText mEdtName;
	private Button mBtnSure;
	private String strNewName;
	private LoadingDialog loadingDlg;
	private String devid;
	private View vBack;
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting_name);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing extras bundle throws NullPointerException here.
		position = bundle.getInt("position");
		devid = Config.deviceList.get(position).getID();
		
		init_ui();
	}

	private void init_ui() {
		vBack = findViewById(R.id.alteripcname_v_back);
		mEdtName = (EditText) findViewById(R.id.alteripcname_edit);
		mBtnSure = (Button) findViewById(R.id.alteripcname_btn_sure);
		String stroldName = Config.deviceList.get(position).getNAME();
		mEdtName.setText(stroldName);
		mEdtName.setSelection(stroldName.length());
		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.alteripcname_v_back:
			finish();	
			break;
		case R.id.alteripcname_btn_sure:
			strNewName = mEdtName.getText().toString();
			if(strNewName == null){
				showMsg(getString(R.string.input_new_device_name));
				return ;
			}
			try {
				// Length limits apply to the encoded form. Each space becomes "+" and each
				// non-ASCII byte becomes %XX, so a two-byte GB2312 character counts as six
				// characters and "ab cd" becomes "ab+cd", length 5. If encoding fails, the trimmed
				// raw text is not used; the untrimmed text is kept.
				strNewName = URLEncoder.encode(strNewName.trim(), "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.out.println(strNewName);
			// The accepted encoded length is 4 to 31 characters inclusive.
			if(strNewName.length() > 31 ){
				showMsg(getString(R.string.device_length));
				return ;
			}
			if(strNewName.length() < 4 ){
				showMsg(getString(R.string.device_length_short));
				return ;
			}
			Log.i("url", "转码后的= "+strNewName);  
			Log.i("url", "转码后的long= "+strNewName.length());  
			showLoading("");
			new Thread(){
				public void run() {
					
					String xmlStr = getStrOfReName(devid,strNewName);
					char cmd = 0x87;				
					SharedPreferences setting = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
					String tms_ip = setting.getString("TMS_IP", null);
					// Runs on this worker thread rather than the main thread. A null result is
					// reported as a network error.
					String result = JNI.getString(tms_ip,cmd,xmlStr,xmlStr.length());
					if(result == null){
						handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
					}else{
						int ret = parseXml(result);
						if(ret == 0){
							handler.sendMessage(handler.obtainMessage(MSG_OK));
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
					}
				}
			}.start();
			break;
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERR_LON:
				if(loadingDlg != null) loadingDlg.dismiss();
				showMsg(getString(R.string.network_connect_err));
				break;
			case MSG_ERR :
				if(loadingDlg != null) loadingDlg.dismiss();
				showMsg(getString(R.string.modify_device_nameERR));
				break;
			case MSG_OK :
				if(loadingDlg != null) loadingDlg.dismiss();
				// Stores the trimmed text as typed, not the encoded form sent to the host.
				Config.deviceList.get(position).setNAME(mEdtName.getText().toString().trim());
				showMsg(getString(R.string.modify_device_nameOK));
				finish();
				break;
			}
		}
	};
	/**
	 * Returns the integer in the only <result> element below the root, so
	 * "<RSP><result>0</result></RSP>" gives 0, which the caller treats as success. A count other
	 * than one, or any parse or number error, gives 1.
	 */
	private int parseXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = 1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder= factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if(size != 1){
				return 1;
			}			
			Element result = (Element) nodelist.item(0);
			res = Integer.parseInt(result.getFirstChild().getNodeValue()); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Values go into the template as given, with no XML escaping, so the name arrives in its
	 * URL-encoded form.
	 */
	public static String getStrOfReName(String devId,String devName){

		final String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devName>%s</devName><appType>%s</appType></REQ>";

		return String.format(format, devId,devName,Config.apptype);

	}

	private void showLoading(String msg){
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key event on the dialog, Back included, dismisses it. Returning false leaves the
		// event to normal handling, while the worker thread keeps running and its message still
		// arrives.
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return false;
			}
		});
	}
	
	private void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
