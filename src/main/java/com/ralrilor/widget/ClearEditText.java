package com.ralrilor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带右侧图标的输入框: a tap on the right compound drawable calls the listener (the lock screens use
 * it as a show/hide-password eye).
 */
public class ClearEditText extends EditText {

	public interface onRightDrawableClick {
		void onClick();
	}

	private onRightDrawableClick listener;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRightDrawableClickListener(onRightDrawableClick listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The right padding beside the drawable counts too, so the small icon is easy to hit.
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			listener.onClick();
		}
		return super.onTouchEvent(event);
	}
}
