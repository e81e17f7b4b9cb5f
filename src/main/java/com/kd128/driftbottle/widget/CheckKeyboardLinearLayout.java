/*
 * Reports through a listener, on every measure pass, whether the offered height is smaller than
 * the current laid-out height, and treats a shrink as the keyboard being shown.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 判断键盘是否显示的LinearLayout
 *
 */
public class CheckKeyboardLinearLayout extends LinearLayout {

    BooleanListener listener;

    public CheckKeyboardLinearLayout(Context context,
                                     AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * 重写onMeasure，根据测量高度与当前高度判断键盘是否显示
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (listener != null) {
            // This runs before super.onMeasure, so getHeight still returns the previous layout
            // height. A height of 1800 against a new 1000 reports true, and equal heights report
            // false.
            listener.onStateChanged(getHeight() > height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setShowOrHideListener(BooleanListener listener) {
        this.listener = listener;
    }

}
