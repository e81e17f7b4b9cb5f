/*
 * ImageView whose measured height follows the aspect ratio given through the two setters. Height
 * becomes the measured width times height over width, and the default measurement stands until
 * both values are positive.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixImageView extends ImageView {
	/**
	 * 因为原始图片的大小是固定的，
	 * 通过原始图片的宽度 x 原始图片的高度/原始图片的宽度 = ImageView的高度，
	 * 可以根据原始图片的宽度，计算出ImageView的高度，这样ImageView的高度可以自适应
	 */
	private int imageHeight;
	private int imageWidth;

	public FixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTheImageHeight(int height) {
		imageHeight = height;
	}

	public void setTheImageWidth(int width) {
		imageWidth = width;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// With 400 by 300 set and a measured width of 200, the height is (300/400)*200 = 150; the
		// setters take effect at the next measure pass.
		if (imageHeight > 0 && imageWidth > 0) {
			// 拿到ImageView通过代码与xml文件设定的宽度
			int width = getMeasuredWidth();

			// 计算得到ImageView的高度
			int height = (int) (((float) imageHeight / imageWidth) * width);

			// 设定测量结果
			setMeasuredDimension(width, height);
		}
	}
}
