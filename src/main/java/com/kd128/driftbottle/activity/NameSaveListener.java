package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Handles the nickname dialog's save button by trimming the typed name. An empty name reopens the
 * dialog, and any other name is sent to the server by SetNameTask.
 */
class NameSaveListener implements DialogInterface.OnClickListener {
	private final EditText nameInput;
	final SettingActivity activity;

	NameSaveListener(SettingActivity activity, EditText nameInput) {
		this.activity = activity;
		this.nameInput = nameInput;
	}

	public void onClick(DialogInterface dialog, int which) {
		String name = nameInput.getText().toString().trim();
		if (name == null || name.length() == 0) {
			// Reopens the nickname dialog so the user can try again instead of saving a blank
			// name.
			activity.showNicknameDialog();
			return;
		}
		new SetNameTask(this, name).execute();
	}

}
