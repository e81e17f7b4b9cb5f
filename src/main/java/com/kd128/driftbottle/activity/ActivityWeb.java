/*
 * Displays a web page in a WebView below a navigation bar. onCreate enables JavaScript and
 * built-in zoom, hides the scrollbars and routes page events to ActivityWebViewClient before
 * loading the URL. Optional intent extras replace the default URL, set the bar title and reveal a
 * second button with custom text. The back button and the hardware back key both finish with the
 * same slide-left transition.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.kd128.driftbottle.R;

public class ActivityWeb extends Activity implements OnClickListener {
	
	WebView webView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_web);
        
        // navigation
        findViewById(R.id.nav_back).setOnClickListener(this);

        // web view
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new ActivityWebViewClient(this));
        
        String url = "http://www.baidu.com";
        // Extras are optional; with none, the default URL loads and the title and the extra button
        // keep their layout state.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.containsKey("url")) url = extras.getString("url");
        	if (extras.containsKey("title")) {
        		((TextView)findViewById(R.id.nav_title)).setText(extras.getString("title"));
        	}
        	if (extras.containsKey("ok_title")) {
        		Button b = (Button)findViewById(R.id.nav_ok);
        		b.setText(extras.getString("ok_title"));
        		b.setVisibility(View.VISIBLE);
        	}
        }
        webView.loadUrl(url);
    }
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nav_back) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key closes the screen; other keys and repeated
		// events return false, so normal handling continues.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			return true;
		}
		return false;
	}
}
