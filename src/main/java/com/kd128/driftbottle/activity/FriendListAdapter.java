/*
 * Feeds the friend list view from the activity's friendList, where each entry is a JSONObject.
 * Each entry's picture, name, address, time, unread badge and mark flag are bound into a
 * view_friend_item row. Rows are recycled through convertView, so every shown field is set again
 * on each bind. The adapter reads friendList live, so a caller swaps that list and then calls
 * notifyDataSetChanged, as FriendListLoadTask does.
 */
package com.kd128.driftbottle.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

class FriendListAdapter extends BaseAdapter {
	final ActivityFriendList activity;
	LayoutInflater inflater;

	public FriendListAdapter(ActivityFriendList activity, Context baseContext) {
		this.activity = activity;
		this.inflater = (LayoutInflater) baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.activity.friendList.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.activity.friendList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids change whenever the list is reloaded in a
		// different order.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View item;
		if (convertView == null) {
			item = this.inflater.inflate(R.layout.view_friend_item, parent, false);
		} else {
			item = convertView;
		}

		JSONObject friend = (JSONObject) this.activity.friendList.get(pos);
		// The row carries its friend JSON as its tag, so code that holds only the view can read
		// the friend back.
		item.setTag(friend);

		long lastUpdateTime = friend.optLong("ct");
		String avatar = friend.optString("avatar");
		String name = friend.optString("name");
		String countryCode = friend.optString("country_code");
		String address = friend.optString("address");
		int unreadCount = friend.optInt("unread_count");
		int mark = friend.optInt("mark");

		ImageView thumbView = (ImageView) item.findViewById(R.id.item_img);
		// The placeholder is set first so a recycled row does not keep the previous friend's
		// picture while the new one loads, or when there is nothing to load.
		thumbView.setImageResource(R.drawable.ic_image_loading_s);
		// For a JSON null, optString gives the text "null", so that text counts as no avatar. In
		// that case the lowercased country flag is used, and with no country code either the
		// placeholder stays.
		if (avatar != null && avatar.length() > 0 && !"null".equals(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, thumbView);
		} else if (countryCode != null && countryCode.length() > 0) {
			ImageLoader.getInstance().displayImage(ApiClient.getFlagUrl(countryCode.toLowerCase()), thumbView);
		}

		TextView nameView = (TextView) item.findViewById(R.id.item_name);
		nameView.setText(name);

		TextView locationView = (TextView) item.findViewById(R.id.item_loc);
		locationView.setText(address);

		TextView updateTimeView = (TextView) item.findViewById(R.id.item_tme);
		updateTimeView.setText(formatTime(lastUpdateTime));

		TextView unreadCountView = (TextView) item.findViewById(R.id.unread_floor);
		unreadCountView.setText("" + unreadCount);
		// A count of 0 hides the badge. A missing unread_count also reads as 0 through optInt.
		unreadCountView.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);

		// Only a mark of exactly 1 shows the flag; any other value, including a missing one (0),
		// hides it.
		item.findViewById(R.id.mark_flag).setVisibility((mark == 1) ? View.VISIBLE : View.GONE);

		return item;
	}

	String formatTime(long lastUpdateTime) {
		// The millisecond time is formatted in the device's default zone; for example, 0 shows as
		// 1970 01/01 00:00 on a UTC device.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM/dd HH:mm");
		return dateFormat.format(new Date(lastUpdateTime));
	}

}
