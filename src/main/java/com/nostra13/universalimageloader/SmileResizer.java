/*
 * Doubles a bitmap's width and height on screens with a display density above 1, and returns the
 * source bitmap unchanged otherwise or when any step throws.
 */
package com.nostra13.universalimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class SmileResizer {

	private static float sScaleFactor = -1;

	public static Bitmap resize(Context ctx, Bitmap src) {
		Bitmap ret = src;
		try {
			// -1 marks the density as not yet read, so it is read once and then reused by every
			// later call.
			if (sScaleFactor == -1) {
				DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				sScaleFactor = metrics.density;
			}
			if (sScaleFactor > 1) {
				int width = src.getWidth() * 2;
				int height = src.getHeight() * 2;
				ret = Bitmap.createScaledBitmap(src, width, height, false);
			}
		} catch (Exception e) {
			// fall back to the original bitmap
		}
		return ret;
	}
}
