/*
 * Turns the rounded-corner image into a circle by setting the corner radius to half its larger
 * side after every layout.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CircleImageView extends RoundImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context) {
        super(context);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        // For example, 200 by 100 gives a radius of 100, and a 120 square gives 60.
        setRectRadius(width <= height ? height / 2 : width / 2);//截取圆形
    }
}
