/*
 * ImageView clipped to a rounded rectangle. draw() paints a white rounded rectangle into an
 * offscreen layer as a mask. It then draws the image in a second layer whose paint uses SRC_IN, so
 * only image pixels inside the rectangle survive. The bounds are refreshed on each layout, and the
 * radius starts at 6 dp converted to pixels.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
	private final RectF bounds = new RectF();
	private float radius = 6; /** 圆角矩形半径 */
	private final Paint maskPaint = new Paint();
	private final Paint fillPaint = new Paint();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public RoundImageView(Context context) {
		super(context);
		initPaints();
	}

	private void initPaints() {
		maskPaint.setAntiAlias(true);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		fillPaint.setAntiAlias(true);
		fillPaint.setColor(0xFFFFFFFF);

		// The default radius is in dp and becomes px here; setRectRadius takes raw px.
		radius = radius * getResources().getDisplayMetrics().density;
	}

	/**
	 * Takes pixels, not dp, and repaints with the new corner radius.
	 */
	public void setRectRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = getWidth();
		int h = getHeight();
		bounds.set(0, 0, w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		// The white rounded rect is drawn into its own layer to act as the shape mask.
		canvas.saveLayer(bounds, fillPaint, Canvas.ALL_SAVE_FLAG);
		canvas.drawRoundRect(bounds, radius, radius, fillPaint);
		// When this layer is composited, SRC_IN keeps the image only where the mask has alpha, so
		// the corners become transparent.
		canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
		super.draw(canvas);
		canvas.restore();
	}
	
}
