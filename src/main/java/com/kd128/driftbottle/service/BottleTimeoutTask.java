/*
 * Background sweep over the service's bottleDrifts queue, started on each heartbeat by
 * HeartbeatRunnable. Each bottle whose drifttime is more than three hours old is removed and sent
 * back through MessageService.driftBottle. When the sweep empties the queue, the notification is
 * cancelled. The boolean result is passed on so that a DRIFTTIMEOUT broadcast goes out only if
 * something was sent back.
 */
package com.kd128.driftbottle.service;

import android.content.Intent;

import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;

class BottleTimeoutTask extends BaseAsyncTask {
	final HeartbeatRunnable heartbeat;

	BottleTimeoutTask(HeartbeatRunnable heartbeat) {
		this.heartbeat = heartbeat;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return checkTimeouts((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onTimeoutResult((Boolean) result);
	}

	protected Boolean checkTimeouts(Void... params) {
		// 漂流瓶如果超过三个小时还没有返回，那么则退回海洋
		boolean result = false;
		for (int i = 0; i < this.heartbeat.service.bottleDrifts.size(); i++) {
			JSONObject bottle = (JSONObject) this.heartbeat.service.bottleDrifts.get(i);
			long drifttime = bottle.optLong("drifttime");
			// 3 * 60 * 60 * 1000 = 10,800,000 ms. A bottle queued 3 h 1 min ago is 10,860,000 ms
			// old and goes back; one queued 2 h 59 min ago stays.
			if ((System.currentTimeMillis() - drifttime) > 3 * 60 * 60 * 1000) {
				MessageService.driftBottle(this.heartbeat.service, (JSONObject) this.heartbeat.service.bottleDrifts.remove(i));
				// The removal shifts the next bottle into index i, so the index steps back to
				// examine it instead of skipping it.
				i--;
				result = true;
			}
		}
		if (result && this.heartbeat.service.bottleDrifts.size() == 0) {
			// 没有待返回的瓶子时取消通知
			MessageService.cancelNotification();
		}
		return result;
	}

	protected void onTimeoutResult(Boolean drifted) {
		if (drifted) {
			Intent intent = new Intent("DRIFTTIMEOUT");
			this.heartbeat.service.sendBroadcast(intent);
		}
	}
}
