/*
 * Decodes an avatar image file off the main thread, then puts the bitmap on the avatar page of
 * InitialActivity's pager, enables paging and posts PageScrollRunnable to move to the second page
 * 700 ms later.
 */
package com.kd128.driftbottle.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;

import java.io.File;

class AvatarLoadTask extends BaseAsyncTask {
    final InitialActivity activity;
    private final File file;

    AvatarLoadTask(InitialActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadAvatarBitmap((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showAvatar((Bitmap)result);
    }

    protected Bitmap loadAvatarBitmap(Void... params) {
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and the image
        // view is then given null.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    protected void showAvatar(Bitmap bitmap) {
        ((ImageView)activity.avatarPage.findViewById(R.id.avatar_image)).setImageBitmap(bitmap);

        activity.pager.setPagingEnabled(true);
        activity.handler.postDelayed(new PageScrollRunnable(this), 700L);
    }
}
