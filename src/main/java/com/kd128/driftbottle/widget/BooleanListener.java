/*
 * Single-method callback that receives a boolean state when it changes.
 */
package com.kd128.driftbottle.widget;

public interface BooleanListener {
	void onStateChanged(boolean state);
}
