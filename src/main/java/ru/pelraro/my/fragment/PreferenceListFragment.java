/*
 * Shows a settings list built from an XML preference resource without a PreferenceFragment. It
 * creates a PreferenceManager by reflection, inflates the resource into a PreferenceScreen, and
 * binds that screen to a ListView that onCreate inflates and onCreateView returns. Binding runs
 * through a Handler message, so repeated requests collapse into one pending bind. Stop, destroy
 * and activity-result callbacks are forwarded to the manager by reflection. A language change
 * switches the locale and restarts the activity; other watched changes make onPause re-register
 * push settings on the server.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fcm.FcmRegistrationService;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.LocalBannerUtil;
import ru.pelraro.my.util.LocaleManager;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class PreferenceListFragment extends BaseListFragment implements
		Preference.OnPreferenceChangeListener, AlertDialogFragment.AlertDialogFragmentClickListener{

	private static final String TAG = "PreferenceListFragment";

	/**
	 * Passed to the reflected PreferenceManager constructor as its first request code; results of
	 * requests the manager starts come back through onActivityResult.
	 */
	private static final int FIRST_REQUEST_CODE = 100;
	private static final int MSG_BIND_PREFERENCES = 0;

	private Context mContext;
	private PreferenceManager mPreferenceManager;
	private ListView lv;
	/**
	 * Set by onPreferenceChange for any key other than the language key; onPause reads and clears
	 * it, so server registration runs at most once per pause.
	 */
	private boolean updateNeeded = false;
	/**
	 * Preference XML inflated in onCreate; saved under "xml" in onSaveInstanceState and read back
	 * in onCreate, so it survives recreation.
	 */
	private int xmlId = R.xml.prefs_notification;

	/**
	 * Queues a bind unless one is already pending, so calls from onCreate, setPreferenceScreen and
	 * onCreateView before the handler runs produce a single bindPreferences.
	 */
	private void postBindPreferences() {
		if (mHandler.hasMessages(MSG_BIND_PREFERENCES))
			return;
		mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
	}

	/**
	 * Attaches the current screen to the list; with "scroll_down" true in the arguments it selects
	 * the last row, which is the footer, e.g. index 7 when 7 preference rows plus the footer give
	 * a count of 8.
	 */
	private void bindPreferences() {
		final PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null && lv != null) {
			preferenceScreen.bind(lv);
		}
		if (lv != null) {
			final Bundle arguments = getArguments();
			if (arguments != null) {
				boolean scrollDown = arguments.getBoolean("scroll_down", false);
				if (scrollDown) {
					lv.setSelection(lv.getCount() - 1);
				}
			}
		}
	}

	/**
	 * Calls the declared (Activity, int) constructor through reflection and points the manager at
	 * a named shared preferences file; any reflection failure is printed and yields null.
	 */
	private PreferenceManager onCreatePreferenceManager() {
		try {
			Constructor<?> preferenceManagerCtor = PreferenceManager.class
					.getDeclaredConstructor(Activity.class, Integer.TYPE);
			preferenceManagerCtor.setAccessible(true);
			PreferenceManager preferenceManager = (PreferenceManager) preferenceManagerCtor
					.newInstance(getActivity(), FIRST_REQUEST_CODE);
			preferenceManager.setSharedPreferencesName("ru.pelraro.my.shared-pref");
			return preferenceManager;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	/**
	 * Reads the manager's current screen through its declared getPreferenceScreen method; returns
	 * null before anything is inflated or if reflection fails.
	 */
	public PreferenceScreen getPreferenceScreen() {
		try {
			Method inflateFromResourceMethod = PreferenceManager.class
					.getDeclaredMethod("getPreferenceScreen");
			inflateFromResourceMethod.setAccessible(true);
			return (PreferenceScreen) inflateFromResourceMethod
					.invoke(mPreferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The manager's setPreferences reports whether the screen changed; a rebind is queued only on
	 * a change to a non-null screen.
	 */
	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		try {
			Method inflateFromResourceMethod = PreferenceManager.class
					.getDeclaredMethod("setPreferences",
							PreferenceScreen.class);
			inflateFromResourceMethod.setAccessible(true);
			boolean result = (Boolean) inflateFromResourceMethod.invoke(
					mPreferenceManager, preferenceScreen);
			if (result && preferenceScreen != null) {
				postBindPreferences();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the resource with the existing screen as root, so the preferences go into that
	 * screen; on the first call the root is null and a new screen is created, then installed
	 * through setPreferenceScreen.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		try {
			Method inflateFromResourceMethod = PreferenceManager.class
					.getDeclaredMethod("inflateFromResource", Context.class,
							int.class, PreferenceScreen.class);
			inflateFromResourceMethod.setAccessible(true);
			PreferenceScreen prefScreen = (PreferenceScreen) inflateFromResourceMethod
					.invoke(mPreferenceManager, getActivity(),
							preferencesResId, getPreferenceScreen());
			setPreferenceScreen(prefScreen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the list built in onCreate instead of inflating a new view, so the same ListView is
	 * reused when the view is recreated; onDestroyView detaches it to allow that.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		postBindPreferences();
		return lv;
	}

	/**
	 * Runs bindPreferences on a later turn of the message loop instead of inside the lifecycle
	 * method that asked for it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BIND_PREFERENCES:
				bindPreferences();
				break;
			}
		}
	};

	/**
	 * Only the language key gets special handling: its value is parsed from a string, e.g. "2"
	 * becomes 2 for LocaleManager.setLocale. Any other change only sets updateNeeded. Returning
	 * true lets the new value be stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(
				mContext.getResources()
						.getString(R.string.prefs_language_key))) {
			int key = Integer.parseInt((String) newValue);
			LocaleManager.setLocale(key);
			LocalBannerUtil.setBannerClicked();
			Activity activity = getActivity();
			// From Honeycomb on the activity is recreated in place; earlier versions restart it by
			// finishing it and starting its own intent with no transition animation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				activity.recreate();
			}
			else {
				activity.finish();
				startActivity(activity.getIntent());
				activity.overridePendingTransition(0, 0);
			}
			// The session-tracking activity is told of the change after the restart has been
			// requested.
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof SessionTrackingActivity) {
				((SessionTrackingActivity) fragmentActivity).onLanguageChanged();
			}
		}
		else {
			updateNeeded = true;
		}
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view can have only one parent, so the kept ListView is removed from its old container
		// before onCreateView hands it to a new one.
		ViewParent viewParent = lv.getParent();
		if (viewParent != null) {
			((ViewGroup) viewParent).removeView(lv);
		}
	}

	/**
	 * Order matters: the manager must exist before the resource is inflated, the footer is added
	 * before the queued bind sets the adapter, and setupPreferences needs the inflated preferences
	 * to find keys.
	 */
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		if (_savedInstanceState != null) {
			xmlId = _savedInstanceState.getInt("xml");
		}
		mPreferenceManager = onCreatePreferenceManager();
		mContext = getActivity();
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		lv = (ListView) layoutInflater.inflate(
				R.layout.preference_list_content, null);
		lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		lv.addFooterView(createBottomPanel());
		addPreferencesFromResource(xmlId);
		postBindPreferences();
		setupPreferences();
	}

	/**
	 * Builds the footer with a bug-report email action, a privacy policy link opened through
	 * ACTION_VIEW, the stored login as text, and a logout button that asks for confirmation first.
	 */
	private View createBottomPanel() {
		View bottomPanel = LayoutInflater.from(getActivity()).inflate(
				R.layout.footer_prefs, null);
		final View bugBto = bottomPanel.findViewById(R.id.report_bug_button);
		bugBto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		final View policyBtn = bottomPanel.findViewById(R.id.privacy_policy_button);
		policyBtn.setOnClickListener(v -> {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.privacy_policy_url)));
			startActivity(browserIntent);
		});
		final TextView login = (TextView) bottomPanel
				.findViewById(R.id.login);
		login.setText(PrefUtils.getLogin());
		final View exitBtn = bottomPanel.findViewById(R.id.exit_button);
		exitBtn.setFocusable(false);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		return bottomPanel;
	}

	/**
	 * Without Play Services the whole push category is removed; otherwise each push switch gets
	 * this fragment as its listener, so toggling one marks updateNeeded. The language entry is
	 * titled with the current language and listened to in both cases.
	 */
	private void setupPreferences() {
		PreferenceScreen preferenceScreen = (PreferenceScreen) mPreferenceManager.findPreference("prefs_screen");
		PreferenceCategory pushCategory = (PreferenceCategory) mPreferenceManager.findPreference("category_push");

		if (!Utils.isPlayServicesAvailable(getContext())) {
			if (preferenceScreen != null) {
				preferenceScreen.removePreference(pushCategory);
			}
		}
		else {
			Preference prefNewMessage = mPreferenceManager.findPreference("push_new_messages");
			prefNewMessage.setOnPreferenceChangeListener(this);

			Preference prefNewComment = mPreferenceManager.findPreference("push_new_comment");
			prefNewComment.setOnPreferenceChangeListener(this);

			Preference prefFriendRequest = mPreferenceManager.findPreference("push_friend_request");
			prefFriendRequest.setOnPreferenceChangeListener(this);

			Preference prefFriendConfirm = mPreferenceManager.findPreference("push_friend_confirm");
			prefFriendConfirm.setOnPreferenceChangeListener(this);

			Preference prefBirthday = mPreferenceManager.findPreference("push_birthday");
			prefBirthday.setOnPreferenceChangeListener(this);

			Preference prefLikes = mPreferenceManager.findPreference("push_likes");
			prefLikes.setOnPreferenceChangeListener(this);

			Preference prefApps = mPreferenceManager.findPreference("push_apps");
			prefApps.setOnPreferenceChangeListener(this);
		}

		Preference prefLang = mPreferenceManager.findPreference(getResources().getString(R.string.prefs_language_key));
		prefLang.setTitle(generateLangTitle());
		prefLang.setOnPreferenceChangeListener(this);
	}

	/**
	 * Uses the language stored by LocaleManager; when that is null or empty, falls back to the
	 * display name of the device's default locale.
	 */
	private String generateLangTitle() {
		String title;
		String appLang = LocaleManager.getLanguage();
		if (!TextUtils.isEmpty(appLang)) {
			title = appLang;
		}
		else {
			title = Locale.getDefault().getDisplayLanguage();
		}
		return title;
	}

	private void showLogoutDialog() {
		new AlertDialogFragment.Builder()
				.setMessage(R.string.logout_confirmation)
				.setPositiveButton(R.string.yes).setNegativeButton(R.string.no)
				.show(this);
	}

	/**
	 * Only the positive button quits; the request code is not checked because this fragment shows
	 * a single dialog.
	 */
	@Override
	public void onDialogButtonClick(int requestCode, int buttonPressed) {
		if (buttonPressed == Dialog.BUTTON_POSITIVE) {
			MainMenuActivity.quit();
		}
	}

	/**
	 * Fills a mailto URI with login, maker and model, and a version string made of package name,
	 * space, version name, slash and version code; subject and body are URI-encoded so spaces and
	 * line breaks survive in the query. Any failure is logged and nothing is sent.
	 */
	private void sendEmail() {
		final String login = PrefUtils.getLogin();
		final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			String appVersion = packageInfo.packageName + ' '
					+ packageInfo.versionName + '/' + packageInfo.versionCode;
			String body = String.format(getString(R.string.reportbug_template),
					login, deviceInfo, appVersion);

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			StringBuilder uriStr = new StringBuilder("mailto:");
			uriStr.append(Uri
					.encode("bugs@support.example"))
					.append("?cc=")
					.append(Uri.encode("android-team@support.example"))
					.append("&subject=")
					.append(Uri.encode(getString(R.string.reportbug_subject)))
					.append("&body=")
					.append(Uri.encode(body));
			intent.setData(Uri.parse(uriStr.toString()));
			startActivity(Intent.createChooser(intent,
					getString(R.string.reportbug_email_chooser)));
		} catch (Exception e) {
			DebugLog.e(TAG, "Send report bug error", e);
		}
	}

	/**
	 * Sends changed push settings to the server once when the screen is left, not on every toggle.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (updateNeeded) {
			updateNeeded = false;
			FcmRegistrationService.registerOnServer();
		}
	}

	/**
	 * The manager was created here, so the fragment forwards the stop itself through the declared
	 * dispatchActivityStop.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			Method method = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityStop");
			method.setAccessible(true);
			method.invoke(mPreferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards destruction to the manager through the declared dispatchActivityDestroy, for the
	 * same reason as onStop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Method method = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityDestroy");
			method.setAccessible(true);
			method.invoke(mPreferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same "xml" key that onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("xml", xmlId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hands results to the manager so preferences that started an activity with its request codes
	 * receive them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(
					"dispatchActivityResult", int.class, int.class,
					Intent.class);
			method.setAccessible(true);
			method.invoke(mPreferenceManager, requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CharSequence getTitle() {
		return getString(R.string.menu_settings);
	}
}
