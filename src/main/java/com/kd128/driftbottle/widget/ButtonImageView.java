/*
 * Gives an image a pressed look by putting a contrast-raising colour filter on its drawable while
 * a touch is down, and removing it on release or cancel. The filter is built once in the
 * constructor and reused for every press. Touch events still go on to the superclass, so normal
 * click handling is kept.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ButtonImageView extends RoundImageView {

    ColorMatrixColorFilter colorFilter;

    public ButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    void initPaints() {
        ColorMatrix matrix = new ColorMatrix();
        setContrastMatrix(matrix, 0.2777778F);
        colorFilter = new ColorMatrixColorFilter(matrix);
    }

    /**
     * Scales RGB by 1+contrast about mid-grey so 127.5 stays put; e.g. contrast 0.28 gives scale
     * 1.28 and offset about -35.4. Alpha is unchanged.
     */
    private static void setContrastMatrix(ColorMatrix matrix, float contrast) {
        float scale = contrast + 1.0F;
        float offset = (-0.5F * scale + 0.5F) * 255F;
        matrix.set(new float[]{
                scale, 0.0F, 0.0F, 0.0F, offset, 0.0F, scale, 0.0F, 0.0F, offset,
                0.0F, 0.0F, scale, 0.0F, offset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The filter is set on the drawable itself, so invalidate is needed to repaint the
                // view with it.
                getDrawable().setColorFilter(colorFilter);
                invalidate();
                break;

            // A release or a cancelled press clears the filter.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getDrawable().clearColorFilter();
                invalidate();
                break;
        }
        // The result comes from the superclass, so consuming the event and firing clicks behave as
        // in the base view.
        return super.onTouchEvent(event);
    }
}
