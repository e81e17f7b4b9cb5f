/*
 * Shows one image from the "uri" extra using the universal image loader. The URI is requested
 * twice: loadImage notifies an ImageViewerLoadListener built with this activity and the view, and
 * displayImage draws into the same ImageView. The save button starts a ShareImageTask only when
 * the bitmap field is not null; otherwise the tap does nothing.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.kd128.driftbottle.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片查看
 */
public class ActivityImageViewer extends Activity implements View.OnClickListener {
    /**
     * Must be non-null before saving; the save click returns early while it is null.
     */
    Bitmap bitmap;

    // 创建图片显示界面，解析Intent传来的uri信息
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        this.findViewById(R.id.title_back_button).setOnClickListener(this);
        this.findViewById(R.id.save_message_button).setOnClickListener(this);

        ImageView iv = (ImageView) findViewById(R.id.drift_image_imageview);
        // Both calls read the same "uri" extra, so a missing extras bundle fails here.
        ImageLoader.getInstance().loadImage(this.getIntent().getExtras().getString("uri"), new ImageViewerLoadListener(this, iv));

        ImageLoader.getInstance().displayImage(this.getIntent().getExtras().getString("uri"), iv);
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onClick(View v) {
       // Every click first dismisses the soft keyboard, whichever button was pressed.
       this.hideKeyboard();
       if(v.getId() == R.id.title_back_button){
           this.finish();
           this.overridePendingTransition(R.anim.activity_hold, R.anim.activity_slide_down_out);
       }else if(v.getId() == R.id.save_message_button){
           if (bitmap == null) {
               return;
           }
           new ShareImageTask(this).executeTask(new Void[] {});
       }
    }
}
