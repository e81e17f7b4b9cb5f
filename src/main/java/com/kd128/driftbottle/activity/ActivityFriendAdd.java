/*
 * Friend-add list screen: a FriendAddListAdapter fills the ListView, and a scroll listener is
 * attached to it. A tap opens ActivityFriendChat with the row's friend JSON as the friend extra. A
 * long press offers add, remove and quit actions through FriendAddConfirmListener. Both the back
 * button and the hardware back key close the screen with the same slide-right transition.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityFriendAdd extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    public List friends = new ArrayList();
    int selectedPosition = 0;
    private FriendAddListAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendadd);

        listView = (ListView) this.findViewById(R.id.list);
        listView.setOnScrollListener(new FriendListScrollListener(this));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        adapter = new FriendAddListAdapter(this, this);
        listView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            overridePendingTransition(R.anim.slide_right_in,
                    R.anim.slide_right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count zero) is handled; other keys return false,
        // leaving them unhandled here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(R.anim.slide_right_in,
                    R.anim.slide_right_out);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row's JSONObject comes from the adapter by position and goes to the chat screen as a
        // JSON string.
        openFriendChat((JSONObject) adapter.getItem(position));
    }

    final void openFriendChat(JSONObject friend) {
        Intent intent = new Intent(this, ActivityFriendChat.class);
        intent.putExtra("friend", friend.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position,
                                   long id) {
        // Unlike a tap, a long press reads the friend from the row view's tag, so the row view
        // must carry that JSONObject.
        JSONObject friend = (JSONObject) view.getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new CharSequence[]{this.getResources().getString(R.string.alert_action_addfriendtolist), this.getResources().getString(R.string.alert_action_removefriendfromlist), this.getResources().getString(R.string.aalert_btn_quit)},
                new FriendAddConfirmListener(this, friend));

        // If the dialog cannot be created or shown, the error is only printed. Returning true
        // consumes the long press, so a tap does not also fire.
        try {
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }
}
