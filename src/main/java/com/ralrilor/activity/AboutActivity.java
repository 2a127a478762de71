/*
 * Shows the about screen with the installed version name and runs update checks through the
 * IFlytek auto-update library. One check runs silently when the screen opens, and another runs
 * each time the user taps the update row. The shared autoCheck flag tells updateListener which
 * kind of check is running. The listener passes its outcome to mHandler as a message code, and the
 * handler dismisses any loading dialog and then shows a toast or the red update marker.
 */
package com.ralrilor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;

public class AboutActivity extends SlideBackActivity {
	
	private ImageView red_point;
	private static final int NETWORK_ERR = 1;
	private static final int HAS_UPDATE = 2;
	private static final int LASTEST_VERSION = 3;
	
	private LoadingDialog loadingDialog;
	
	private IFlytekUpdate updManager;
	/**
	 * Only onCreate sets this to true and OnClick sets it to false, so once the user has tapped
	 * the update row, every later result in this activity is handled as a manual one.
	 */
	boolean autoCheck;
	
	IFlytekUpdateListener updateListener = new IFlytekUpdateListener() {

        @Override
        public void onResult(int errorcode, UpdateInfo result) {
            // A non-zero error code or a null result counts as a network error in both modes.
            // Otherwise a silent check only marks a pending update, while a manual check either
            // reports the latest version or shows the update dialog.
            if(errorcode == 0 && result != null) {
                if(!autoCheck){
                    if (result.getUpdateType() == UpdateType.NoNeed) {
                        mHandler.sendMessage(mHandler.obtainMessage(LASTEST_VERSION));
                    }else {
                       // This message has what 0, which matches no case, so in the handler it only
                       // dismisses the loading dialog.
                       Message msg = Message.obtain();
                       mHandler.sendMessage(msg);
                     //手动检查才会执行以下操作
                       updManager.showUpdateInfo(AboutActivity.this, result);
					}
                }else {
                	if (result.getUpdateType() != UpdateType.NoNeed) {
                		mHandler.sendMessage(mHandler.obtainMessage(HAS_UPDATE));
					}
				}
            }else {
                    mHandler.sendMessage(mHandler.obtainMessage(NETWORK_ERR));
            }
            
        }
    };
	
	private Handler mHandler = new Handler() {
		
		// Every message dismisses the loading dialog first; the field stays null until a manual
		// check has run.
		public void handleMessage(Message msg) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			switch (msg.what) {
			case NETWORK_ERR:
				Toast.makeText(AboutActivity.this, getString(R.string.network_connectERR), Toast.LENGTH_SHORT).show();
				break;
			case HAS_UPDATE:
				red_point.setVisibility(View.VISIBLE);
				break;
			case LASTEST_VERSION:
				Toast.makeText(AboutActivity.this, getString(R.string.lastest_version), Toast.LENGTH_SHORT).show();
				break;
			}
			
		};
		
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		
		red_point = (ImageView) this.findViewById(R.id.red_point);
		
		TextView version = (TextView) findViewById(R.id.version);
		String v = getString(R.string.app_version_latest)+getVersionName();
		version.setText(v);
		
		autoCheck = true;
		updManager = IFlytekUpdate.getInstance(getApplicationContext());
		updManager.setDebugMode(true);
	    updManager.setParameter("update_wifi", "false"); 
	    // 设置通知栏提示
	    updManager.setParameter("update_icon", "true");
	    // 设置对话框样式
	    updManager.setParameter("update_style", "dialog");
	    
	    // This first check runs with autoCheck true, so its result can only show the red point or
	    // report a network error.
	    updManager.autoUpdate(this, updateListener);
	}
	
	
	/**
     * 返回键监听
     * @param view
     */
    public void goBack(View view){
        finish();
    }

	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.about_activity_v_update:
			autoCheck = false;
			// Hides the marker left by the silent check, since this check reports its own result.
			if (red_point.getVisibility() == View.VISIBLE) {
				red_point.setVisibility(View.GONE);
			}
			showLoading(getString(R.string.getting_version_info));
			updManager.autoUpdate(this, updateListener);
			break;
			
		case R.id.about_activity_v_help:
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, HelpActivity.class);
			startActivity(intent);
			break;
			
		case R.id.about_activity_v_set_peimission:
			Intent setIntent = new Intent();
			setIntent.setClass(AboutActivity.this, PermissionSetActivity.class);
			startActivity(setIntent);
			break;
			
		default:
			break;
		}
	}

	private void showLoading(String reason) {
		loadingDialog = new LoadingDialog(this, reason);
		loadingDialog.show();
		// Any key press dismisses the dialog and returns false, so the key event still goes on to
		// the activity.
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDialog.dismiss();
				return false;
			}
		});
	}
	
	/**
	 * Reads versionName from this package's PackageInfo. If the lookup fails, it prints the stack
	 * trace and returns an empty string, so the label shows only its prefix.
	 */
	public String getVersionName() {
		PackageManager mPackageManager = getPackageManager();
		String versionName = "";
		try {  
		    PackageInfo mPackageInfo = mPackageManager.getPackageInfo(getPackageName(), 0);  
		    versionName = mPackageInfo.versionName;
		    
		} catch (PackageManager.NameNotFoundException e) {  
		    e.printStackTrace();  
		}
	    
		return versionName;
	}
}
