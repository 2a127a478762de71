/*
 * Compound view that inflates the six-digit keypad layout and collects digits from ten key buttons
 * into a buffer. It shows one dot per entered digit in six cells. The delete key removes the last
 * digit. Once the sixth digit is added the finish listener is called, and further key presses are
 * ignored until delete or cleanAll. The entered text is read back with getStrPassword.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavel.ralrilor.R;

/**
 * 6位开锁密码键盘，输满6位时回调
 */
public class LockPasswordView extends LinearLayout implements View.OnClickListener {
	private static final int PWD_LENGTH = 6;
	/**
	 * Order only matters for wiring the click listener; the digit itself comes from each key's own
	 * text.
	 */
	private static final int[] KEYS = {
			R.id.lock_pwd_key_0, R.id.lock_pwd_key_1, R.id.lock_pwd_key_2, R.id.lock_pwd_key_3, R.id.lock_pwd_key_4,
			R.id.lock_pwd_key_5, R.id.lock_pwd_key_6, R.id.lock_pwd_key_7, R.id.lock_pwd_key_8, R.id.lock_pwd_key_9,
			};
	private static final int[] DIGITS = {
			R.id.lock_pwd_digit_1, R.id.lock_pwd_digit_2, R.id.lock_pwd_digit_3,
			R.id.lock_pwd_digit_4, R.id.lock_pwd_digit_5, R.id.lock_pwd_digit_6,
			};
	private StringBuilder strPassword = new StringBuilder();
	private TextView[] tvDigits = new TextView[PWD_LENGTH];
	private ImageView imgCancel;
	private OnLockPasswordInputFinish onFinish;

	public interface OnLockPasswordInputFinish {
		void inputFinish();
	}

	public LockPasswordView(Context context) {
		this(context, null);
	}

	public LockPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_lock_password, this);
		imgCancel = (ImageView) findViewById(R.id.lock_pwd_cancel);
		for (int i = 0; i < PWD_LENGTH; i++) {
			tvDigits[i] = (TextView) findViewById(DIGITS[i]);
		}
		for (int i = 0; i < KEYS.length; i++) {
			findViewById(KEYS[i]).setOnClickListener(this);
		}
		findViewById(R.id.lock_pwd_key_del).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lock_pwd_key_del) {
			// Delete on an empty buffer changes nothing except a redraw.
			if (strPassword.length() > 0) {
				strPassword.deleteCharAt(strPassword.length() - 1);
			}
			showDigits();
		} else if (strPassword.length() < PWD_LENGTH) {
			// Appends the tapped key's label, so each key's text in the layout must be exactly the
			// digit it stands for.
			strPassword.append(((TextView) v).getText());
			showDigits();
			//第6位输入完成
			if (strPassword.length() == PWD_LENGTH && onFinish != null) {
				onFinish.inputFinish();
			}
		}
	}

	//已输入的位显示圆点
	private void showDigits() {
		for (int i = 0; i < PWD_LENGTH; i++) {
			tvDigits[i].setText(i < strPassword.length() ? "\u25CF" : "");
		}
	}

	public void setOnFinishInput(OnLockPasswordInputFinish onFinish) {
		this.onFinish = onFinish;
	}

	public ImageView getCancelImageView() {
		return imgCancel;
	}

	public String getStrPassword() {
		return strPassword.toString();
	}

	/**
	 * Empties the buffer in place and redraws all six cells blank; the listener is not called.
	 */
	public void cleanAll() {
		strPassword.setLength(0);
		showDigits();
	}
}
