/*
 * Feeds a list of other apps from the activity's appList. Each JSON entry's logo, name and
 * description are bound into a recycled view_app_item row. The activity's list is read live, so
 * MoreAppsLoadTask swaps appList and then calls notifyDataSetChanged.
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

import org.json.JSONObject;

class MoreAppsAdapter extends BaseAdapter {
	final ActivityMoreApps activity;
	LayoutInflater inflater;

	public MoreAppsAdapter(ActivityMoreApps activity, Context base) {
		super();
		this.activity = activity;
		inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return activity.appList.size();
	}

	@Override
	public Object getItem(int pos) {
		return activity.appList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position serves as the id, so ids are only valid for the current list.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View item;

		if (convertView == null) {
			item = inflater.inflate(R.layout.view_app_item, parent, false);
		} else {
			item = convertView;
		}

		JSONObject app = (JSONObject) activity.appList.get(pos);
		// The row keeps its app JSON as its tag, so code that holds only the view can read it
		// back.
		item.setTag(app);

		String logoUrl = app.optString("logo");
		String appName = app.optString("name");
		String desc = app.optString("description");

		ImageView logo = (ImageView) item.findViewById(R.id.item_img);
		// The placeholder is reset first so a recycled row does not keep the previous app's logo
		// until the new one loads.
		logo.setImageResource(R.drawable.ic_image_loading_s);
		ImageLoader.getInstance().displayImage(logoUrl, logo);

		TextView name = (TextView) item.findViewById(R.id.item_name);
		name.setText(appName);

		// In this layout, the item_loc view holds the app's description.
		TextView description = (TextView) item.findViewById(R.id.item_loc);
		description.setText(desc);

		return item;
	}
}
