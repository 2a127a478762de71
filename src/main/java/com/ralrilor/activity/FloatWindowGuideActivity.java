/*
 * Shows a pager of help pictures for one brand chosen by the int extra "id". Each of the values 1
 * to 4 sets a label and a list of drawable ids, and the list's length depends on whether the
 * locale's country is CN. The anonymous PagerAdapter turns each drawable into an ImageView loaded
 * by Glide. Any other id leaves the list empty and the pager blank.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrilor.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class FloatWindowGuideActivity extends Activity{
	private int id;
	private LinearLayout titleback;
	private HackyViewPager viewPager;
	/**
	 * Filled once in onCreate before the adapter is set, and getCount reads its size.
	 */
	private List<Integer> dataList = new ArrayList<Integer>();
	private TextView phoneText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_window_guide);
		titleback = (LinearLayout) findViewById(R.id.v_back);
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		phoneText = (TextView) findViewById(R.id.phonebrand);
		titleback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		id = getIntent().getIntExtra("id", 0);
		switch (id) {
		case 1:
			phoneText.setText(R.string.floatwindow_huawei);
			dataList.add(R.drawable.huawei_guide1);
			dataList.add(R.drawable.huawei_guide2);
			// Case 1 gets 2 pages when the country is CN and 5 otherwise. Cases 3 and 4 likewise
			// add pages only outside CN. Case 2 adds its extra pages only in CN, giving 4 there
			// and 2 elsewhere.
			if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
				dataList.add(R.drawable.huawei_guide3);
				dataList.add(R.drawable.huawei_guide4);
				dataList.add(R.drawable.huawei_guide5);
			}
			break;

		case 2:
			phoneText.setText(R.string.floatwindow_xiaomi);
			dataList.add(R.drawable.xiaomi_guide1);
			dataList.add(R.drawable.xiaomi_guide2);
			if(getResources().getConfiguration().locale.getCountry().equals("CN")){
				dataList.add(R.drawable.xiaomi_guide3);
				dataList.add(R.drawable.xiaomi_guide4);
			}
			break;
		case 3:
			phoneText.setText(R.string.floatwindow_meizu);
			dataList.add(R.drawable.meizu_guide1);
			dataList.add(R.drawable.meizu_guide2);
			dataList.add(R.drawable.meizu_guide3);
			if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
				dataList.add(R.drawable.meizu_guide4);
			}
			break;
		case 4:
			phoneText.setText(R.string.floatwindow_other);
			dataList.add(R.drawable.other_guide1);
			dataList.add(R.drawable.other_guide2);
			if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
				dataList.add(R.drawable.other_guide3);
			}
			break;
		default:break;
		}

		viewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
			
				container.removeView((View) object);
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final ImageView image = new ImageView(FloatWindowGuideActivity.this);
				// Both caches are skipped, so a drawable is decoded again each time its page is
				// rebuilt.
				Glide.with(FloatWindowGuideActivity.this).load(dataList.get(position))
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(image);
				container.addView(image);
				return image;
			}
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page's key object is its ImageView itself.
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				return dataList.size();
			}
		});
	}

}
