package ru.pelraro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;

/**
 * Small shared helpers of the sign-up screens: a callback with two values, an operation run off
 * the main thread that reports back on it, an alert and a list menu.
 */
public class St {

	/**
	 * A callback handed two values. The int it returns is for the caller's own use.
	 */
	public static abstract class UniObserver {
		/**
		 * Values an operation stores for the call; SyncAsycOper passes them to OnObserver.
		 */
		public Object m_param1;
		public Object m_param2;

		public abstract int OnObserver(Object p1, Object p2);
	}

	/**
	 * Runs makeOper on a worker thread, then calls the observer on the main thread with the
	 * values makeOper left in m_param1 and m_param2.
	 */
	public static abstract class SyncAsycOper {
		private final UniObserver m_observer;

		public SyncAsycOper(UniObserver observer) {
			m_observer = observer;
		}

		public abstract void makeOper(UniObserver observer);

		public void startAsync() {
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				@Override
				public void run() {
					makeOper(m_observer);
					main.post(new Runnable() {
						@Override
						public void run() {
							m_observer.OnObserver(m_observer.m_param1, m_observer.m_param2);
						}
					});
				}
			}, "SyncAsycOper").start();
		}
	}

	/**
	 * Shows text under title with one OK button. Unless bCancelable, only OK closes it. observer,
	 * if given, hears DialogInterface.BUTTON_POSITIVE when OK is pressed.
	 */
	public static void UserAlert(Context c, String text, String title, boolean bCancelable,
			final UniObserver observer) {
		new AlertDialog.Builder(c)
				.setTitle(title)
				.setMessage(text)
				.setCancelable(bCancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (observer != null) {
							observer.OnObserver(which, null);
						}
					}
				})
				.show();
	}

	/**
	 * Shows the adapter's items as a list under title (none when null). The observer hears the
	 * picked position, or -1 when the menu is closed without a pick.
	 */
	public static void CustomMenu(Context c, ListAdapter adapter, String title,
			final UniObserver observer) {
		new AlertDialog.Builder(c)
				.setTitle(title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						observer.OnObserver(which, null);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						observer.OnObserver(-1, null);
					}
				})
				.show();
	}
}
