/*
 * Turns the chat activity's list of JSON messages into list rows. It picks one of ten layouts by
 * sender and message type, so own and friend rows for text, picture, image, location and voice
 * each have their own recyclable view type. getView fills each row's time, avatar, progress,
 * send-state and content from the message and from the activity's user id, avatars and pending
 * map. The activity handles clicks and long clicks on the row's buttons. The message JSON is
 * stored as the tag of the content and send-state views, so those listeners can read it back.
 */
package com.kd128.driftbottle.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * This is shared with the activity: each call reads the activity's messages, ids, avatars and
     * pending maps directly instead of keeping copies.
     */
    final ActivityFriendChat chat;

    /**
     * The context is not stored, because inflation uses the activity's own layout inflater.
     */
    public ChatMessageAdapter(ActivityFriendChat chat, Context context) {
        this.chat = chat;
    }

    /**
     * Matches the ten types 0 to 9 that getItemViewType returns; adding a type means raising this
     * count as well.
     */
    private final int maxViewTypes = 10;

    @Override
    public int getCount() {
        return chat.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return chat.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // even types are the user's own messages, odd types the friend's
    @Override
    public int getItemViewType(int position) {
        JSONObject message = (JSONObject) chat.messages.get(position);
        String from = message.optString("from");
        String msgT = message.optString("msg_t");
        // The comparison starts from myUserId, so that id must not be null. A message with no from
        // field gives an empty string and is treated as the friend's.
        if (chat.myUserId.equals(from)) {
            // A missing or unrecognised msg_t falls back to the text type, 0 or 1, but none of the
            // content branches in getView fill such a row.
            return "txt".equals(msgT) ? 0
                    : "jsonpicture".equals(msgT) ? 2
                    : "image".equals(msgT) ? 4 : "location".equals(msgT) ? 6
                    : "voice".equals(msgT) ? 8 : 0;
        }
        return "txt".equals(msgT) ? 1
                : "jsonpicture".equals(msgT) ? 3 : "image".equals(msgT) ? 5
                : "location".equals(msgT) ? 7 : "voice".equals(msgT) ? 9
                : 1;
    }

    /**
     * Own messages (even types) use the chat_from_* layouts and friend messages (odd types) use
     * the chat_to_* ones; any other value gives 0.
     */
    private int getLayoutRes(int viewType) {
        int layoutRes = 0;
        switch (viewType) {
            case 0:
                layoutRes = R.layout.chat_from_text;
                break;
            case 1:
                layoutRes = R.layout.chat_to_text;
                break;
            case 2:
                layoutRes = R.layout.chat_from_jsonpicture;
                break;
            case 3:
                layoutRes = R.layout.chat_to_jsonpicture;
                break;
            case 4:
                layoutRes = R.layout.chat_from_image;
                break;
            case 5:
                layoutRes = R.layout.chat_to_image;
                break;
            case 6:
                layoutRes = R.layout.chat_from_map;
                break;
            case 7:
                layoutRes = R.layout.chat_to_map;
                break;
            case 8:
                layoutRes = R.layout.chat_from_voice;
                break;
            case 9:
                layoutRes = R.layout.chat_to_voice;
                break;
            default:
                break;
        }
        return layoutRes;
    }

    @Override
    public int getViewTypeCount() {
        return maxViewTypes;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows themselves are not selectable; all interaction goes through the buttons that get
        // listeners in getView.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject message = (JSONObject) chat.messages.get(position);
        // The layout is only needed when inflating; a passed-in view already has this type,
        // because the list recycles views per view type.
        int layoutRes = getLayoutRes(getItemViewType(position));
        // Listeners are attached only once, at inflation, since one activity handles every row and
        // tells rows apart by the tags set below.
        if (view == null) {
            view = chat.getLayoutInflater().inflate(layoutRes,
                    parent, false);
            View sendButton = view.findViewById(R.id.send_state);
            View contentButton = view.findViewById(R.id.content_button);
            View avatarButton = view.findViewById(R.id.avatar);

            // Not every layout has each of these views, so each one is checked for null.
            if (sendButton != null) {
                sendButton.setOnClickListener(chat);
            }
            if (contentButton != null) {
                contentButton.setOnClickListener(chat);
                contentButton.setOnLongClickListener(chat);
            }
            if (avatarButton != null) {
                avatarButton.setOnClickListener(chat);
            }
        }

        String id = message.optString("_id");
        String from = message.optString("from");
        String msgT = message.optString("msg_t");
        Object msgC = message.opt("msg_c");
        long ct = message.optLong("ct");
        long sended = message.optLong("sended");
        // The tag is reset on every bind, so a recycled row always hands out its current message.
        View contentButton = view.findViewById(R.id.content_button);
        if (contentButton != null) {
            contentButton.setTag(message);
        }
        // the time is shown only when it differs from the previous message
        TextView time = (TextView) view.findViewById(R.id.time);
        String last = null;
        // Times are compared at minute precision. For example, messages sent at 10:05:10 and
        // 10:05:50 on the same day both format as the same text, so only the first shows it.
        if (position > 0) {
            last = formatTime(((JSONObject) getItem(position - 1))
                    .optLong("ct"));
        }
        String current = formatTime(ct);
        if (last == null || !last.equals(current)) {
            time.setVisibility(View.VISIBLE);
            time.setText(current);
        } else {
            time.setVisibility(View.GONE);
        }
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        if (chat.myUserId.equals(from)) {
            if (chat.myAvatar != null && chat.myAvatar.length() > 0) {
                ImageLoader.getInstance().displayImage(chat.myAvatar, avatar);
            } else {
                avatar.setImageResource(R.drawable.default_avatar);
            }
            avatar.setTag(chat.myAvatar);
        } else {
            // A literal "null" string, which optString gives for a JSON null, counts as having no
            // friend avatar.
            if (chat.friendAvatar != null && chat.friendAvatar.length() > 0
                    && !"null".equals(chat.friendAvatar)) {
                ImageLoader.getInstance().displayImage(chat.friendAvatar, avatar);
            } else {
                avatar.setImageResource(R.drawable.default_avatar);
            }
            avatar.setTag(chat.friendAvatar);
        }
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        // When the message id is in pendingMessages, the row shows the spinner and this view is
        // recorded in pendingViews under that id.
        if (chat.pendingMessages.containsKey(id)) {
            progress.setVisibility(View.VISIBLE);
            chat.pendingViews.put(id, view);
        } else {
            progress.setVisibility(View.GONE);
        }
        ImageButton sendState = (ImageButton) view.findViewById(R.id.send_state);
        // A nonzero sended value shows the send-state button and tags it with the message.
        // Otherwise the tag is cleared, so a reused row cannot report an older message.
        if (sended != 0) {
            sendState.setVisibility(View.VISIBLE);
            sendState.setTag(getItem(position));
        } else {
            sendState.setVisibility(View.GONE);
            sendState.setTag(null);
        }
        // Concatenating with an empty string makes a null content show as "null" instead of
        // throwing.
        if ("txt".equals(msgT)) {

            ((TextView) view.findViewById(R.id.content_button)).setText(msgC
                    + "");
        }
        // The placeholder is set before loading, so a recycled row does not show the previous
        // picture in the meantime. The content goes through ApiClient.resolveUrl before it is
        // loaded.
        if ("image".equals(msgT)) {
            ImageView image = (ImageView) view
                    .findViewById(R.id.thumbImage);
            // default image
            image.setImageResource(R.drawable.default_image);
            ImageLoader.getInstance().displayImage(
                    ApiClient.resolveUrl(msgC + ""), image);
        }
        if ("location".equals(msgT)) {
            TextView address = (TextView) view
                    .findViewById(R.id.map_address);
            // Content that is not a JSON object leaves the address text as it was.
            if (msgC instanceof JSONObject) {
                JSONObject content = (JSONObject) msgC;
                address.setText(content.optString("address") + "");
            }
        }
        if ("jsonpicture".equals(msgT)) {
            ImageView image = (ImageView) view
                    .findViewById(R.id.thumbImage);
            // default image
            image.setImageResource(R.drawable.default_image);
            ImageLoader.getInstance().displayImage(
                    ApiClient.resolveUrl(msgC + ""), image);
        }

        return view;
    }

    /**
     * Builds a new formatter on each call, using the default locale and time zone; ct is read as
     * epoch milliseconds.
     */
    String formatTime(long time) {
        return new SimpleDateFormat("MM/dd HH:mm").format(new Date(time));
    }


}
