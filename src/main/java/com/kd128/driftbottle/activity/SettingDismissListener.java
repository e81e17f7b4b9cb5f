package com.kd128.driftbottle.activity;

import android.content.DialogInterface;

/**
 * Dialog button handler on the settings screen whose only effect is to close its dialog.
 */
class SettingDismissListener implements DialogInterface.OnClickListener {
	final SettingActivity activity;

	SettingDismissListener(SettingActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
