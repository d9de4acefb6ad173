/*
 * Factory for an indeterminate spinner progress dialog carrying a message.
 */
package com.obdera.lib.view;

import android.app.ProgressDialog;
import android.content.Context;

public class MyDialog {

	/**
	 * 带文字的转圈进度框, 由调用者show和dismiss.
	 */
	public static ProgressDialog createLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(msg);
		// Cancelable, so the back key can dismiss it while it shows.
		dialog.setCancelable(true);
		return dialog;
	}
}
