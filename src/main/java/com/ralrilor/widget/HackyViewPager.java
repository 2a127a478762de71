/*
 * Pager that catches IllegalArgumentException from the base interception logic and reports no
 * interception, so the event stays with the child.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** ViewPager 的 onInterceptTouchEvent 在多点触摸时可能抛出 IllegalArgumentException，这里忽略它 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
