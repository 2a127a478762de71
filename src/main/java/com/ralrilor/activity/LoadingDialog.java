/*
 * Shows a titled-less progress dialog with a message given at construction, and it cannot be
 * cancelled. The text is set in onCreate, so it appears when the dialog is first shown.
 */
package com.ralrilor.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.allavel.ralrilor.R;

/** 加载进度框 */
public class LoadingDialog extends Dialog {
	private String msg;

	public LoadingDialog(Context context, String msg) {
		super(context, R.style.Theme_Dialog_NoTitle);
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		// Neither back nor an outside tap closes it; the owner must call dismiss.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.loading_txv_msg)).setText(msg);
	}
}
