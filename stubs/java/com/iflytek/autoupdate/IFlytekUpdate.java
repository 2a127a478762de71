/*
 * Stand-in for the iFlytek update service (com.iflytek.autoupdate.IFlytekUpdate), which no
 * registry serves. There is no update server here, so every check finds no newer version and
 * answers onResult(0, an info of type NoNeed).
 */
package com.iflytek.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IFlytekUpdate {
	private static IFlytekUpdate instance;

	public static IFlytekUpdate getInstance(Context context) {
		if (instance == null) {
			instance = new IFlytekUpdate();
		}
		return instance;
	}

	/** 没有更新服务器，调试模式和参数都不起作用 */
	public void setDebugMode(boolean debugMode) {
	}

	public void setParameter(String key, String value) {
	}

	/** 检查新版本：没有更新服务器，总是已是最新版本 */
	public void autoUpdate(Activity activity, IFlytekUpdateListener listener) {
		listener.onResult(0, new UpdateInfo(UpdateType.NoNeed));
	}

	/** 在主线程弹出更新提示 */
	public void showUpdateInfo(final Context context, UpdateInfo info) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage("A new version is available.")
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
