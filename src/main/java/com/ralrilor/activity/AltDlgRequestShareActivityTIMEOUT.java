/*
 * Shows an alert that a share request sent to a device timed out; the confirm view just finishes
 * the activity. Like the approval alert, onCreate rings, vibrates, wakes the screen and disables
 * the keyguard, and onDestroy undoes each of these, so they must stay paired.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.allavel.ralrilor.R;

import java.io.IOException;

public class AltDlgRequestShareActivityTIMEOUT extends Activity{
	
	private TextView sure;
	private TextView mtextview;

	
	/**
	 * Static copies of the intent extras, shared by every instance of this class and overwritten
	 * by the last alert created.
	 */
	private static String account = null;
	private static String timeoutDevId = null;

	
	private MediaPlayer mMediaPlayer = null;
	private Vibrator vibrator;
	private PowerManager.WakeLock m_wakeObj;
	private KeyguardManager.KeyguardLock kl;
	private int ringerMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alt_dlg_request_share_timeout);
		
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent();
		// The intent must carry extras; getExtras gives null otherwise and the next line throws.
		Bundle bundle = intent.getExtras();
		account = bundle.getString("account");
		timeoutDevId = bundle.getString("timeoutDevId");
		
		// Builds the message as to_device + device id + request_timeout; a missing timeoutDevId
		// extra appears as "null".
		String text = getString(R.string.to_device) + timeoutDevId + getString(R.string.request_timeout);
				
		mtextview.setText(text);
		
		android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saves the user's ringer mode so onDestroy can put it back after it is forced to normal
		// for the sound.
		ringerMode = am.getRingerMode();
		am.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
		PlaySound(this);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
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
	@Override
    public void onDestroy() {   	
    	// Releases the wake lock, re-enables the keyguard, restores the ringer mode and stops the
    	// sound and vibration started in onCreate.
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
	 * Plays the default notification sound once; errors are printed and swallowed so the alert
	 * still appears without sound.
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

}
