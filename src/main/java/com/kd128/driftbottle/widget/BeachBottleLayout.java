/*
 * Lays out a changeable number of clickable bottle images in rows of eight, filled from the
 * bottom-right corner leftward and then upward, and reports the index of a tapped bottle to a
 * listener. setBeachBottleCount grows or shrinks the child list and renumbers each child's tag.
 * onLayout places children by index, and onClick turns the tag back into that index.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BeachBottleLayout extends ViewGroup implements View.OnClickListener {
    public IntListener listener;

    public BeachBottleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeachBottleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBeachBottleCount(int count) {
        if (count == getChildCount()) {
            return;
        }
        // Surplus bottles are removed from the front, so the remaining ones shift to lower
        // indices. The tags are renumbered below to match.
        while (getChildCount() > count) {
            removeViewAt(0);
        }
        while (getChildCount() < count) {
            ImageView bottle = new ImageView(getContext());
            bottle.setClickable(true);
            bottle.setFocusable(true);
            bottle.setOnClickListener(this);
            bottle.setImageResource(0x7f0200c7);
            addView(bottle);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTag(i);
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
        // gaps, e.g. width 800 gives bottleWidth 75 and gap about 22.2.
        float bottleWidth = 0.75F * width / 8F;
        float gap = 0.25F * width / 9F;
        // Height keeps a 26:71 width-to-height ratio, so a bottleWidth of 75 gives about 204.8.
        // Rows repeat every 1.2 heights, about 245.8.
        float bottleHeight = bottleWidth * 71F / 26F;
        float rowSpacing = 1.2F * bottleHeight;
        float bottomMargin = height / 50F;
        // Eight bottles per row, laid out from the bottom-right corner
        for (int i = 0; i < count; i++) {
            int row = i / 8;
            int column = i % 8;
            // Column 0 sits at the right edge, one slot-plus-gap in. Width 800 puts bottle 0 at x
            // about 702.8, and bottle 8 starts the next row directly above it.
            float x = width - (column + 1) * (bottleWidth + gap);
            // The margin is 2% of the height, e.g. 20 for a height of 1000.
            float y = height - (bottleHeight + row * rowSpacing + bottomMargin);
            View view = getChildAt(i);
            view.layout((int) x, (int) y, (int) (x + bottleWidth), (int) (y + bottleHeight));
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onIndexChanged((Integer) view.getTag());
        }
    }
}
