/*
 * A dialog item listener that copies the given content, as text, to the system clipboard when the
 * first item is chosen; any other item does nothing.
 */
package com.kd128.driftbottle.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

class CopyTextClickListener implements DialogInterface.OnClickListener {

    final ActivityFriendChat chat;
    private final Object content;

    CopyTextClickListener(ActivityFriendChat activity, Object content) {
        this.chat = activity;
        this.content = content;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                ClipboardManager cm = (ClipboardManager) chat
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Concatenating with an empty string turns a null content into the text "null"
                // instead of throwing.
                cm.setText(content + "");
                break;
            default:
                break;
        }
    }
}
