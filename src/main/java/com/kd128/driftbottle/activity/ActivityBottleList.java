/*
 * Shows the user's bottles in a list that can be switched between three modes, and opens a chat or
 * an action menu for a chosen entry. Each mode switch starts a BottleListLoader task with a mode
 * number; that task and BottleListAdapter fill the list through the public bottles field. Each row
 * carries its bottle as a JSONObject tag, which the click and long-click handlers read back. The
 * header buttons toggle a popup menu in the same handler that picks the mode.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kd128.driftbottle.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.kd128.driftbottle.database.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityBottleList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	BottleListAdapter adapter;
	private ListView listView;
	/**
	 * Read once when the activity object is created, so openChat compares against the user id
	 * stored at that moment.
	 */
	String myUserId = Preferences.getInstance().getUserId();

	public List bottles = new ArrayList();

	void showThrown() {
		loadBottles(2);
	}

	void showPicked() {
		loadBottles(3);
	}

	void showHistory() {
		loadBottles(1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_bottle_list);

		listView = ((ListView) this.findViewById(R.id.listView));
		// Image loading pauses while the list is flung, but not during an ordinary touch scroll.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		adapter = new BottleListAdapter(this, this);
		listView.setAdapter(adapter);

		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.findViewById(R.id.btnMenu).setOnClickListener(this);
		this.findViewById(R.id.btnThrown).setOnClickListener(this);
		this.findViewById(R.id.btnHistory).setOnClickListener(this);
		this.findViewById(R.id.btnPicked).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the front reloads the thrown mode, whichever mode was showing before.
		this.showThrown();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Modes: 1 history, 2 thrown, 3 picked. The list is filled by the loader task, not here.
	 */
	void loadBottles(int mode) {
		new BottleListLoader(this, mode).execute(new Void[0]);
	}

	@Override
	public void onItemClick(AdapterView a, View v, int i, long l) {
		// The bottle comes from the row view's tag rather than the adapter position, so every row
		// must be tagged with its JSONObject.
		JSONObject item = (JSONObject) v.getTag();
		openChat(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		} else {
			if (v.getId() == R.id.btnThrown) {
				showThrown();
			}
			if (v.getId() == R.id.btnHistory) {
				showHistory();
			}
			if (v.getId() == R.id.btnPicked) {
				showPicked();
			}
			// Any button other than back reaches this toggle, the mode buttons included. Picking a
			// mode from an open menu therefore also closes it, while btnMenu alone just flips it.
			View menu = this.findViewById(R.id.popMenu);
			int state = menu.getVisibility();
			menu.setVisibility(state == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event of a held key is handled; every other key returns false
		// without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
			handled = true;
		}
		return handled;
	}

	void openChat(JSONObject item) {
		Intent intent = new Intent(this, ActivityFriendChat.class);
		// optString returns an empty string for a missing key, so picked_by is never null here,
		// and an unpicked bottle shows up as empty.
		String throwed_by = item.optString("throwed_by");
		String picked_by = item.optString("picked_by");

		String who;
		if (myUserId.equals(throwed_by))
			if (picked_by != null && picked_by.length() > 0)
				who = picked_by;
			else
				return;
		else
			who = throwed_by;

		intent.putExtra("other_user_id", who);
		this.startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
	}

	@Override
	public boolean onItemLongClick(AdapterView adapter, View view, int position, long id) {
		JSONObject item = (JSONObject) view.getTag();

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// Item order matters: BottleItemClickListener gets index 0 for the set-read entry, 1 for
		// delete and 2 for cancel, along with the bottle.
		ab.setItems(new CharSequence[] { this.getResources().getString(R.string.menu_set_read), this.getResources().getString(R.string.menu_delete), this.getResources().getString(R.string.cancel) },
		new BottleItemClickListener(this, item));
		// A failure to show the dialog is printed and swallowed. True is returned either way,
		// which consumes the long press so the item click does not fire as well.
		try {
			ab.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
}
