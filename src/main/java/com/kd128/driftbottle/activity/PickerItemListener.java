package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.kd128.driftbottle.R;

/**
 * Listener of the avatar dialogs: 0 gallery, 1 camera, 2 SettingActivity's nickname (elsewhere cancel).
 */
class PickerItemListener implements DialogInterface.OnClickListener {
    final AvatarPickActivity activity;

    PickerItemListener(AvatarPickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent,
                    activity.getString(R.string.choose_image)), activity.REQUEST_GALLERY);
        } else if (which == 1) {
            activity.startCamera();
        } else if (which == 2 && activity instanceof SettingActivity) {
            ((SettingActivity) activity).showNicknameDialog();
        }
    }
}
