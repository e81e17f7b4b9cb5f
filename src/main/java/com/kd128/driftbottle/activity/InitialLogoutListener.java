/*
 * Confirms logout from the initial setup screen: it closes the dialog, stops the message service,
 * blanks the stored session id, user id, avatar and name, then opens the login screen and finishes
 * the setup activity.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageService;

class InitialLogoutListener implements DialogInterface.OnClickListener {
    final InitialActivity activity;

    InitialLogoutListener(InitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        MessageService.stop(activity);
        // Fields are blanked with empty strings rather than removed; the stored email is left in
        // place.
        Preferences.getInstance().setSessionId("");
        Preferences.getInstance().setUserId("");
        Preferences.getInstance().setAvatar("");
        Preferences.getInstance().setName("");

        Intent intent = new Intent(activity, LoginActivity.class);
        // The login screen starts fresh and does not sit on top of a stale stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
