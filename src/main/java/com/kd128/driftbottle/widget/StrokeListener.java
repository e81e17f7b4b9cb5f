/*
 * Callback that receives each added point's coordinates and the end of a stroke.
 */
package com.kd128.driftbottle.widget;

public interface StrokeListener {
	void onPointAdded(float x, float y);

	void onStrokeEnd();
}
