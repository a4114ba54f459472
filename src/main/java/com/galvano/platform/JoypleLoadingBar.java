/*
 * A title-less dialog holding only a spinner, which Joyple.showProgress uses as a non-cancelable
 * busy indicator.
 */
package com.galvano.platform;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The SDK's progress indicator: a spinner in a plain dialog.
 */
public class JoypleLoadingBar extends Dialog {

	public JoypleLoadingBar(Activity activity, boolean cancelable) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(activity));
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// When false, the back key can't close it, and Joyple dismisses it through hideProgress.
		setCancelable(cancelable);
	}
}
