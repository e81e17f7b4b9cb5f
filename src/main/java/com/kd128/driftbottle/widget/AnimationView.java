package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each visible sprite with its bitmap centred on the pivot; pivotY counts up from the bottom
 * edge of the view.
 */
public class AnimationView extends View {
    public List bottles = new ArrayList();
    Matrix matrix = new Matrix();

    public AnimationView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i = getHeight();
        getWidth();
        super.onDraw(canvas);
        for (int k = 0; k < bottles.size(); k++) {
            AnimationSprite animationsprite = (AnimationSprite) bottles.get(k);
            if (animationsprite.visible) {
                canvas.save();
                matrix.reset();
                // The pre* calls apply in reverse order: rotate about the bitmap centre, then
                // scale, then move to the pivot.
                matrix.preTranslate(animationsprite.pivotX, i - animationsprite.pivotY);
                matrix.preScale(animationsprite.scale, animationsprite.scale);
                matrix.preRotate(animationsprite.rotation);
                canvas.concat(matrix);
                // Offsetting by half the bitmap size puts the pivot at the bitmap centre, so
                // rotation and scale happen about it.
                canvas.drawBitmap(animationsprite.bitmap, -animationsprite.bitmap.getWidth() / 2, -animationsprite.bitmap.getHeight() / 2, null);
                canvas.restore();
            }
        }

    }
}
