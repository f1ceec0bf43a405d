/*
 * Loads the native library when the class is first used, exposing key getters and a bitmap blur.
 */
package ru.pelraro.my.util;

import android.graphics.Bitmap;

public class JniUtils {
	static {
		System.loadLibrary("native");
	}

	public static native String getPrivateKey();
	public static native String getSecretKey();
	public static native void blur(Bitmap source, Bitmap destination, int radius);
}
