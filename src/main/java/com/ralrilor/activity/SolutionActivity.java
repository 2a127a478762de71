/*
 * Shows the help text for one problem, chosen by the "help_problem" intent extra, which carries a
 * view id such as R.id.help_problem1. The matching title string is written into two text views and
 * the solution string into a third. For problem 6 a download button is made visible; pressing it
 * opens a fixed link through ACTION_VIEW. An id with no case, or a missing extra that defaults to
 * 0, leaves the layout's own text.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;

/**
 * 问题解决方案界面
 */
public class SolutionActivity extends SlideBackActivity {
	/**
	 * View id of the chosen help entry, read once in onCreate.
	 */
	public int help_problem;

	public void download(View view) {
		// startActivity throws when no installed app can open the link; the exception is caught
		// and a toast is shown instead.
		try {
			Uri uri = Uri.parse("http://w.gdown.baidu.com/data/wisegame/7e5fe95c6741aa39/MXPlayer_1310000118.apk?f=m1101&source=aladdin@wise_app_11@button&ala=wise_app@weak@mx");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.no_downloader), Toast.LENGTH_SHORT).show();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_solution);
		// The case labels below compare this value with resource ids, so the sender must pass the
		// id of the tapped help item.
		help_problem = getIntent().getIntExtra("help_problem", 0);
		switch (help_problem) {
		case R.id.help_problem1:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem1));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem1));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem1_solution));
			break;
		case R.id.help_problem2:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem2));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem2));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem2_solution));
			break;
		case R.id.help_problem3:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem3));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem3));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem3_solution));
			break;
		case R.id.help_problem4:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem4));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem4));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem4_solution));
			break;
		case R.id.help_problem5:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem5));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem5));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem5_solution));
			break;
		// Only this case makes the download button visible; every other case leaves the visibility
		// set in the layout.
		case R.id.help_problem6:
			findViewById(R.id.download).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem6));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem6));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem6_solution));
			break;
		case R.id.help_problem8:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem8));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem8));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem8_solution));
			break;

		}
	}

	public void goback(View view) {
		finish();
	}
}
