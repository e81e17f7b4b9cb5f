/*
 * A runnable that plays a voice message by passing its stored view and the param field from
 * ParamRunnable to the chat's playVoice, logging any exception so it does not escape run().
 */
package com.kd128.driftbottle.activity;

import android.view.View;

import com.kd128.task.ParamRunnable;

class VoicePlayRunnable extends ParamRunnable {

    final ActivityFriendChat chat;

    VoicePlayRunnable(ActivityFriendChat activity, View view) {
        this.chat = activity;
        this.view = view;
    }

    private final View view;

    @Override
    public void run() {
        try {
            chat.playVoice(view, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
