package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ButtonImageView extends RoundImageView {

    ColorMatrixColorFilter colorFilter;

    public ButtonImageView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initPaints();
    }

    void initPaints() {
        ColorMatrix colormatrix = new ColorMatrix();
        // A contrast of about 0.28 makes the pressed image visibly stronger.
        setContrastMatrix(colormatrix, 0.2777778F);
        colorFilter = new ColorMatrixColorFilter(colormatrix);
    }

    /**
     * Scales RGB by 1+f about mid-grey so 127.5 stays put; e.g. f 0.28 gives scale 1.28 and offset
     * about -35.4. Alpha is unchanged.
     */
    private static void setContrastMatrix(ColorMatrix colormatrix, float f) {
        float f1 = f + 1.0F;
        float f2 = (-0.5F * f1 + 0.5F) * 255F;
        colormatrix.set(new float[]{
                f1, 0.0F, 0.0F, 0.0F, f2, 0.0F, f1, 0.0F, 0.0F, f2,
                0.0F, 0.0F, f1, 0.0F, f2, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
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
        return super.onTouchEvent(motionevent);
    }
}
