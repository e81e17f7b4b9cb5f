package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.kd128.driftbottle.R;

/**
 * Shows the splash layout, then hands control to SplashRouteRunnable.
 */
public class ActivitySplash extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_splash);
        
        // move on after a short delay
        (new Handler()).postDelayed(new SplashRouteRunnable(this), 2000);
    }
}
