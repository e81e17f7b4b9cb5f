/*
 * Per-frame step given elapsed milliseconds; returning false stops the animation loop.
 */
package com.kd128.driftbottle.widget;

public interface FrameCallback {
	boolean onFrame(AnimationView view, long elapsed);
}
