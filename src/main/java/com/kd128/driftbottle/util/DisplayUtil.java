/*
 * Converts dp to whole pixels by the screen density, rounding half up: 3 dp at density 1.5 is 4.5,
 * which becomes 5.
 */
package com.kd128.driftbottle.util;

import android.content.Context;

public class DisplayUtil {
	public static int dipToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
