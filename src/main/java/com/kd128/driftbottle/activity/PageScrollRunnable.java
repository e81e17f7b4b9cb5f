/*
 * Moves the setup pager to its second page with animation, unless that page is already showing.
 */
package com.kd128.driftbottle.activity;

class PageScrollRunnable implements Runnable {
    final AvatarLoadTask task;

    PageScrollRunnable(AvatarLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.activity.pager.getCurrentItem() != 1)
            task.activity.pager.setCurrentItem(1, true);
    }
}
