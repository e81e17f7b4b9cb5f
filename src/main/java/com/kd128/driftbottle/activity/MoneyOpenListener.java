package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.R;

/**
 * Dialog button handler that closes the dialog and opens the money screen with a slide animation.
 */
class MoneyOpenListener implements DialogInterface.OnClickListener {
	final ActivityDriftBottle activity;

	MoneyOpenListener(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.startActivity(new Intent(activity, ActivityMyMoney.class));
		// Called right after startActivity, so this transition applies to that launch: the new
		// screen slides in from the right.
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
