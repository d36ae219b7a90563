/*
 * Parses color strings for Android views. parseColor gives 0 for an unparsable color, and
 * getColorStateList builds a ColorStateList from a normal color plus an optional highlight color.
 */
package com.brilevan.yksmartplug.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorUtils {


	public static int parseColor(String value) {
		try {
			return Color.parseColor(value);
		} catch (Throwable tr) {
			// ignore
		}
		return 0;
	}
	
	public static ColorStateList getColorStateList(String[] value) {
		
		int[][] status = null;
		int[] colors = null;
		if (value.length > 1) {
			try {
				status = new int[4][];
				colors = new int[4];
				status[0] = new int[] { android.R.attr.state_pressed };
				colors[0] = Color.parseColor(value[1]);
				status[1] = new int[] { android.R.attr.state_focused };
				colors[1] = Color.parseColor(value[1]);
				status[2] = new int[] { android.R.attr.state_selected };
				colors[2] = Color.parseColor(value[1]);
				// The empty state set matches every state, so it goes last, since ColorStateList
				// picks the first matching entry. For {"#FFFFFF","#FF0000"}, pressed, focused or
				// selected views get red and all others get white.
				status[3] = new int[] {};
				colors[3] = Color.parseColor(value[0]);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		} else {
			try {
				status = new int[1][];
				colors = new int[1];
				status[0] = new int[] {};
				colors[0] = Color.parseColor(value[0]);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}

		return new ColorStateList(status, colors);
	}
}
