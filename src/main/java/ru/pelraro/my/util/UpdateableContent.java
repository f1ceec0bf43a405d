/*
 * Keeps, for each content kind, the last time it changed in memory, starting at class load.
 * logUpdate records a change. needUpdate tells a screen whether its own load time predates that
 * change.
 */
package ru.pelraro.my.util;

import android.util.Log;

public enum UpdateableContent {
	Photo,
	Micropost,
	Friend,
	Thread,
	Comments, Games, MyVideo, Groups,
	;
	private long mLastUpdate = System.currentTimeMillis();
	private static final String TAG = UpdateableContent.class.getSimpleName();

	public static boolean needUpdate(long timestamp, UpdateableContent... types) {
		// Returns true at the first type that needs an update, and false when the list is empty.
		for (UpdateableContent type : types) {
			boolean res = type.needUpdate(timestamp);
			if (res) return true;
		}
		return false;
	}

	public void logUpdate() {
		mLastUpdate = System.currentTimeMillis();
		Log.d(TAG, "Updated " + this + " at " + mLastUpdate);
	}

	public boolean needUpdate(long timestamp) {
		Log.d(TAG, "Checking " + this + " against " + timestamp);
		// A zero or negative timestamp never needs an update. Otherwise a load time earlier than
		// the last logUpdate does, so a load at 1000 after an update at 2000 returns true.
		return timestamp > 0 && timestamp < mLastUpdate;
	}
}
