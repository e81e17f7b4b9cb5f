/*
 * Logs the user out from a dialog button. It closes the dialog, stops the message service, blanks
 * the stored session, user id, avatar and name, then opens the login screen and finishes this
 * activity.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageService;

class LogoutListener implements DialogInterface.OnClickListener {
	final ActivityDriftBottle activity;

	LogoutListener(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MessageService.stop(activity);
		Preferences.getInstance().setSessionId("");
		Preferences.getInstance().setUserId("");
		Preferences.getInstance().setAvatar("");
		Preferences.getInstance().setName("");
		Intent mIntent = new Intent(activity, LoginActivity.class);
		// CLEAR_TOP removes activities above an existing login screen in the stack, and NEW_TASK
		// lets the start proceed as a new task when needed.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(mIntent);
		activity.finish();
	}
}
