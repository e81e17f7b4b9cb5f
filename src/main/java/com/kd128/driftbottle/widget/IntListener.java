/*
 * Single-method callback that receives an int when an index changes.
 */
package com.kd128.driftbottle.widget;

public interface IntListener {
	void onIndexChanged(int value);
}
