/*
 * Shows a swipeable series of guide images chosen by the integer id extra, with a matching title
 * in the phonebrand text view. onCreate fills dataList once from the id before the pager adapter
 * is set. The adapter then builds one ImageView per page from that list and loads the image
 * through Glide. The back bar only closes the screen.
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

public class NotifyGuideActivity extends Activity{

    private LinearLayout titleback;
    private HackyViewPager viewPager;
    private List<Integer> dataList = new ArrayList<Integer>();
    private int id;
    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_guide);

        titleback = (LinearLayout) findViewById(R.id.v_back);
        viewPager = (HackyViewPager) findViewById(R.id.viewpager);
        phoneText = (TextView) findViewById(R.id.phonebrand);

        titleback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Defaults to 0 when absent. 0 or any value outside 1 to 4 leaves dataList empty and the
        // title unchanged, so the pager shows no pages.
        id = getIntent().getIntExtra("id",0);

        switch (id){
            case 1:
                phoneText.setText(R.string.floatwindow_huawei);
                dataList.add(R.drawable.huawei_notify1);
                dataList.add(R.drawable.huawei_notify2);
                dataList.add(R.drawable.huawei_notify3);
                // id 1 gets a fourth image only when the locale country is not CN, so those
                // locales see four pages and CN sees three.
                if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
                    dataList.add(R.drawable.huawei_notify4);
                }
                break;
            case 2:
                phoneText.setText(R.string.floatwindow_xiaomi);
                dataList.add(R.drawable.xiaomi_notify1);
                dataList.add(R.drawable.xiaomi_notify2);
                break;
            case 3:
                phoneText.setText(R.string.floatwindow_meizu);
                dataList.add(R.drawable.meizu_notify1);
                dataList.add(R.drawable.meizu_notify2);
                dataList.add(R.drawable.meizu_notify3);
                dataList.add(R.drawable.meizu_notify4);
                break;
            case 4:
                phoneText.setText(R.string.floatwindow_other);
                dataList.add(R.drawable.other_notify1);
                dataList.add(R.drawable.other_notify2);
                dataList.add(R.drawable.other_notify3);
                dataList.add(R.drawable.other_notify4);
                break;
        }

        // The list is complete before the adapter is set, so getCount stays fixed and
        // notifyDataSetChanged is not called.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(NotifyGuideActivity.this);

                // Both memory and disk caching are off, so each page decodes its image again every
                // time it is created.
                Glide.with(NotifyGuideActivity.this)
                        .load(dataList.get(position))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(image);

                // The page must be added to the container and returned as its key, which
                // isViewFromObject then matches by identity.
                container.addView(image);

                return image;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes a page the pager no longer keeps, letting its image view be released.
                container.removeView((View) object);
            }
        });
    }
}
