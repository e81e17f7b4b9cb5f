/*
 * Turns a tap on a bottle's option dialog into an action: item 0 opens that bottle's chat, and
 * item 1 deletes it in the background and then refreshes the list.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;

import org.json.JSONObject;

class BottleItemClickListener implements DialogInterface.OnClickListener {
	final ActivityBottleList list;
	private final JSONObject bottle;

	BottleItemClickListener(ActivityBottleList list, JSONObject bottle) {
		this.list = list;
		this.bottle = bottle;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			list.openChat(bottle);
			break;
		case 1:
			new DeleteBottleTask(this, bottle).execute();
			break;
		}
	}
}
