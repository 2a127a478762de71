/*
 * Application singleton. onCreate stores the instance for static access and starts the Universal
 * Image Loader with default settings. It keeps two activity lists: playExit finishes each
 * registered play activity and empties that list, while activityList is only ever added to.
 */
package com.ralrilor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	private static MyApplication instance;
	/**
	 * Only added to; nothing shown reads it.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();
	// 播放相关的界面，连接断开时一起关闭
	private List<Activity> playActivityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, so getInstance is set by the time screens
		// call it.
		instance = this;
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(getApplicationContext()));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Uses instance, so it needs onCreate to have run.
		return instance.getApplicationContext();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * The same activity can be added twice; playExit would then finish it twice.
	 */
	public void addPlayActivity(Activity activity) {
		playActivityList.add(activity);
	}

	/** 关闭所有播放相关的界面 */
	public void playExit() {
		for (Activity activity : playActivityList) {
			activity.finish();
		}
		// Emptied after finishing, so the finished screens are not finished again on the next call
		// and their references are released.
		playActivityList.clear();
	}
}
