/*
 * On any broadcast it is registered for, asks the setup activity to show its logged-in-elsewhere
 * dialog, without reading the intent.
 */
package com.kd128.driftbottle.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class InitialLogoutReceiver extends BroadcastReceiver {
    final InitialActivity activity;

    InitialLogoutReceiver(InitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.showLoginElsewhereDialog();
    }
}
