/*
 * Fetches a listing of cloud images under a prefix and shows them in a grid. onCreate reads the
 * device ID, prefix and time from the intent, then getPicList shows a loading dialog and runs
 * JNI.listFile on a background thread. parseJson fills list with CloudImageItem entries from the
 * returned JSON. A message to handler then brings the result back to the main thread, where
 * CloudPicAdapter is attached to the grid. A null listing only closes the loading dialog.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.JNI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPicActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes sent from the listing thread to handler.
	 */
	private static final int MSG_LIST_SUCCESS = 1;// 列表成功
	private static final int MSG_LIST_FAIL = 2;// 列表失败
	private String devid = null; // 设备ID
	private String prefix = null;
	/**
	 * Shown as the screen title.
	 */
	private String time = null;
	private View vBack; // 返回
	private List<CloudImageItem> list; // 图片
	private LoadingDialog loadingDlg;
	private GridView gridView;
	private TextView bucketName;
	public static final String EXTRA_IMAGE_LIST = "cloudimagelist";
	private CloudPicAdapter adapter;// 自定义的适配器

	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * may touch views; the listing thread only posts messages to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_SUCCESS:
				loadingDlg.dismiss();
				// The adapter is built only after the listing arrives, from the list filled by
				// parseJson.
				adapter = new CloudPicAdapter(CloudPicActivity.this, list);
				gridView.setAdapter(adapter);
				break;
			case MSG_LIST_FAIL:
				loadingDlg.dismiss();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_pic);

		vBack = findViewById(R.id.v_back);
		vBack.setOnClickListener(this);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must exist. devid is copied into every parsed item, and prefix selects what
		// listFile returns.
		devid = bundle.getString("devid");
		prefix = bundle.getString("prefix");
		time = bundle.getString("time");

		gridView = (GridView) findViewById(R.id.gridview);
		bucketName = (TextView) findViewById(R.id.bucketName);
		bucketName.setText(time);
		gridView.setSelector(new ColorDrawable(0));

		getPicList();

	}

	/**
	 * 获取图片列表
	 */
	void getPicList() {
		showLoading("");
		new Thread() {

			@Override
			public void run() {
				// Runs the native listing off the main thread; a null result counts as failure.
				String JsonListData = JNI.listFile(prefix);
				if (JsonListData != null) {
					// A fresh list is assigned before parsing, so items from any earlier call are
					// not reused.
					list = new ArrayList<CloudImageItem>();
					parseJson(JsonListData);
					handler.sendMessage(handler
							.obtainMessage(MSG_LIST_SUCCESS));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_LIST_FAIL));
				}
			}
		}.start();
	}

	/**
	 * 解析列表Json
	 * 
	 * @param strResult
	 */
	private void parseJson(String strResult) {
		// Expects an object with an "items" array whose entries each carry key, hash, mimeType and
		// putTime. The catch sits outside the loop, so items parsed before a failure stay in list,
		// and success is still reported.
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("items");
			System.out.println("jsonArray.length():" + jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemObject = (JSONObject) jsonArray.get(i);
				String key = itemObject.getString("key");
				// 这些字段缺失时抛出异常，结束解析
				itemObject.getString("hash");
				itemObject.getString("mimeType");
				itemObject.getLong("putTime");
				if (key != null) {
					CloudImageItem item = new CloudImageItem();
					item.key = key;
					item.devid = devid;
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showLoading(String loadingText) {
		loadingDlg = new LoadingDialog(this, loadingText);
		loadingDlg.show();

		// Any key, including back, closes the loading dialog and is consumed; the listing thread
		// keeps running.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_back:
			finish();
			
			break;
		}
	}

}
