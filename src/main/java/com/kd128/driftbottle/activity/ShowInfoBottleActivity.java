/*
 * Shows a message of type json that arrives as a JSON string extra named message. It displays the
 * content's image in a square frame as wide as the screen and can relabel the action button. On
 * press it launches or downloads an app, or opens a web page, and then closes. Any other message
 * type, or text that does not parse, closes the screen at once.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.kd128.base.AppDownloadService;
import com.kd128.driftbottle.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show json message activity
 */
public class ShowInfoBottleActivity extends Activity implements View.OnClickListener {

    /**
     * message is parsed in onCreate; content and action are set only when msg_t is json, and
     * onClick reads them.
     */
    JSONObject message;
    JSONObject content;
    String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_json);
        // onclick listeners
        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.button_show).setOnClickListener(this);
        // The display width in pixels sizes both the one-pixel divider and the image frame.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        findViewById(R.id.line).setLayoutParams(
                new android.widget.LinearLayout.LayoutParams(dm.widthPixels, 1));
        // The frame is square, with width and height both equal to the screen width; on a
        // 1080-pixel-wide display it is 1080 by 1080.
        findViewById(R.id.image_frame)
                .setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels,
                        dm.widthPixels, 0));
        try {
            // The intent must carry a message extra that holds JSON text.
            message = new JSONObject(getIntent().getExtras().getString(
                    "message"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            // Returning here stops onCreate, so nothing below reads the unset message.
            return;
        }
        String msg_t = message.optString("msg_t");
        ImageView imageView = (ImageView) findViewById(R.id.image_json);
        if ("json".equals(msg_t)) {
            // msg_c must be a JSON object here, because its fields are read straight away.
            content = message.optJSONObject("msg_c");
            String image = content.optString("image");
            String buttontitle = content.optString("buttontitle");
            action = content.optString("action");
            imageView.setImageResource(R.drawable.default_image);
            ImageLoader.getInstance().displayImage(image, imageView);
            // optString gives an empty string for a missing key, so the layout's own label stays
            // when no button title is sent.
            if (buttontitle != null && buttontitle.length() > 0) {
                ((Button) findViewById(R.id.button_show)).setText(buttontitle);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_show) {
            // The action is compared from the literal side, so a null or unknown action only
            // closes the screen.
            if ("install".equals(action)) {
                String url = content.optString("url");
                String title = content.optString("appname");
                String pkg = content.optString("package");
                int versionCode = content.optInt("versionCode");
                // An installed version at least as new as versionCode launches the app: installed
                // 5 with 5 required launches it. A lower version starts the download service with
                // the URL and a title made of a fixed prefix plus the app name.
                if (AppDownloadService.getVersionCode(ShowInfoBottleActivity.this,pkg) >= versionCode) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                    // If the package has no launch intent, nothing is started.
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    Intent downservice = new Intent(this,
                            AppDownloadService.class);
                    downservice.putExtra("appurl", url);
                    downservice.putExtra("title", "正在下载" + title);
                    startService(downservice);
                }
            } else if ("web".equals(action)) {
                String title = content.optString("title");
                String url = content.optString("url");
                Intent intent = new Intent(this,
                        ActivityWeb.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            finish();
        }
        // This is a separate check, not an else branch; the close button only finishes the screen.
        if (v.getId() == R.id.button_close) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press is reported as handled, and super.onKeyDown is never called for any
        // key.
        return keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0;
    }

}
