/*
 * Builds one list row per bottle JSONObject held in the activity's bottles list, using the keys
 * that BottleListLoader writes. Rows are recycled through convertView, so every view is reset on
 * each call. Each row shows an avatar or a country flag, the thrown or picked-up text with an
 * address, a preview, an action icon, an unread badge or a send-state icon, and the time. The
 * row's tag ends up holding the bottle object.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

class BottleListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	final ActivityBottleList list;

	public BottleListAdapter(ActivityBottleList list, Context context) {
		this.list = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return list.bottles.size();
	}

	public Object getItem(int position) {
		return list.bottles.get(position);
	}

	public long getItemId(int position) {
		// The row id is simply the position, so it changes when the list is reloaded or reordered.
		return position;
	}

	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflater is created only when no recycled row is offered; a recycled row keeps
			// the views from its earlier bottle until they are overwritten below.
			convertView = inflater.inflate(R.layout.bottle_item, parent, false);
		}

		JSONObject bottle = (JSONObject) list.bottles.get(index);
		String _id = bottle.optString("_id");
		long ct = bottle.optLong("ct");
		String throwedBy = bottle.optString("throwed_by");
		String pickedBy = bottle.optString("picked_by");
		String avatar = bottle.optString("avatar");
		String countryCode = bottle.optString("country_code");
		String address = bottle.optString("address");
		String msgType = bottle.optString("msg_t");
		String msgContent = bottle.optString("msg_c");
		int sended = bottle.optInt("sended");
		int unreadCount = bottle.optInt("unread_count");
		String actionString = "";
		
		// An empty address falls back to the localized unknown-ocean text, so the action line
		// never ends bare.
		if (address.length() == 0)
			address = list.getResources().getString(R.string.unknown_ocean);
		convertView.setTag(_id);
		
		ImageView avatarView = (ImageView) convertView.findViewById(R.id.user_avatar);
		// The default avatar is set first so a recycled row does not show the previous bottle's
		// image while the new one loads or when there is none.
		avatarView.setImageResource(R.drawable.default_avatar);

		// The literal text "null" is treated as no avatar, which is what optString yields for a
		// stored JSON null; in that case the lowercased country code picks a flag image instead.
		if ((avatar != null) && (avatar.length() > 0) && (!"null".equals(avatar))) {
			ImageLoader.getInstance().displayImage(avatar, avatarView);
		} else if ((countryCode != null) && (countryCode.length() > 0)) {
			ImageLoader.getInstance().displayImage(ApiClient.getFlagUrl(countryCode.toLowerCase()), avatarView);
		}
		
		TextView actionView = (TextView) convertView.findViewById(R.id.textView_action);
		// For example, sended 0 with my id as throwed_by shows the thrown text followed by the
		// address; any non-zero sended shows "send error" instead.
		if (sended != 0) {
			actionView.setText("send error");
		}else{
			actionString = (list.myUserId.equals(throwedBy)) ? list.getResources().getString(R.string.thrown) : list.getResources().getString(R.string.picked_up);
			actionView.setText(actionString+address);
		}

		TextView previewView = (TextView) convertView.findViewById(R.id.textView_preview);
		
		if ("jsonpicture".equals(msgType)) {
			previewView.setText(list.getResources().getString(R.string.image_preview));
		} else {
			previewView.setText(msgContent);
		}

		ImageView actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
		actionIcon.setImageResource((list.myUserId.equals(throwedBy)) ? R.drawable.ic_action_paper_plane : R.drawable.ic_action_bomb);

		TextView unreadCountView = (TextView) convertView.findViewById(R.id.unread_count);
		ImageView sendIcon = (ImageView) convertView.findViewById(R.id.bottle_state);
		// Only sended == 1 swaps the unread badge for the send-state icon; other values show the
		// unread count, hidden when it is 0.
		if (sended == 1) {
			unreadCountView.setVisibility(View.GONE);
			sendIcon.setVisibility(View.VISIBLE);
		} else {
			unreadCountView.setText(unreadCount+"");
			unreadCountView.setVisibility((unreadCount == 0) ? View.GONE : View.VISIBLE);
			sendIcon.setVisibility(View.GONE);
		}

		TextView dateView = (TextView) convertView.findViewById(R.id.date);
		// ct is epoch milliseconds, formatted in the device's default time zone, such as "03/14
		// 09:05".
		dateView.setText(new SimpleDateFormat("MM/dd HH:mm").format(new Date(ct)));

		// Replaces the id tag set earlier, so code reading the row's tag gets the whole bottle
		// JSONObject.
		convertView.setTag(bottle);

		return convertView;
	}
}
