/*
 * Base service that sorts the current network into none, slow mobile, fast mobile or Wi-Fi, and
 * keeps the result in a static field that can be read without an instance. The state is worked out
 * again on create, on each start command and on each connectivity broadcast, always while holding
 * the connection lock. Subclasses get the previous value through onConnectionStateChanged. The
 * broadcast path also calls notifyAll on that lock, so threads waiting on getConnectionLock() wake
 * up when connectivity changes. Subclasses can hold a CPU wake lock and a Wi-Fi lock through
 * lockSystemLocks, and stopService removes the receiver registered in onCreate.
 */
package ru.pelraro.my.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import ru.pelraro.my.util.ConnectionUtils;
import ru.pelraro.my.util.DebugLog;

public class ConnectionAwareService extends Service {
	public static enum ConnectionState {
		NONE,
		MOBILE_SLOW,
		MOBILE_FAST,
		WIFI
	}
    protected static final String TAG = "ConnectionAwareService";
    private static final String LOCK_TAG = "my_world_upload_lock";

	/**
	 * Static, so it is shared by every instance, and it stays null until setConnectionState first
	 * runs.
	 */
	private static ConnectionState mConnectionState;
	
    protected Object mConnectionLock = new Object();

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			DebugLog.d(TAG, "Connection state updated: " + !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			// The new state is stored before waiters on the lock are woken, so a woken thread
			// reads the updated value.
			synchronized (mConnectionLock) {
				setConnectionState();
				mConnectionLock.notifyAll();
			}
        }
    };
	
	protected void setConnectionState() {
		ConnectionState oldConnectionState = null;
		
		if (mConnectionState != null) {
			// Saves the previous state before it is overwritten. On the very first run it stays
			// null, and the hook receives that null.
			oldConnectionState = ConnectionState.values()[mConnectionState.ordinal()];
		}

		NetworkInfo info = ConnectionUtils.getNetworkInfo();
		if (info != null && info.isConnectedOrConnecting()) {
			if (info.getType() ==  ConnectivityManager.TYPE_WIFI) {
				mConnectionState = ConnectionState.WIFI;
			} else {
				// Networks other than Wi-Fi are graded by ConnectionUtils from their type and
				// subtype.
				if (ConnectionUtils.isConnectionFast(info.getType(),info.getSubtype())) {
					mConnectionState = ConnectionState.MOBILE_FAST;
				} else {
					mConnectionState = ConnectionState.MOBILE_SLOW;
				}
			}
		} else {
			// No active network, or one that is neither connected nor connecting, counts as NONE.
			mConnectionState = ConnectionState.NONE;
		}

		onConnectionStateChanged(oldConnectionState);
	}

	protected void onConnectionStateChanged(ConnectionState oldConnectionState) {
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		synchronized (mConnectionLock) {
			setConnectionState();
		}
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (mConnectionLock) {
			setConnectionState();
		}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
	
	protected void stopService() {
        DebugLog.d(TAG, "Stop Service");

        try {
            unregisterReceiver(mConnectivityReceiver);
        }  catch (IllegalArgumentException e) {
            DebugLog.w(TAG, "Receiver unregistered while trying to unregister it");
        }
	}
	
	protected void lockSystemLocks(boolean useLocks) {
        DebugLog.d(TAG, "Locks locked: " + useLocks);
		
		if (useLocks) {
			// Both locks are created together whenever either one is missing.
			if ((mWakeLock == null) || (mWifiLock == null)) {
				createLocks();
			}
			
			// The isHeld check before acquire keeps each lock at a single hold, so one release in
			// the false branch frees it.
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
			
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
		} else {
			if (!useLocks) {
				if ((mWakeLock != null) && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
			}
		}
	}
	
	private void createLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG + "_cpu");
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, LOCK_TAG + "_wifi");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public Object getConnectionLock() {
		return mConnectionLock;
	}
	
	/**
	 * Also returns true while the state is still null, that is, before any instance has run
	 * setConnectionState.
	 */
	public static boolean isConnected() {
		return (mConnectionState != ConnectionState.NONE);
	}
	
	public static ConnectionState getConnectionState() {
		return mConnectionState;
	}
}
