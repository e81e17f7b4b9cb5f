/*
 * Closes the location map screen without setting a result. It plays the same slide-up transition
 * that the save path uses.
 */
package com.kd128.driftbottle.activity;

import android.view.View;

import com.kd128.driftbottle.R;

class GoogleMapCloseListener implements View.OnClickListener {
	final GoogleLocationMapActivity mapActivity;

	GoogleMapCloseListener(GoogleLocationMapActivity mapActivity) {
		super();
		this.mapActivity = mapActivity;
	}

	@Override
	public void onClick(View v) {
		mapActivity.finish();
        mapActivity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
	}
}
