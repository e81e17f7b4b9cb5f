package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.service.MessageService;

/**
 * Hands the activity's current bottle to MessageService.driftBottle on a background thread;
 * nothing happens on completion.
 */
class SendBottleTask extends BaseAsyncTask<Void, Void, Void> {
	final ShowBottleActivity activity;

	SendBottleTask(ShowBottleActivity showActivity) {
		this.activity = showActivity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		MessageService.driftBottle(this.activity, this.activity.bottle);
		return null;
	}
}
