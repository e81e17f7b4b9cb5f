package com.kd128.driftbottle.activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * Pauses image loading while the list flings.
 */
class FriendListScrollListener2 extends PauseOnScrollListener {
    FriendListScrollListener2(ActivityFriendList activity) {
        super(ImageLoader.getInstance(), false, true);
    }
}
