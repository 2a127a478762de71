/*
 * Dialog that inflates a date picker layout. When OK is tapped it passes the picked year, month
 * and day to the registered listener and then closes.
 */
package com.ralrilor.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.allavel.ralrilor.R;

/** 选择日期的对话框，打开时为今天 */
public class DatePickerDialog extends Dialog {
	/**
	 * Must be set before OK is tapped, because the click handler calls it directly.
	 */
	private OnOKClickListener listener;

	public DatePickerDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date_picker);
		final DatePicker picker = (DatePicker) findViewById(R.id.date_picker);
		findViewById(R.id.date_picker_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 月份从0开始，与Calendar.MONTH一致
				listener.onOKClick(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				// Dismiss runs after the listener returns, so the listener sees the dialog still
				// open.
				dismiss();
			}
		});
	}

	public void setOnOKClickListener(OnOKClickListener listener) {
		this.listener = listener;
	}

	public interface OnOKClickListener {
		void onOKClick(int year, int month, int day);
	}
}
