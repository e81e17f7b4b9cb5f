/*
 * Lets the hosting activity's WebView load every requested URL itself, because the override always
 * returns false.
 */
package com.kd128.driftbottle.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ActivityWebViewClient extends WebViewClient {
	final ActivityWeb web;

	ActivityWebViewClient(ActivityWeb web) {
		this.web = web;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
