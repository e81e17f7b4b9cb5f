/*
 * Binds each JSON entry in the friend-add screen's friends list to a row of the main list layout,
 * showing avatar, name, address, time, unread badge and mark. A row is inflated only when no old
 * view is passed in, and every field is set again on each bind, so a reused row keeps no stale
 * values. Count, item and id all read that same list, with the position used as the id.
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

class FriendAddListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    final ActivityFriendAdd friendAddActivity;

    public FriendAddListAdapter(ActivityFriendAdd activity, Context context) {
        friendAddActivity = activity;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.activity_main_list_item, parent, false);
        }
        JSONObject session = (JSONObject) friendAddActivity.friends
                .get(position);
        // The JSON entry is stored as the row's tag, so a listener can get it back from the view.
        view.setTag(session);
        long ct = session.optLong("ct");
        String avatar = session.optString("avatar");
        String name = session.optString("name");
        String code = session.optString("country_code");
        String address = session.optString("address");
        int count = session.optInt("unread_count");
        int mark = session.optInt("mark");
        ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
        // The placeholder is set first, so a recycled row does not keep the previous avatar while
        // a new image loads, or when there is neither an avatar nor a country code.
        avatarView.setImageResource(R.drawable.avatar_placeholder);
        // A missing key gives an empty string and a JSON null gives "null", and both count as no
        // avatar. The country code is then lower-cased for the flag URL, so "CN" becomes "cn".
        if (avatar != null && avatar.length() > 0 && !"null".equals(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, avatarView);
        } else if (code != null && code.length() > 0) {
            // no avatar: fall back to the country image
            ImageLoader.getInstance().displayImage(ApiClient.getFlagUrl(code.toLowerCase()), avatarView);
        }
        ((TextView) view.findViewById(R.id.name)).setText(name);
        ((TextView) view.findViewById(R.id.address)).setText(address);
        ((TextView) view.findViewById(R.id.time)).setText(formatTime(ct));
        TextView unreadCount = ((TextView) view.findViewById(R.id.unreadCount));
        unreadCount.setText("" + count);
        // A count of zero hides the badge; a count of 3 shows "3".
        unreadCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

        // Only a mark value of 1 shows the mark; a missing key reads as 0 and hides it.
        view.findViewById(R.id.mark).setVisibility(mark == 1 ? View.VISIBLE : View.GONE);
        return view;
    }

    String formatTime(long time) {
        // Unlike the chat rows, this format includes the year. A new formatter is built on each
        // call, using the default locale and time zone.
        return new SimpleDateFormat("yyyy MM/dd HH:mm").format(new Date(time));
    }

    @Override
    public int getCount() {
        return friendAddActivity.friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friendAddActivity.friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
