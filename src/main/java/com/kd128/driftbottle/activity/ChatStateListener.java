/*
 * Hides the chat screen's new-message indicator when the observed state becomes true; a false
 * state leaves the indicator as it is.
 */
package com.kd128.driftbottle.activity;

import android.view.View;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.widget.BooleanListener;

class ChatStateListener implements BooleanListener {
    final ActivityFriendChat chatActivity;

    ChatStateListener(ActivityFriendChat activity) {
        chatActivity = activity;
    }

    @Override
    public void onStateChanged(boolean yes) {
        if (yes) {
            chatActivity.findViewById(R.id.newMessage).setVisibility(View.GONE);
        }
    }
}
