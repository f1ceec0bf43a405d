/*
 * Base activity that keeps a bound connection to SessionTrackingService while started and passes
 * session data (application config, last games, stream filters) from it to subclasses and
 * registered listeners. onCreate finds or adds a headless retained fragment, onStart reuses the
 * connection stored there or binds a new one, and onStop unbinds only when the activity is not
 * being recreated for a configuration change. While started, a local broadcast receiver turns
 * config updates into onSessionInfoChanged plus listener notifications, and turns two error
 * actions into dialogs. The class also wraps runtime permission requests, sending the user to app
 * settings when a permission was asked before and no rationale is offered.
 */
package ru.pelraro.my.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.tracker.MyTracker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.StreamFilter;
import ru.pelraro.my.service.SessionTrackingService;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class SessionTrackingActivity extends FragmentActivity {
	
	/**
	 * Callback for objects that want the current ApplicationConfig each time the session info is
	 * refreshed; the config passed in is null while no binder is connected.
	 */
	public interface SessionListener {
		void onSessionInfoChanged(ApplicationConfig config);
	}
	
	/**
	 * Lives in the retained fragment, so it outlives the activity across configuration changes;
	 * mActivity is swapped through bindToActivity/unbindFromActivity so callbacks only reach the
	 * instance that is currently started.
	 */
	private static class SessionTrackingServiceConnection implements ServiceConnection {

		private SessionTrackingActivity mActivity;

		private SessionTrackingService.ServiceBinder mBinder;
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBinder = (SessionTrackingService.ServiceBinder) service;
			if (mActivity != null)  {
				// Subclasses and listeners are told about the session only if the service already
				// holds a config or games, but onSessionServiceConnected below runs in either
				// case; with no attached activity (between onStop and the next onStart) both are
				// skipped, and the reuse branch in onStart covers that.
				if (mBinder.getApplicationConfig() != null || mBinder.getMyLastGames() != null) {
					mActivity.onSessionInfoChanged();
					mActivity.notifySessionListeners();
				}
				mActivity.onSessionServiceConnected(mBinder);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DebugLog.w(TAG, "onServiceDisconnected");
			this.mBinder = null;
		}
		
		SessionTrackingService.ServiceBinder getBinder() {
			return mBinder;
		}

		public void bindToActivity(SessionTrackingActivity activity) {
			mActivity = activity;
		}
		
		public void unbindFromActivity() {
			mActivity = null;
		}
	}
	
	/**
	 * Adds no views; setRetainInstance keeps this instance, and so its connection field, alive
	 * when the activity is recreated.
	 */
	public static class RetainedFragment extends Fragment {
		
		public SessionTrackingServiceConnection connection;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
	
	public static class VerificationDialog extends AlertDialogFragment implements View.OnClickListener {

		/**
		 * Any click dismisses the dialog; only the positive button also opens
		 * VerificationActivity.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.positive_button)
				startActivity(new Intent(getActivity(), VerificationActivity.class));
			dismiss();
		}
	}

	public static class MrimDisabledDialog extends AlertDialogFragment implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.positive_button) {
				String url = getString(R.string.mrim_pass_change_url);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			dismiss();
		}
	}

	private static final String TAG = SessionTrackingActivity.class.getSimpleName();
	
	private static final String TAG_RETAINED_FRAGMENT = "session_retained_fragment";
	
	private static final String VERIFICATION_DIALOG_TAG = "verification_dialog";
	
	private static final String MRIM_DIALOG_TAG = "mrim_dialog";
	
	/**
	 * Starts true; onStart clears it when the user is neither authorized nor unregistered, and
	 * setSessionTrackingEnabled can clear it before the first onStart.
	 */
	private boolean mSessionTrackingEnabled = true;
	
	/**
	 * Set in onStart and never reset, so setSessionTrackingEnabled throws on any later call.
	 */
	private boolean mSessionTracked;
	
	private List<SessionListener> mSessionListeners;
	
	private DialogFragment mVerificationDialog;
	
	private DialogFragment mMrimDisabledDialog;

	private RetainedFragment mRetainedFragment;

	private SessionTrackingServiceConnection mConnection;

	/**
	 * Single slot: runBeforeFinish replaces any earlier action, and finish runs it on every call.
	 */
	private Runnable mActionBeforeFinish;
	
	private boolean requestPermission;

	private boolean requestSettings;

	private int explanationStrResId;
	
	/**
	 * Registered only between onStart and onStop through LocalBroadcastManager, so it gets
	 * in-process broadcasts only while the activity is started.
	 */
	private BroadcastReceiver mConfigurationUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ru.pelraro.my.CONFIG_UPDATE".equals(action)) {
				// A config update that arrives before the binder is connected is dropped;
				// onServiceConnected does the same notification once the binder arrives.
				if (mConnection != null && mConnection.getBinder() != null) {
					onSessionInfoChanged();
					notifySessionListeners();
				}
			} else if ("ru.pelraro.my.NOT_VERIFIED".equals(action)) {
				handleNotVerifiedError();
			}  else if ("ru.pelraro.my.MRIM_DISABLED".equals(action)) {
				handleMrimDisabledError();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// the retained fragment keeps the service connection across configuration changes
		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity finds the fragment by tag, and with it the live connection;
		// otherwise a new fragment is added, and the field is kept directly so onStart does not
		// depend on the commit having run yet.
		mRetainedFragment = (RetainedFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);
		if (mRetainedFragment == null) {
			mRetainedFragment = new RetainedFragment();
			fm.beginTransaction().add(mRetainedFragment, TAG_RETAINED_FRAGMENT).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (PrefUtils.isAuthorized() || PrefUtils.isUnregUser()) {
			MyTracker.trackLaunchManually(this);
		} else {
			// The receiver is not registered and no service is bound on this path; the flag makes
			// onStop skip unregistering and unbinding to match.
			mSessionTrackingEnabled = false;
			finish();
			return;
		}

		
		if (!mSessionTrackingEnabled) {
			return;
		}
		mSessionTracked = true;

		if (mRetainedFragment.connection != null) {
			mConnection = mRetainedFragment.connection;
			mConnection.bindToActivity(this);
			// The binder may still be null here if the earlier bind has not completed, in which
			// case listeners receive a null config.
			onSessionInfoChanged();
			notifySessionListeners();
		} else {
			mConnection = new SessionTrackingServiceConnection();
			mRetainedFragment.connection = mConnection;
			mConnection.bindToActivity(this);

			// bound over the application context, the same one used for unbinding in onStop
			getApplicationContext().bindService(
					new Intent(this, SessionTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filters = new IntentFilter();
		filters.addAction("ru.pelraro.my.CONFIG_UPDATE");
		filters.addAction("ru.pelraro.my.NOT_VERIFIED");
		filters.addAction("ru.pelraro.my.MRIM_DISABLED");
		localBroadcastManager.registerReceiver(mConfigurationUpdateReceiver, filters);
	}
	
	@Override
	protected void onStop() {
		if (mSessionTrackingEnabled) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.unregisterReceiver(mConfigurationUpdateReceiver);
			mConnection.unbindFromActivity();
            // During a configuration change the binding and the retained connection are kept for
            // the next instance; otherwise both references are cleared so the next onStart binds
            // again.
            if (!isChangingConfigurations()) {
                if (mConnection == null) {
                    DebugLog.e(TAG, "mConnection is null at SessionTrackingActivity.onStop()");
                }
                // same application context as used for binding in onStart
                getApplicationContext().unbindService(mConnection);
                mConnection = null;
                mRetainedFragment.connection = null;
            }
		}

        // Cookies are synced on every stop, including when session tracking is disabled.
        CookieSyncManager.getInstance().sync();

		super.onStop();
	}
	
	@Override
	public void finish() {
		if (mActionBeforeFinish != null) {
			mActionBeforeFinish.run();
		}
		super.finish();
	}
	
	public void runBeforeFinish(Runnable action) {
		mActionBeforeFinish = action;
	}
	
	/**
	 * Returns null whenever the service is not connected; getMyLastGames and getStreamFilters
	 * follow the same rule.
	 */
	public ApplicationConfig getApplicationConfig() {
		if (mConnection != null && mConnection.getBinder() != null) {
			return mConnection.getBinder().getApplicationConfig();
		}
		return null;
	}
	
	protected List<Game> getMyLastGames() {
		if (mConnection != null && mConnection.getBinder() != null) {
			return mConnection.getBinder().getMyLastGames();
		}
		return null;
	}
	
	public List<StreamFilter> getStreamFilters() {
		if (mConnection != null && mConnection.getBinder() != null) {
			return mConnection.getBinder().getStreamFilters();
		}
		return null;
	}
	
	public boolean isBoundToSessionService() {
		return mConnection != null && mConnection.getBinder() != null;
	}
	
	public void addSessionListener(SessionListener listener) {
		if (mSessionListeners == null) {
			mSessionListeners = new LinkedList<SessionListener>();
		}
		// Duplicates are allowed, so a listener added twice is notified twice.
		mSessionListeners.add(listener);
	}
	
	public void removeSessionListener(SessionListener listener) {
		if (mSessionListeners != null) {
			for (Iterator<SessionListener> iterator = mSessionListeners.iterator(); iterator.hasNext();) {
				SessionListener sessionListener = iterator.next();
				// Matches by reference and removes only the first occurrence.
				if (sessionListener == listener) {
					iterator.remove();
					break;
				}
			}
		}
	}
	
	private void notifySessionListeners() {
		if (mSessionListeners != null) {
			for (SessionListener listener : mSessionListeners) {
				// The config is looked up again for each listener, so all of them see the binder's
				// current value.
				listener.onSessionInfoChanged(getApplicationConfig());
			}
		}
	}
	
	protected void onSessionInfoChanged() {
	}
	
	protected void onSessionServiceConnected(SessionTrackingService.ServiceBinder serviceBinder) {
	}
	
	/**
	 * Returns true when nothing needs asking (all granted, or API below 23) and false after a
	 * request has been made; the result then arrives in onRequestPermissionsResult, which reads
	 * the flags set here.
	 */
	public boolean requestPermissions(int requestCode, int explanationStrResId, String... perms) {
		if (Build.VERSION.SDK_INT >= 23) {
			this.explanationStrResId = explanationStrResId;
			this.requestPermission = false;
			this.requestSettings = false;
			for (String perm : perms) {
				if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
					// A denied permission that was never asked, or for which the system still
					// offers a rationale, can be requested normally; one that was asked before
					// with no rationale routes to settings. Example: A granted, B asked before
					// without rationale gives requestSettings true and a request for both.
					if (!PrefUtils.isPermissionRequested(perm) || shouldShowRequestPermissionRationale(perm)) {
						requestPermission = true;
					} else {
						requestSettings = true;
					}
				}
			}
			if (requestPermission || requestSettings) {
				requestPermissions(perms, requestCode);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the request was interrupted, so nothing is recorded and no
		// settings screen is shown.
		if (grantResults.length == 0) {
			return;
		}
		for (String permission : permissions) {
			PrefUtils.onPermissionRequested(permission);
		}
		// requestSettings comes from the most recent requestPermissions call; in that case the
		// settings screen opens whatever the grant results are.
		if (requestSettings) {
			if (explanationStrResId != 0) {
				Toast.makeText(this, explanationStrResId, Toast.LENGTH_SHORT).show();
			}
			Utils.openAppSettings(this);
		} else {
			// onRequestedPermissionsGranted runs only when every result is granted; a single
			// denial returns silently.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			onRequestedPermissionsGranted(requestCode, permissions, grantResults);
		}
	}

	protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
		DebugLog.d(TAG, "Permission request: " + requestCode 
				+ " perm: " + Arrays.toString(permissions)
				+ " result: " + Arrays.toString(grantResults));
	}

	private void handleNotVerifiedError() {
		// A new dialog is shown unless the previous one is still resumed, so repeated broadcasts
		// do not stack dialogs on screen.
		if (mVerificationDialog == null || !mVerificationDialog.isResumed()) {
			Bundle args = new AlertDialogFragment.Builder()
					.setMessage(R.string.not_verified_error_message)
					.setPositiveButton(R.string.btn_verify).setNeutralButton(R.string.btn_verify_later)
					.getArguments();
			mVerificationDialog = new VerificationDialog();
			mVerificationDialog.setArguments(args);
			mVerificationDialog.show(getSupportFragmentManager(), VERIFICATION_DIALOG_TAG);
		}
	}

	private void handleMrimDisabledError() {
		if (mMrimDisabledDialog == null || !mMrimDisabledDialog.isResumed()) {
			Bundle args = new AlertDialogFragment.Builder()
					.setMessage(R.string.mrim_dialog)
					.setPositiveButton(R.string.mrim_dialog_change_button).setNeutralButton(R.string.cancel)
					.getArguments();
			mMrimDisabledDialog = new MrimDisabledDialog();
			mMrimDisabledDialog.setArguments(args);
			mMrimDisabledDialog.show(getSupportFragmentManager(), MRIM_DIALOG_TAG);
		}
	}
	
	public boolean isSessionTrackingEnabled() {
		return mSessionTrackingEnabled;
	}

	/**
	 * Takes effect only when called before the first onStart, since onStart reads the flag once to
	 * decide whether to bind.
	 */
	public void setSessionTrackingEnabled(boolean enabled) {
		if (mSessionTracked) {
			throw new IllegalStateException("Can only disable session tracking before call to onStart");
		}
		mSessionTrackingEnabled = enabled;
	}
	
	public void onLanguageChanged() {
		if (mConnection != null && mConnection.getBinder() != null) {
			mConnection.getBinder().updateStreamFilters();
		}
	}
}
