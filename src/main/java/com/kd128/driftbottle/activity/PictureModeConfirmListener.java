/*
 * Answers a confirmation dialog on the finger text picture screen. Only the positive button
 * switches the activity to picture mode with the stored view; any other button does nothing here.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.view.View;

class PictureModeConfirmListener implements DialogInterface.OnClickListener {
	final FingerTextPictureActivity activity;
	private final View view;

	PictureModeConfirmListener(FingerTextPictureActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			activity.showPictureMode(view);
			break;
		default:
			break;
		}
	}
}
