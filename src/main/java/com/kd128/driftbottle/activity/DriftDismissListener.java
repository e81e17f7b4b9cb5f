package com.kd128.driftbottle.activity;

import android.content.DialogInterface;

/**
 * Dialog button handler whose only effect is to close the dialog it belongs to.
 */
class DriftDismissListener implements DialogInterface.OnClickListener {
	final ActivityDriftBottle activity;

	DriftDismissListener(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
