/*
 * Shows a swipeable gallery of local image files for one item named by the "path" extra. initData
 * splits that extra into a folder prefix under LoginActivity.PATH_APP and a six-character id, asks
 * ImageHelper for the matching files, and sorts them. MyPagerAdapter then builds one ImageView per
 * file with Glide and shows the id in the header.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;
import com.ralrilor.util.ImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DetailActivity extends Activity {

	private MyPagerAdapter adapter;
	private TextView headText;
	private String id;
	private ViewPager viewPager;
	private ArrayList<String>path;
	private Intent intent ;
	private String data ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		initView();
		initData();
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.vp_detail);
		headText = (TextView) findViewById(R.id.bucketName);
	}

	public void goBack(View v) {
		finish();
	}

	private void initData() {
			intent  = getIntent();
		    data = intent.getStringExtra("path");
			// The extra must hold at least seven characters. The last six become id and the one
			// before them is dropped, so "abc_123456" gives prefix PATH_APP + "/abc" and id
			// "123456". Shorter text throws StringIndexOutOfBoundsException, and a missing extra
			// throws NullPointerException.
			String prefix = LoginActivity.PATH_APP + "/" + data.substring(0, data.length() - 7);
			id = data.substring(data.length() - 6);
			ImageHelper helper =  new ImageHelper();
			path = helper.getDetailImageItems(prefix, id);
		adapter = new MyPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		// Sorts in place by plain String order. The adapter reads this same list by index, so any
		// page it builds after this follows the sorted order.
		Collections.sort(path, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				String key1 = (String) o1;
				String key2 = (String) o2;
				return key1.compareTo(key2);
			}
		});
	}

	class MyPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}

		@Override
		public int getCount() {
			return path.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(DetailActivity.this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(layoutParams);
			Glide
					.with(DetailActivity.this)
					.load(new File(path.get(position)))
					.into(imageView);
			// Every page sets the header to id again, and id is the same for all pages.
			headText.setText(id);
			container.addView(imageView);
			return imageView;
		}
		/**
		 * POSITION_NONE makes the ViewPager drop and rebuild every page whenever
		 * notifyDataSetChanged is called.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
