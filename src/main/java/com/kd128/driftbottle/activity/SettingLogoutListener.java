/*
 * Performs logout from the settings screen: stops the message service, blanks the stored session
 * id, user id, avatar and name, then opens the login screen and finishes settings.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageService;

class SettingLogoutListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    SettingLogoutListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike the setup screen's logout listener, this one does not dismiss the dialog itself,
        // and the stored email is kept.
        MessageService.stop(activity);
        Preferences.getInstance().setSessionId("");
        Preferences.getInstance().setUserId("");
        Preferences.getInstance().setAvatar("");
        Preferences.getInstance().setName("");

        Intent intent = new Intent(activity, LoginActivity.class);
        // The login screen replaces the existing activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
