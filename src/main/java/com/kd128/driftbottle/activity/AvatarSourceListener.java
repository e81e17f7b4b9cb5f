/*
 * Turns a tap in the avatar source dialog into an action on the owning AvatarPickActivity: index 0
 * opens a chooser for any openable image, 1 starts the camera capture, and 2 opens the nickname
 * dialog, which only a SettingActivity offers.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.R;

/**
 * Event listener of upload avatar dialog.
 */
class AvatarSourceListener implements DialogInterface.OnClickListener {
    final AvatarPickActivity activity;

    AvatarSourceListener(AvatarPickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0: {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            // The chosen image comes back to onActivityResult under REQUEST_GALLERY, which passes
            // its uri on to the crop screen.
            activity.startActivityForResult(
                    Intent.createChooser(intent,
                            activity.getString(R.string.choose_image)),
                    activity.REQUEST_GALLERY);
            break;
        }

        case 1:
            activity.startCamera();
            break;

        case 2:
            // Other AvatarPickActivity subclasses do nothing for this entry.
            if (activity instanceof SettingActivity)
                ((SettingActivity) activity).showNicknameDialog();
            break;
        }
    }
}
