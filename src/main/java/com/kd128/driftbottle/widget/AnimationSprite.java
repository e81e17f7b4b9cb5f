/*
 * Holds a bitmap plus its visibility, pivot, scale and rotation as public fields.
 */
package com.kd128.driftbottle.widget;

import android.graphics.Bitmap;

public class AnimationSprite {
	public Bitmap bitmap;
	public boolean visible = true;
	public float pivotX = 50;
	public float pivotY = 50;
	public float scale = 1.0f;
	public float rotation = 0;
}
