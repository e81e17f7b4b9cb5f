/*
 * Runs a one-to-one chat with a single friend. onCreate reads the friend from the launching
 * intent, either from a JSON "friend" extra or from a bare "other_user_id", then loads history and
 * shows the shared messages list through ChatMessageAdapter. Each outgoing message (txt,
 * jsonpicture, location, image or voice) is built in sendMessage, appended to messages, recorded
 * in pendingMessages under its "_id", and handed to a MessageSendTask. As a MessageService
 * listener, onAck then marks the message with "sended" and updates its row view from pendingViews,
 * while onMessage appends incoming messages from this friend. Picture, location and voice content
 * comes back through onActivityResult; camera photos come through the crop flow of
 * AvatarPickActivity, whose file name lives in lastFileName.
 */
package com.kd128.driftbottle.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageListener;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.util.DisplayUtil;
import com.kd128.driftbottle.widget.CheckKeyboardLinearLayout;
import com.kd128.media.VoicePlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天会话窗口
 */
public class ActivityFriendChat extends AvatarPickActivity implements
        MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLongClickListener, MessageListener {
    /**
     * Identity of the chat partner. friendId must be non-empty or onCreate finishes; friendAvatar
     * is also compared with avatar view tags in onClick to tell the friend's avatar from the
     * user's own.
     */
    String friendId;
    String friendAvatar;
    String friendName;

    /**
     * myUserId decides, in the voice animation methods, whether a message counts as the user's
     * own.
     */
    String myUserId;
    String myAvatar;

    /**
     * Messages still waiting for an ack, keyed by "_id". dispatchMessage puts each entry and onAck
     * removes it.
     */
    Map pendingMessages = new HashMap();
    /**
     * 发送中的消息视图，消息ack消息回来后，需要修改界面
     */
    Map pendingViews = new HashMap();

    /**
     * Holds 400 px only until onCreate replaces it with a value based on the screen width.
     */
    int bubbleMaxWidth = 400;

    ChatMessageAdapter chatAdapter;
    EditText inputEdit;
    ListView messageList;

    /**
     * Every sent or received message is appended here in arrival order; onDestroy uses its size to
     * decide on pruning.
     */
    public List messages = new ArrayList();

    // file name of the last camera image, kept across activity recreation
    String lastFileName;

    /**
     * Request codes matched in onActivityResult; they must differ from the base class's
     * REQUEST_CROP or results would be misrouted.
     */
    final int requestPicture = 101;
    final int requestLocation = 102;
    final int requestVoice = 103;

    /**
     * Keeps the camera file name across recreation, because onActivityResult for REQUEST_CROP needs
     * it after the camera returns.
     */
    protected void onSaveInstanceState(Bundle outState) {
        // The key "lastfname" must match the key read back in onCreate and onRestoreInstanceState.
        outState.putString("lastfname", lastFileName);
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lastFileName = savedInstanceState.getString("lastfname");
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here as well, because onCreate runs before onRestoreInstanceState and the crop
        // result may need the name earlier.
        if (savedInstanceState != null) {
            lastFileName = savedInstanceState.getString("lastfname");
        }
        this.getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.chat_main);
        // Example: a 1080 px wide display where dipToPx(80) gives 240 leaves bubbles capped at 840
        // px.
        bubbleMaxWidth = this.getWindowManager().getDefaultDisplay().getWidth() - DisplayUtil.dipToPx(this, 80.0F);
        voicePlayer = new VoicePlayer(this);

        myUserId = Preferences.getInstance().getUserId();
        myAvatar = Preferences.getInstance().getAvatar();

        JSONObject friend = null;
        // A missing extras bundle, missing extra or invalid JSON is swallowed and leaves friend
        // null, so the other_user_id path is used instead.
        try {
            friend = new JSONObject(getIntent().getExtras().getString("friend"));

        } catch (Exception e) {
        }
        if (friend != null) {
            friendId = friend.optString("_id");
            friendAvatar = friend.optString("avatar");
            friendName = friend.optString("name");
            // Only drops the key from this local copy of the friend JSON.
            friend.remove("isDelete");
        } else {
            friendId = getIntent().getExtras().getString("other_user_id");
        }
        // With no id there is no one to chat with; the early return also means the listener is
        // never registered.
        if (friendId == null || friendId.length() == 0) {
            finish();
            return;
        }

        // With no avatar, for example when only other_user_id was given, friend info is fetched by
        // FriendInfoLoadTask and the name label is not set here.
        if (friendAvatar == null || "".equals(friendAvatar)) {
            loadFriendInfo();
        } else {
            ((TextView)findViewById(R.id.chat_name)).setText(friendName);
        }

        messageList = (ListView) this.findViewById(R.id.chat_message_listview);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.listview_footer, null, false);
        // The footer is added before setAdapter, which older Android list views require for
        // footers.
        messageList.addFooterView(footer);
        chatAdapter = new ChatMessageAdapter(this, this);
        messageList.setAdapter(chatAdapter);
        inputEdit = (EditText) this.findViewById(R.id.chat_message_input_edittext);
        this.findViewById(R.id.send_message_button).setOnClickListener(this);
        this.findViewById(R.id.close_message_button).setOnClickListener(this);
        this.findViewById(R.id.add_more_button).setOnClickListener(this);

        this.findViewById(R.id.chat_more_picture_button).setOnClickListener(this);
        this.findViewById(R.id.chat_more_location_button).setOnClickListener(this);
        this.findViewById(R.id.chat_more_camera_button).setOnClickListener(this);
        this.findViewById(R.id.chat_more_voice_button).setOnClickListener(this);

        this.findViewById(R.id.avatar_btn).setOnClickListener(this);

        CheckKeyboardLinearLayout mainLayout = (CheckKeyboardLinearLayout)findViewById(R.id.chat_main_layout);
        mainLayout.setShowOrHideListener(new ChatStateListener(this));

        loadHistory();

        // Registered last, once the adapter exists; onDestroy removes it again.
        MessageService.addListener(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        MessageService.removeListener(this);
        voicePlayer.release();
        // Pruning example: with 350 messages, the "it" value of the message at index 50 is passed
        // to ClearMessagesTask, so the newest 300 mark the cut.
        if (messages.size() > 300) {
            long beforeTime = ((JSONObject) messages.get(messages.size() - 300))
                    .optLong("it");

            new ClearMessagesTask(this, beforeTime).executeTask(new Void[] {});
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows when returning, for instance from the image viewer or a voice capture.
        chatAdapter.notifyDataSetChanged();
    }

    public void onPause() {
        super.onPause();

    }

    void loadFriendInfo() {
        new FriendInfoLoadTask(this).executeTask(new Void[] {});
    }

    void loadHistory() {
        new MessageLoadTask(this).executeTask(new Void[] {});
    }

    /**
     * Dropping "sended" resets the message to the sending state. It is not added to messages again
     * because it is already in the list.
     */
    void resendMessage(JSONObject msg) {
        msg.remove("sended");
        dispatchMessage(msg);
    }

    /**
     * The random UUID "_id" is the key onAck matches on. "ct" is the local send time in
     * milliseconds, and msg_c may be a String or a JSONObject depending on msg_t.
     */
    void sendMessage(String msg_t, Object msg_c) {
        try {
            JSONObject json = new JSONObject();
            json.put("_id", UUID.randomUUID().toString());
            json.put("fun", "msg");
            json.put("from", Preferences.getInstance().getUserId());
            json.put("to", friendId);
            json.put("msg_t", msg_t);
            json.put("msg_c", msg_c);
            json.put("ct", System.currentTimeMillis());

            messages.add(json);
            dispatchMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is registered as pending before the send task starts, so an ack for it always
     * finds the entry.
     */
    void dispatchMessage(JSONObject msg) {
        pendingMessages.put(msg.optString("_id"), msg);
        this.chatAdapter.notifyDataSetChanged();
        String msg_t = msg.optString("msg_t");
        Object msg_c = msg.opt("msg_c");

        new MessageSendTask(this, msg_t, msg_c, msg).executeTask(new Void[] {});
    }

    /*
     * ==================================================================
     * =====================重写AvatarPickActivity事件以处理上传图片
     */
    @Override
    public String getCropAvatarPath() {
        // Each crop gets a new file name, which is remembered for REQUEST_CROP in
        // onActivityResult.
        lastFileName = UUID.randomUUID().toString() + ".jpg";
        return ApiClient.getFileInAppDir(lastFileName).getAbsolutePath();
    }

    @Override
    public String getCropSaveText() {
        return this.getResources().getString(R.string.chat_image_text_custom);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picture editor returns its file name in the "fname" extra.
        if (requestCode == requestPicture && resultCode == RESULT_OK) {
            String text = data.getExtras().getString("fname");
            sendMessage("jsonpicture", text);
        }
        if (requestCode == requestLocation && resultCode == RESULT_OK) {
            try {
                String loc = data.getExtras().getString("location");
                // The location comes back as a JSON string; if parsing fails, the error is only
                // printed and nothing is sent.
                JSONObject json = new JSONObject(loc);
                sendMessage("location", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The cropped camera photo; the image path comes from lastFileName, not from the intent.
        if (REQUEST_CROP == requestCode && resultCode == RESULT_OK) {
            sendMessage("image", lastFileName);
        }
        // The audio capture activity also returns its file name in "fname".
        if (requestCode == requestVoice && resultCode == RESULT_OK) {
            String text = data.getExtras().getString("fname");
            sendMessage("voice", text);
        }
    }

    // 隐藏软键盘
    private void hideKeyboard() {
        // Does nothing when no view has focus or the focused view has no window token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onClick(View v) {
        if(v.getId() == R.id.avatar_btn){
            Intent intent = new Intent(this, GuyInformationActivity.class);
            intent.putExtra("other_user_id", friendId);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        }else if(v.getId() == R.id.avatar){
            // Only an avatar whose tag equals friendAvatar opens the profile; taps on the user's
            // own avatar are ignored.
            String tag = (String) v.getTag();
            if(tag!=null && tag.equals(friendAvatar)){
                Intent intent = new Intent(this, GuyInformationActivity.class);
                intent.putExtra("other_user_id", friendId);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        }else if(v.getId() == R.id.chat_more_picture_button){
            Intent pickerIntent = new Intent(this, FingerTextPictureActivity.class);
            startActivityForResult(pickerIntent, requestPicture);
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.activity_hold);
            toggleMorePanel();
        }else if(v.getId() == R.id.chat_more_location_button){
            Intent pickerIntent = new Intent(this, GoogleLocationMapActivity.class);
            startActivityForResult(pickerIntent, requestLocation);
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.activity_hold);
            toggleMorePanel();
        }else if(v.getId() == R.id.chat_more_camera_button){
            // The photo result arrives later as REQUEST_CROP in onActivityResult, using the name
            // from getCropAvatarPath.
            startCamera();
            toggleMorePanel();
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.activity_hold);
        }else if(v.getId() == R.id.chat_more_voice_button){
            Intent pickerIntent = new Intent(this, ActivityAudioCapture.class);
            startActivityForResult(pickerIntent, requestVoice);
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.activity_hold);
            toggleMorePanel();
        }else if(v.getId() == R.id.close_message_button){
            this.finish();
            this.overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_right_out);
        }else if(v.getId() == R.id.send_message_button){
            String text = inputEdit.getText().toString();
            // Whitespace-only input is ignored, but non-blank text is sent untrimmed.
            if (text.trim().length() == 0) {
                return;
            }
            sendMessage("txt", text);
            inputEdit.setText("");
        }else if(v.getId() == R.id.add_more_button){
            hideKeyboard();
            toggleMorePanel();
        }else if(v.getId() == R.id.content_button){
            // Message content views carry their message JSON as the tag; msg_t selects a player,
            // map or image viewer.
            Object tag = v.getTag();
            if (tag != null && tag instanceof JSONObject) {
                JSONObject json = (JSONObject) tag;
                String msg_t = json.optString("msg_t");
                Object msg_c = json.opt("msg_c");
                if ("voice".equals(msg_t)) {
                    // Concatenating with "" turns msg_c into a string, so a missing value becomes
                    // "null".
                    voicePlayer.play(ApiClient.resolveUrl("" + msg_c),
                            new VoicePlayRunnable(this, v));
                } else if ("location".equals(msg_t)) {
                    Intent intent = new Intent(this,
                            GoogleLocationMapActivity.class);
                    intent.putExtra("location", msg_c.toString());
                    startActivity(intent);
                } else if ("jsonpicture".equals(msg_t) || "image".equals(msg_t)) {
                    Intent intent = new Intent(this, ActivityImageViewer.class);
                    intent.putExtra("uri", ApiClient.resolveUrl(msg_c.toString()));
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
                }
            }
        }else if(v.getId() != R.id.avatar && v.getId() == R.id.send_state){
            // The send_state button gets its message tag in onAck when a send fails; tapping it
            // resends that same object.
            Object tag = v.getTag();
            if (tag != null && tag instanceof JSONObject) {
                JSONObject msg = (JSONObject) tag;
                resendMessage(msg);
            }
        }
    }

    // 切换更多面板显示隐藏状态
    private void toggleMorePanel() {
        View morePanel = findViewById(R.id.chat_message_more_panel);
        if (morePanel.getVisibility() == View.VISIBLE) {
            morePanel.setVisibility(View.GONE);
        } else {
            morePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only acks for messages addressed to this friend are claimed (return true). State 0 counts as
     * success: "sended" becomes 0 and the retry button is hidden. Any other state sets "sended" to
     * 1 and shows the retry button.
     */
    public boolean onAck(JSONObject msg, int state, String err) {
        String to = msg.optString("to");
        if (friendId.equals(to)) {
            String msgId = msg.optString("_id");
            // Removing the entry makes a second ack for the same id find nothing and leave the
            // views alone.
            JSONObject pendingMsg = (JSONObject) pendingMessages.remove(msgId);
            if (pendingMsg != null) {
                try {
                    // The old value is removed first, then the new one is put.
                    pendingMsg.remove("sended");
                    pendingMsg.put("sended", state != 0 ? 1 : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A message may have no registered row view; then only the JSON is updated and the
                // adapter shows it on the next redraw.
                View pendingView = (View) pendingViews.remove(msgId);
                if (pendingView != null) {
                    ProgressBar progress = (ProgressBar) pendingView.findViewById(R.id.progress);
                    progress.setVisibility(View.GONE);

                    ImageButton btn = (ImageButton) pendingView.findViewById(R.id.send_state);
                    btn.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
                    btn.setTag(pendingMsg);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onMessage(JSONObject msg) {
        String fun = msg.optString("fun");
        String from = msg.optString("from");
        // Messages from any other sender are left unclaimed by returning false.
        if (!friendId.equals(from)) {
            return false;
        }
        messages.add(msg);
        chatAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled, closing with a slide animation. Other keys
        // return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
            this.overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_right_out);
            return true;
        }
        return false;
    }

    /**
     * Created on first use in playVoice and reused afterwards through reset.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Created in onCreate and released in onDestroy; voice bubbles are played through it from
     * onClick.
     */
    VoicePlayer voicePlayer;
    private View playingView;
    private String playingPath;

    /**
     * Requires playingView to be set and tagged with its message JSON. The drawable depends on
     * whether the user sent the message, and it must be an AnimationDrawable for the cast to work.
     */
    private void startVoiceAnimation() {
        TextView view = (TextView) playingView.findViewById(R.id.voice_imageview);
        JSONObject json = (JSONObject) playingView.getTag();
        if (myUserId.equals(json.optString("from"))) {
            view.setBackgroundResource(R.drawable.voiceplay_receiver);
        } else {
            view.setBackgroundResource(R.drawable.voiceplay_sender);
        }
        AnimationDrawable ad = (AnimationDrawable) view.getBackground();
        ad.start();
    }

    /**
     * Stops the animation if one is running, then puts back a still bubble image for the sender
     * side.
     */
    private void stopVoiceAnimation() {
        TextView view = (TextView) playingView.findViewById(R.id.voice_imageview);
        Drawable d = view.getBackground();
        if (d instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) d;
            ad.stop();
        }
        JSONObject json = (JSONObject) playingView.getTag();
        if (myUserId.equals(json.optString("from"))) {
            view.setBackgroundResource(R.drawable.bubble_sender_voiceplay_3);
        } else {
            view.setBackgroundResource(R.drawable.bubble_sender_voiceplay_0);
        }
    }

    @SuppressWarnings("unused")
    void playVoice(View view, String path) throws IOException {
        if(path==null){
            return;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, this.getResources().getString(R.string.sdcard_not_exist),
                    Toast.LENGTH_SHORT).show();
        } else {
            playingView = view;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    stopVoiceAnimation();
                }
            } else {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setDataSource(path);
                    playingPath = path;
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    startVoiceAnimation();
                }
                else if (!mediaPlayer.isPlaying()) {
                    if (path == playingPath) {
                        mediaPlayer.start();
                    } else {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(path);
                        playingPath = path;
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        startVoiceAnimation();
                    }
                }
            }
        }
    }

    /**
     * Playback ending returns the bubble currently in playingView to its still image.
     */
    public void onCompletion(MediaPlayer mp) {
        stopVoiceAnimation();
    }

    /**
     * Any view with a JSON tag consumes the long click. Text messages get a copy or cancel dialog,
     * while voice and other types do nothing. Views without a JSON tag return false.
     */
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof JSONObject) {
            JSONObject json = (JSONObject) tag;
            String msg_t = json.optString("msg_t");
            Object msg_c = json.opt("msg_c");
            if ("voice".equals(msg_t)) {
            } else if ("txt".equals(msg_t)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                CharSequence[] items = new CharSequence[2];
                items[0] = this.getResources().getString(R.string.chat_message_copy_text);
                items[1] = this.getResources().getString(R.string.drop_bottle_share_cancel);
                builder.setItems(items, new CopyTextClickListener(this, msg_c));
                try {
                    AlertDialog ad = builder.create();
                    ad.show();
                } catch (Exception e) {
                    Log.e("ImagePickupActivity", Log.getStackTraceString(e));
                }
            }
            return true;
        }
        return false;
    }


}
