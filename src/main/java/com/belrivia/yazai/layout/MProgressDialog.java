/*
 * Dialog with no title bar whose content is the progress_dialog layout; the constructor flag
 * decides whether the back key can cancel it.
 */
package com.belrivia.yazai.layout;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.belrivia.yazai.R;

/**
 * Waiting dialog on the progress_dialog layout.
 */
public class MProgressDialog extends Dialog {

	public MProgressDialog(Context context, boolean cancelable) {
		super(context);
		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog);
		setCancelable(cancelable);
	}
}
