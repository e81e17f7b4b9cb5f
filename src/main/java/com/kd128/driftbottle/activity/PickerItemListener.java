package com.kd128.driftbottle.activity;

/**
 * Listener of AvatarPickActivity's picker dialog: AvatarSourceListener's items, 0 gallery, 1 camera.
 */
class PickerItemListener extends AvatarSourceListener {
    PickerItemListener(AvatarPickActivity activity) {
        super(activity);
    }
}
