package com.kd128.driftbottle.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.camera.CropImage;

import java.io.File;

/**
* Activity of picking avatar.
*/
public class AvatarPickActivity extends FragmentActivity {
    /**
     * Constants
     */
    public final int REQUEST_CAMERA = 3;
    /**
     * Request codes must stay distinct, because onActivityResult tells the picking flows apart by
     * them.
     */
    public final int REQUEST_GALLERY = 1;
    public final int REQUEST_CROP = 2;

    /**
     * Close this activity when back key pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event counts, so holding the key down finishes the activity once
        // and does not re-enter.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            // Must run right after finish() to replace the default exit animation with a slide to
            // the right.
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_right_out);

            return true;
        }

        // Any key other than a first back press is reported as unhandled.
        return false;
    }

    /**
     * Pick dialog actions.
     */
    public void showPickDialog() {
        // Builds a dialog listing pick-from-gallery, take-photo and set-nickname entries.
        // AvatarSourceListener receives the tapped index, 0 to 2, in that order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_image)).setCancelable(true);
        builder.setItems(new CharSequence[] { getString(R.string.choose_photo),
                getString(R.string.take_photo), getString(R.string.new_frind) },
                new AvatarSourceListener(this));
        try {
            // Showing can throw, for example when the activity is already finishing. The failure
            // is only logged, so the user just sees no dialog.
            builder.create().show();
        } catch (Exception e) {
            Log.e("ImagePickupActivity", Log.getStackTraceString(e));
        }
    }

    /**
     * Handles the picking result.
     * Picking from camera, than set result to CropImage Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns for any request code reach this switch; REQUEST_CROP and unknown codes fall
        // through to default and are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_GALLERY:
            // A cancelled gallery pick returns a non-OK result and is dropped without cropping.
            if (resultCode == RESULT_OK)
                startCrop(data.getData());
            break;
        case REQUEST_CAMERA:
            if (resultCode == RESULT_OK) {
                // The camera writes to this fixed file, whose path was passed as the capture
                // output. It must match the path built in startCamera exactly, or the
                // crop opens a missing file.
                File sdcard =
                        new File(Environment.getExternalStorageDirectory()
                                .getAbsolutePath(), "/driftbottle");
                File avatarDir = new File(sdcard, "avatar");
                // Recreated here in case the folder was removed after the capture intent was sent.
                if (!avatarDir.exists())
                    avatarDir.mkdirs();

                Uri captureFileUri =
                        Uri.fromFile(new File(avatarDir, "capture_avatar.png"));
                startCrop(captureFileUri);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Takes a photo into the fixed capture file that onActivityResult crops.
     */
    void startCamera() {
        File avatarDir = new File(new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "/driftbottle"), "avatar");
        // The camera app cannot save into a missing directory.
        if (!avatarDir.exists())
            avatarDir.mkdirs();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", Uri.fromFile(new File(avatarDir, "capture_avatar.png")));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Get the cropped avatar path.
     *
     * @return The result image path.
     */
    public String getCropAvatarPath() {
        // The crop output path is fixed, so every crop overwrites the previous crop_avatar.png.
        File sdcard =
                new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), "/driftbottle");
        File avatarDir = new File(sdcard, "avatar");
        // Creates the folder before returning, so the crop activity can write the file without
        // creating directories.
        if (!avatarDir.exists())
            avatarDir.mkdirs();

        return new File(avatarDir, "crop_avatar.png").getAbsolutePath();
    }

    public String getCropSaveText() {
        return getResources().getString(R.string.avatar_cropped);
    }

    /**
     * Launch crop activity.
     *
     * @param resultFileUri The picked image's uri.
     */
    void startCrop(Uri resultFileUri) {
        // A square 400x400 request: equal aspect values lock a 1:1 crop, and the output is scaled
        // to 400 by 400 pixels.
        Bundle newExtras = new Bundle();
        newExtras.putInt("aspectX", 400);
        newExtras.putInt("aspectY", 400);
        newExtras.putInt("outputX", 400);
        newExtras.putInt("outputY", 400);
        // Asks for the cropped bitmap in the result in addition to the file at outFilePath.
        newExtras.putBoolean("return-data", true);

        Intent cropIntent = new Intent(this, CropImage.class);
        cropIntent.putExtras(newExtras);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.setData(resultFileUri);
        // Whoever handles REQUEST_CROP should read the image from this path.
        cropIntent.putExtra("outFilePath", getCropAvatarPath());
        cropIntent.putExtra("saveText", getCropSaveText());

        startActivityForResult(cropIntent, REQUEST_CROP);
    }
}
