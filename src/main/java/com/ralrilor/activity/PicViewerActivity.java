/*
 * Full-screen pager over storage keys passed in the intent. Each page is a new ImageView that
 * Glide fills from source(key), and the pager removes pages as the user swipes away. The static
 * source helper is shared with CloudPicAdapter, so grid cells and pages resolve a key the same
 * way.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;
import com.ralrilor.util.Constants;
import com.ralrilor.widget.HackyViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the cloud pictures named by the S3 keys in "urls", starting at "position". Each
 * page shows the local copy PATH_APP/key if there is one, else the public S3 address.
 */
public class PicViewerActivity extends Activity {

	private ArrayList<String> urls;
	private HackyViewPager viewPager;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pic_viewer);

		// The caller must send "urls"; getCount reads its size.
		urls = (ArrayList<String>) getIntent().getSerializableExtra("urls");
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PicPagerAdapter());
		// This is set after the adapter so the pager knows the page count; ViewPager clamps an
		// index outside the range.
		viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	class PicPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// test.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Nothing is reused; every page gets its own view, sized below to fill the pager.
			ImageView imageView = new ImageView(PicViewerActivity.this);
			Glide.with(PicViewerActivity.this).load(source(urls.get(position))).into(imageView);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes exactly the view that instantiateItem added for this page.
			container.removeView((View) object);
		}
	}

	/** 本地副本 PATH_APP/<key>，没有时用S3上的公开地址 */
	static Object source(String key) {
		File file = new File(LoginActivity.PATH_APP + "/" + key);
		return file.exists() ? file : "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + key;
	}
}
