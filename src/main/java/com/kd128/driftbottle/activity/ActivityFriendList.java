/*
 * Shows a two-tab list. The friend tab loads through SessionListLoadTask and the request tab
 * through FriendListLoadTask; showingFriends remembers the tab so onResume reloads the same one.
 * Rows come from friendList via FriendListAdapter. Tapping a row opens ActivityFriendChat with the
 * row JSON as the "friend" extra, and on the request tab it also starts a FriendSyncThread. A long
 * press opens a three-item dialog handled by FriendActionDialogListener. While resumed, the
 * activity listens to MessageService and raises unread counts; a DRIFT_SESSION_CHANGE receiver
 * stays registered from onCreate to onDestroy.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.kd128.driftbottle.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.kd128.driftbottle.service.MessageListener;
import com.kd128.driftbottle.service.MessageService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 漂流瓶会话列表和回复漂流瓶列表的显示界面
 */
public class ActivityFriendList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageListener {
	private ListView listView;
    BroadcastReceiver sessionReceiver;
    /**
     * 是否显示好友列表
     */
    boolean showingFriends = true;

    FriendListAdapter friendAdapter;

    /**
     * Entries are JSON objects; onMessage matches their "_id" against the sender and updates
     * "unread_count".
     */
    public List friendList = new ArrayList();

    Button friendTab;
    Button requestTab;
    
    // 查看好友左按钮，查看申请右按钮
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.friend_list);
        friendTab = (Button) findViewById(R.id.friend_save_button);
        requestTab = (Button) findViewById(R.id.drop_bottle_cancel_button);
        friendTab.setSelected(true);
        friendTab.setOnClickListener(this);
        requestTab.setOnClickListener(this);

        listView = (ListView) this.findViewById(R.id.chat_message_listview);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        friendAdapter = new FriendListAdapter(this, this);
        listView.setAdapter(friendAdapter);
        this.findViewById(R.id.close_message_button).setOnClickListener(this);
        this.findViewById(R.id.recreation_select_all_button).setOnClickListener(this);
        // The null check stops a second registration; onDestroy unregisters it and sets it back to
        // null.
        if (sessionReceiver == null) {
            final IntentFilter filter = new IntentFilter("DRIFT_SESSION_CHANGE");
            sessionReceiver = new FriendListReceiver(this);
            this.registerReceiver(sessionReceiver, filter);
        }
    }

    protected void onDestroy() {
        this.unregisterReceiver(sessionReceiver);
        sessionReceiver = null;
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Messages are only counted while the screen is in front; onPause removes the listener.
        MessageService.addListener(this);
        if (showingFriends) {
            loadFriends();
        } else {
            loadRequests();
        }
    }

    public void onPause() {
        super.onPause();
        MessageService.removeListener(this);
    }

    void loadFriends() {
        // The flag is set before the task starts, so a later onResume reloads this same tab.
        showingFriends = true;
        new SessionListLoadTask(this).executeTask(new Void[] {});
    }

    void loadRequests() {
        showingFriends = false;

        new FriendListLoadTask(this).executeTask(new Void[] {});
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_message_button) {
            this.finish();
            this.overridePendingTransition(R.anim.activity_slide_right_in,R.anim.activity_slide_right_out);
        } else if (v.getId() == R.id.friend_save_button) {
            loadFriends();
            View btn = this.findViewById(R.id.recreation_select_all_button);
            // INVISIBLE hides the add button but keeps its space in the layout.
            btn.setVisibility(View.INVISIBLE);
            friendTab.setSelected(true);
            friendTab.setTextColor(this.getResources().getColor(R.color.button_longclick_bg_color));
            requestTab.setSelected(false);
            requestTab.setTextColor(this.getResources().getColor(R.color.button_text_color));
        } else if (v.getId() == R.id.drop_bottle_cancel_button) {
            loadRequests();
            this.findViewById(R.id.recreation_select_all_button).setVisibility(View.VISIBLE);
            friendTab.setSelected(false);
            friendTab.setTextColor(this.getResources().getColor(R.color.button_text_color));
            requestTab.setSelected(true);
            requestTab.setTextColor(this.getResources().getColor(R.color.button_longclick_bg_color));
        } else if(v.getId() == R.id.recreation_select_all_button){
            Intent intent = new Intent(this, ActivityFriendAdd.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
            this.overridePendingTransition(R.anim.activity_slide_right_in,R.anim.activity_slide_right_out);
            return true;
        }
        return false;
    }

    public void onItemClick(AdapterView parent, final View view, final int position, long id) {
        openChat((JSONObject) friendAdapter.getItem(position));
    }

    final void openChat(JSONObject json) {
        Intent intent = new Intent(this, ActivityFriendChat.class);
        intent.putExtra("friend", json.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);

        // The sync thread runs only for rows opened from the request tab.
        if (!showingFriends) {
            new FriendSyncThread(this, json).start();
        }
    }

    public boolean onItemLongClick(AdapterView parent, final View view, final int position,
            long id) {
        // The dialog takes the friend from the row view's tag, while onItemClick uses the adapter
        // item at that position.
        final JSONObject friend = (JSONObject) view.getTag();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[3];
        items[0] = this.getResources().getString(R.string.handle_watchuser_request_accept);
        items[1] = this.getResources().getString(R.string.chat_message_delete_friend);
        items[2] = this.getResources().getString(R.string.drop_bottle_share_cancel);
        builder.setItems(items, new FriendActionDialogListener(this, friend));
        
        try {
            final AlertDialog ad = builder.create();
            ad.show();
        } catch (Exception e) {
             e.printStackTrace();
        }

        return true;
    }

    public boolean onMessage(JSONObject msg) {
        try {
            final String fun = msg.optString("fun");
            if (fun.equals("msg")) {
                String from = msg.optString("from");

                // The loop does not stop at a match, so duplicate ids each get their own
                // increment.
                for (int i = 0; i < friendList.size(); i++) {
                    JSONObject friend = (JSONObject) friendList.get(i);
                    if (from.equals(friend.optString("_id"))) {
                        int unread = friend.optInt("unread_count", 0);
                        
                        friend.remove("unread_count");
                        // Example: a count of 2 becomes 3, and a missing count becomes 1.
                        friend.put("unread_count", unread + 1);                        
                        friendAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Returning false leaves the message unclaimed; any exception above is swallowed.
        return false;
    }

    public boolean onAck(JSONObject msg, int state, String err) {
        return false;
    }
}
