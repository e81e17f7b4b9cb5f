/*
 * A pager whose swiping can be switched off and back on at run time.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EnableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public EnableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //禁用时不处理滑动事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled, the pager neither takes moves away from its children nor
        // consumes its own. Touches therefore reach child views as they would in a plain
        // container, and the short circuit skips the superclass call.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public boolean getPagingEnabled() {
        return this.pagingEnabled;
    }
}
