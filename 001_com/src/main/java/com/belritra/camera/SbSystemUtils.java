/*
 * Converts dp to pixels by display density: 10 dp at 1.5 gives 15.
 */
package com.belritra.camera;

import android.content.Context;

public class SbSystemUtils {

	public static float pxFromDp(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
