/*
 * Draws every visible sprite in a caller-filled list, with each bitmap centred on its pivot,
 * scaled and rotated. Callers must invalidate the view after changing the list.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnimationView extends View {
    public List bottles = new ArrayList();
    Matrix matrix = new Matrix();

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        super.onDraw(canvas);
        for (int i = 0; i < bottles.size(); i++) {
            AnimationSprite sprite = (AnimationSprite) bottles.get(i);
            if (sprite.visible) {
                canvas.save();
                matrix.reset();
                // Because each call pre-multiplies, the bitmap is rotated first, then scaled, then
                // moved. Subtracting pivotY from the height makes pivotY 0 the bottom edge.
                matrix.preTranslate(sprite.pivotX, height - sprite.pivotY);
                matrix.preScale(sprite.scale, sprite.scale);
                matrix.preRotate(sprite.rotation);
                canvas.concat(matrix);
                canvas.drawBitmap(sprite.bitmap, -sprite.bitmap.getWidth() / 2, -sprite.bitmap.getHeight() / 2, null);
                canvas.restore();
            }
        }

    }
}
