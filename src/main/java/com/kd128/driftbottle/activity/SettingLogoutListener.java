package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageService;

/**
 * Logs out: stops messaging, clears the stored session and profile, then restarts at login.
 */
class SettingLogoutListener implements android.content.DialogInterface.OnClickListener {
    final SettingActivity activity;

    SettingLogoutListener(SettingActivity activity1) {
        super();
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // Stops the service before the session is cleared, so no messages are sent with an emptied
        // session.
        MessageService.stop(activity);
        Preferences.getInstance().setSessionId("");
        Preferences.getInstance().setUserId("");
        Preferences.getInstance().setAvatar("");
        Preferences.getInstance().setName("");

        Intent intent = new Intent(activity, LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP, so the login screen replaces the
        // existing activity stack.
        intent.addFlags(0x14000000);
        activity.startActivity(intent);
        activity.finish();
    }
}
