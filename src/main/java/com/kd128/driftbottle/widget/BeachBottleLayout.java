package com.kd128.driftbottle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BeachBottleLayout extends ViewGroup implements View.OnClickListener {
    public IntListener listener;

    public BeachBottleLayout(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public BeachBottleLayout(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
    }

    /**
     * Removing from index 0 and then retagging keeps tags equal to child indices, which onClick
     * reports to the listener.
     */
    public void setBeachBottleCount(int i) {
        if (i == getChildCount()) {
            return;
        }
        while (getChildCount() > i) {
            removeViewAt(0);
        }
        while (getChildCount() < i) {
            ImageView imageview = new ImageView(getContext());
            imageview.setClickable(true);
            imageview.setFocusable(true);
            imageview.setOnClickListener(this);
            imageview.setImageResource(0x7f0200c7);
            addView(imageview);
        }
        for (int j = 0; j < getChildCount(); j++) {
            getChildAt(j).setTag(Integer.valueOf(j));
        }

        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }

        int height = bottom - top;
        int width = right - left;
        // Three quarters of the width is shared by eight bottle slots and one quarter by nine
        // gaps, e.g. width 800 gives f 75 and f1 about 22.2.
        float f = 0.75F * (float) width / 8F;
        float f1 = 0.25F * (float) width / 9F;
        // Bottle height keeps a 26:71 width-to-height ratio; rows are spaced 1.2 bottle heights
        // apart.
        float f2 = f * 71F / 26F;
        float f3 = 1.2F * f2;
        // Bottom margin is one fiftieth of the layout height.
        float f4 = (float) height / 50F;
        // Eight bottles per row, laid out from the bottom-right corner
        for (int i = 0; i < count; i++) {
            int j = i / 8;
            int k = i % 8;
            float f5 = (float) width - (float) (k + 1) * (f + f1);
            float f6 = (float) height - (f2 + (float) j * f3 + f4);
            View view = getChildAt(i);
            view.layout((int) f5, (int) f6, (int) (f5 + f), (int) (f6 + f2));
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The tag was set in setBeachBottleCount; a child added by other means has no tag and
            // this cast would fail.
            listener.onIndexChanged(((Integer) view.getTag()).intValue());
        }
    }
}
