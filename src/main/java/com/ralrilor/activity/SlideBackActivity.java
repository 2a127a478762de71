/*
 * Base activity that closes on a rightward swipe starting at the left edge. Touches are watched in
 * dispatchTouchEvent, before child views see them, and are still passed on unless the swipe closes
 * the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.view.MotionEvent;

/** 从屏幕左边缘向右滑动关闭界面 */
public class SlideBackActivity extends Activity {
	private float downX = -1;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 24 dp converted to pixels, for example 72 px at density 3.
		float edge = 24 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 marks a press that began outside the edge strip, so its release is ignored.
			downX = ev.getX() < edge ? ev.getX() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// The swipe must travel more than a third of the window width. The division is
			// integer, so on a 1080 px window the limit is 360, and a press at 10 needs a release
			// beyond 370.
			if (downX >= 0 && ev.getX() - downX > getWindow().getDecorView().getWidth() / 3) {
				downX = -1;
				finish();
				return true;
			}
			downX = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
