/*
 * A dialog item listener that, when the first item is chosen, asks the friend-add screen to open a
 * chat with the user described by the stored JSON; any other item is ignored.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;

import org.json.JSONObject;

class FriendAddConfirmListener implements DialogInterface.OnClickListener {

    private final JSONObject info;
    final ActivityFriendAdd activity;

    FriendAddConfirmListener(ActivityFriendAdd activity, JSONObject info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                activity.openFriendChat(info);
                break;
            default:
                break;
        }
    }
}
