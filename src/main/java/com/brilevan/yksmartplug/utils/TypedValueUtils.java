/*
 * Converts dp to whole pixels by the display density, rounded half up: 10 dp at density 2.75 gives
 * 28 px.
 */
package com.brilevan.yksmartplug.utils;

import android.content.Context;
import android.util.TypedValue;

public class TypedValueUtils {

	public static int dipToPixel(Context context, int dip) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()) + 0.5f);
	}
}
