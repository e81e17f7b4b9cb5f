/*
 * A broadcast receiver that reloads the friend list screen's friends on every intent it receives,
 * but only while that screen is showing friends.
 */
package com.kd128.driftbottle.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FriendListReceiver extends BroadcastReceiver {
    final ActivityFriendList friendList;

    FriendListReceiver(ActivityFriendList activity) {
        this.friendList = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (friendList.showingFriends) {
            friendList.loadFriends();
        }
    }
}
