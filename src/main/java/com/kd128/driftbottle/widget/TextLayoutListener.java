/*
 * Receives the measured width, the row count and the cursor position from drawWords.
 */
package com.kd128.driftbottle.widget;

public interface TextLayoutListener {
	void onLayoutMeasured(float width, int lines);
	void onCursorPosition(float x, float y);
}
