/*
 * Shows an alert that an administrator approved or rejected a device share request, and on
 * confirmation logs in again in the background. onCreate reads the request details from the
 * intent, builds the message, then rings, vibrates, wakes the screen and disables the keyguard;
 * onDestroy undoes each of these, so the two must stay paired. The confirm view calls login, which
 * reads stored credentials, sends a login XML through JNI.getString on a worker thread and hands
 * the reply to parseXml0. On success parseXml0 stores USER_ID and refills Config.deviceList. The
 * worker reports back only through handler messages, and the handler finishes the activity on
 * success or error.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AltDlgRequestShareActivityREQ extends Activity{
	
	private TextView sure;
	private TextView mtextview;
	private LoadingDialog loadingDlg2;
	
	/**
	 * Filled from the intent extras in onCreate. Being static, they are shared by every instance
	 * of this class, so the last alert created overwrites them.
	 */
	private static String Account = null;
	private static String mshareDevId = null;
	private static String Result = null;
	
	
	
	private MediaPlayer mMediaPlayer = null;
	private Vibrator vibrator;
	private PowerManager.WakeLock m_wakeObj;
	private KeyguardManager.KeyguardLock kl;
	private int ringerMode;
	
	/**
	 * Codes that the login thread posts to handler, so dialog and toast work runs on the thread
	 * that created the handler.
	 */
	private static final int MSG_LOGIN_SUCCESS = 10;
	private static final int MSG_LOGIN_FAIL = 11;
	private static final int MSG_LOGIN_ERR = 14;
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// MSG_LOGIN_FAIL changes nothing, so the alert stays open and the user can press
			// confirm again.
			switch(msg.what){
			case MSG_LOGIN_SUCCESS:
				if(loadingDlg2 !=null)
					loadingDlg2.dismiss();
				finish();
				break;
			case MSG_LOGIN_FAIL:
				break;
			case MSG_LOGIN_ERR:
				if(loadingDlg2 !=null)
					loadingDlg2.dismiss();
				Toast.makeText(AltDlgRequestShareActivityREQ.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alt_dlg_request_share_req);
		
		
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		Intent intent = getIntent();
		// The intent must carry Account, mshareDevId and Result extras; a missing Result makes the
		// equals call below throw.
		Bundle bundle = intent.getExtras();
		Account = bundle.getString("Account");
		mshareDevId = bundle.getString("mshareDevId");
		Result = bundle.getString("Result");
		
		// For Result "0" the text reads administrator + account + pass + device id + request, and
		// for "1" the reject string is used instead; any other value leaves the text empty.
		String text = "";
		if(Result.equals("0"))
		{	
			text = getString(R.string.administrator) + Account + getString(R.string.pass)+
				   mshareDevId + getString(R.string.request);
		}
		
		else if(Result.equals("1"))
		{
			text = getString(R.string.administrator) + Account + getString(R.string.reject)+
				   mshareDevId  + getString(R.string.request);
		}
				
		mtextview.setText(text);
		
		android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Switches the device ringer to normal so the notification sound below can be heard. The
		// user's mode is put back in onDestroy.
		ringerMode = am.getRingerMode();
		am.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
		PlaySound(this);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates once for 2000 ms; onDestroy cancels it if the alert closes sooner.
		vibrator.vibrate(2000);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Turns the screen fully on when acquired and keeps it on briefly after release in
		// onDestroy.
		m_wakeObj = pm.newWakeLock((
				PowerManager.FULL_WAKE_LOCK
				| android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE
				),"");
		
		m_wakeObj.acquire();
		
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		
		kl = km.newKeyguardLock("");
		
		// Lets the alert appear over the lock screen until onDestroy.
		kl.disableKeyguard();
		
	}
	
	/**
	 * Returns without doing anything if either the stored account or password is missing, so no
	 * thread is started and no message is posted.
	 */
	private void login()
	{
				
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		final String mAcountStr = sp.getString("KEY_USER_ID",
					null);
		if(mAcountStr==null)
			return;
		final String mPswStr = sp.getString("KEY_USER_PSW",
					null);
		if(mPswStr==null)
			return;
		// The JNI request and the XML parsing run off the main thread; the UI learns the outcome
		// only through the handler messages sent below.
		new Thread(){
			@Override
			public void run() {
				//收集信息
				
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String tms_ip = sp.getString("TMS_IP", null);
				
				//组织登陆信息
				String xmlstr = getStrOfLogin(mAcountStr,mPswStr);
				// Command code passed to JNI.getString together with the request XML and its
				// length in chars.
				char cmd = 0x80;
				String result = JNI.getString(tms_ip,cmd,xmlstr,xmlstr.length());
				
				// Logs only whether a reply arrived, not its contents, since the reply can hold
				// account data.
				Log.i("url", "login_result="+(result != null));
				if(result==null)
				    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				else{
					int ret = AltDlgRequestShareActivityREQ.this.parseXml0(result);
					// Only a parse result of 0 counts as success; a null reply and any parse
					// failure are both posted as MSG_LOGIN_FAIL.
					if(ret == 0){
					    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_SUCCESS));
					}else{
					    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					}
				}
				
			}
		}.start();
	}
	
	/**
	 * Account and password are XML-escaped.
	 */
	public static String getStrOfLogin(String account,String pwd){
	    // The account and password are XML-escaped but Config.apptype is inserted as is. For
	    // example, account "a&b" becomes <account>a&amp;b</account>.
	    String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password><appType>%s</appType></REQ>";
	    return String.format(format, TextUtils.htmlEncode(account),TextUtils.htmlEncode(pwd),Config.apptype);
	}
	/**
	 * Returns 0 only when the reply has exactly one result element whose text parses to 0 and
	 * exactly one userId element. Any other shape gives -1, and so does any exception, which the
	 * outer catch turns into -1.
	 */
	private int parseXml0(String xmlStr){
	    DocumentBuilderFactory factory =
	    DocumentBuilderFactory.newInstance();
	    int ret = -1;
	try {
	    factory.setIgnoringElementContentWhitespace(true);
	    try {
	        // 禁止DOCTYPE以防外部实体，解析器不支持时忽略
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException ignored) {
	    }
	    InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document document = builder.parse(is);

	    Element root = document.getDocumentElement();
		NodeList nodelist = root.getElementsByTagName("result");
		int size = nodelist.getLength();
		// getElementsByTagName searches all descendants, so a reply with two result elements
		// anywhere returns -1 before anything is stored.
		if(size!=1)
			return -1;
		Element resElement = (Element) nodelist.item(0);
		Node rest = resElement.getFirstChild();
		// An empty result element has no first child, and non-numeric text makes parseInt throw;
		// both end in the catch and return -1.
		int res = Integer.parseInt(rest.getNodeValue());
		if(res!=0)
			return -1;
		
		nodelist = root.getElementsByTagName("userId");
		size = nodelist.getLength();
		if(size!=1)
			return -1;
		// The old device list is cleared only after the result and userId checks pass, so a
		// rejected reply leaves Config.deviceList as it was.
		Config.deviceList.clear();
		resElement = (Element) nodelist.item(0);
		rest = resElement.getFirstChild();
		String userid = rest.getNodeValue();
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		SharedPreferences.Editor e = sp.edit();
		e.putString("USER_ID", userid);
		// USER_ID is committed before the devices are read, so it stays stored even if the device
		// loop later fails and -1 is returned.
		e.commit();
		// ret is set before the devices are read. An exception in the loop below sets it back to
		// -1, so a device list cut short is not reported as a login.
		ret = 0;
		
		nodelist = root.getElementsByTagName("dev");
		size = nodelist.getLength();
		// Each dev element becomes one Device appended to Config.deviceList. Child tags are
		// matched case-insensitively, unknown tags and whitespace text nodes are skipped, and a
		// missing tag leaves that Device field at its default.
		for(int m = 0;m<size;m++){
			Device device = new Device();
			Node note0 = nodelist.item(m);
			NodeList list = note0.getChildNodes();
			int n = list.getLength();
			int i;
			for(i=0;i<n;i++){
				Node note = list.item(i);
				if("devId".equalsIgnoreCase(note.getNodeName())){
					// An empty child element such as <devId/> has no first child, so this throws
					// and the whole reply is treated as failed, with the list only partly filled.
					device.setID(note.getFirstChild().getNodeValue());
				}else if("devName".equalsIgnoreCase(note.getNodeName())){
					device.setNAME(note.getFirstChild().getNodeValue());
				}else if("devKey".equalsIgnoreCase(note.getNodeName())){
					device.setDevKey(note.getFirstChild().getNodeValue());
				}else if("devDID".equalsIgnoreCase(note.getNodeName())){
					device.setDID(note.getFirstChild().getNodeValue());
				}else if("own".equalsIgnoreCase(note.getNodeName())){
					device.setOWN(note.getFirstChild().getNodeValue());
				}else if("devType".equalsIgnoreCase(note.getNodeName())){
					device.setTYPE(note.getFirstChild().getNodeValue());	
				}else if("bind".equalsIgnoreCase(note.getNodeName())){
					device.setBIND(note.getFirstChild().getNodeValue());
				}else if("gateway".equalsIgnoreCase(note.getNodeName())){
					device.setGATE(note.getFirstChild().getNodeValue());
				}else if("devStatus".equalsIgnoreCase(note.getNodeName())){
					device.setSTATUS(note.getFirstChild().getNodeValue());
				}
			}
			Config.deviceList.add(device);
		}
		
	} catch (Exception e) {
	    e.printStackTrace();
	    ret = -1;
	}
	    
	    return ret;	
	}
	
	@Override
    public void onDestroy() {   	
    	// Releases in turn each resource onCreate took and restores the ringer mode saved there.
    	m_wakeObj.release();
    	kl.reenableKeyguard();
    	((android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
    	if(mMediaPlayer!=null){
    		mMediaPlayer.stop();
    		mMediaPlayer.release();
    	}
    	if(vibrator != null){
        	vibrator.cancel();
        }
    	
        super.onDestroy();
    }
	/**
	 * Plays the default notification sound once. Errors are printed and swallowed, so the alert
	 * still shows without sound; the player is released in onDestroy.
	 */
	public void PlaySound(Context context)
	{ 
		Uri mediaSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if(null == mMediaPlayer)
			mMediaPlayer = new MediaPlayer();
		try { 
	
			mMediaPlayer.setDataSource(context, mediaSoundUri);	
			mMediaPlayer.setLooping(false);
			
			mMediaPlayer.prepare(); 
	
			mMediaPlayer.start(); 
			
		} catch (IllegalArgumentException e) { 
			e.printStackTrace(); 
		} catch (SecurityException e) { 
			e.printStackTrace(); 
		} catch (IllegalStateException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
	}
	/**
	 * Stores the dialog in loadingDlg2, which handler dismisses. Any key pressed while it shows
	 * dismisses it and consumes the key.
	 */
	private void showLoading2(String msg){
		loadingDlg2 = new LoadingDialog(this,msg);
		loadingDlg2.show();
		loadingDlg2.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg2.dismiss();
				return true;
			}
		});
	}

}
