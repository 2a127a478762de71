/*
 * Hosts the three home tabs as fragments stacked in one container. Tabs are switched by hide and
 * show rather than replace, so each fragment and its views last as long as the activity.
 * fragMessage is public so other code can reach the message fragment. Tab text colour marks the
 * selected tab.
 */
package com.ralrilor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.fragment.FragmentDevice;
import com.ralrilor.fragment.FragmentMessage;
import com.ralrilor.fragment.FragmentSettings;

/** 首页：设备、消息、设置三个标签 */
public class HomeActivity extends FragmentActivity {
	public FragmentMessage fragMessage;
	private Fragment[] fragments;
	private TextView[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 三个标签页每次都重新创建，不恢复旧的Fragment
		super.onCreate(null);
		setContentView(R.layout.activity_home);

		// Tab order must match the fragments array: tabs[i] shows fragments[i].
		tabs = new TextView[] { (TextView) findViewById(R.id.home_tab_device),
				(TextView) findViewById(R.id.home_tab_message),
				(TextView) findViewById(R.id.home_tab_settings) };

		// 一开始就全部加入（设置页删除消息要用到消息页的视图），再显示/隐藏
		fragMessage = new FragmentMessage();
		fragments = new Fragment[] { new FragmentDevice(), fragMessage,
				new FragmentSettings() };
		getSupportFragmentManager().beginTransaction()
				.add(R.id.home_content, fragments[0])
				.add(R.id.home_content, fragments[1])
				.add(R.id.home_content, fragments[2])
				.hide(fragments[1]).hide(fragments[2]).commit();
		selectTab(0);
	}

	/** 标签按钮 */
	public void onTabClick(View v) {
		// The clicked view is matched by identity, so a view that is not one of the three tabs
		// changes nothing.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				getSupportFragmentManager().beginTransaction()
						.hide(fragments[0]).hide(fragments[1])
						.hide(fragments[2]).show(fragments[i]).commit();
				selectTab(i);
				// Index 1 is the message tab, the same object as fragMessage.
				if (i == 1) {
					// 消息页每次打开都重新列出所显示日期的消息
					fragMessage.showList();
				}
			}
		}
	}

	/**
	 * Colours every tab, so exactly one shows the "on" colour.
	 */
	private void selectTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.home_tab_on : R.color.home_tab_off));
		}
	}
}
