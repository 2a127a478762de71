/*
 * Shows the help screen, whose back bar closes it. Each question item is wired in the layout to
 * click and opens SolutionActivity, passing the tapped view's resource id under "help_problem".
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.allavel.ralrilor.R;

/**
 * 帮助：常见问题列表
 */
public class HelpActivity extends Activity {

	private LinearLayout titleback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		titleback = (LinearLayout) findViewById(R.id.v_back);
		titleback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Layout click handler of the help items. SolutionActivity picks the answer by the item's id.
	 */
	public void click(View view) {
		Intent intent = new Intent(this, SolutionActivity.class);
		// The raw view id is the only key sent, so every help item needs its own id.
		intent.putExtra("help_problem", view.getId());
		startActivity(intent);
	}
}
