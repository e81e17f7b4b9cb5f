package com.kd128.driftbottle.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.kd128.driftbottle.R;

import java.io.File;

/**
 * Event listener of upload avatar dialog.
 */
class AvatarSourceListener implements android.content.DialogInterface.OnClickListener {
    final SettingActivity activity;

    AvatarSourceListener(SettingActivity settingActivity) {
        super();
        activity = settingActivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int which) {
        // Item order must match the dialog list: 0 gallery, 1 camera, 2 nickname.
        switch (which) {
        case 0: {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            // OPENABLE limits results to items that can be opened as streams, so the returned URI
            // can be read for cropping.
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            // request code of picking from gallery
            activity.startActivityForResult(
                    Intent.createChooser(intent,
                            activity.getString(R.string.choose_image)),
                    1);
            break;
        }

        case 1:
            // The camera saves its photo to the fixed file passed as "output". The result handler
            // rebuilds the same path, so both must stay identical.
            Intent intent = new Intent(
                    "android.media.action.IMAGE_CAPTURE");
            File sdcard =
                    new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath(), "/driftbottle");
            File avatarDir = new File(sdcard, "avatar");
            // The camera app cannot save into a missing directory, so it is created first.
            if (!avatarDir.exists())
                avatarDir.mkdirs();
            intent.putExtra("output",
                    Uri.fromFile(new File(avatarDir, "capture_avatar.png")));
            // request code of taking a photo
            activity.startActivityForResult(intent,
                    3);
            break;

        case 2:
            activity.showNicknameDialog();
            break;
        }
    }
}
