package ru.pelraro.my.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import ru.pelraro.my.fragment.UrlOpenSplashFragment;
import ru.pelraro.my.util.PrefUtils;

/**
 * Splash screen that hands this activity's intent extras to UrlOpenSplashFragment as its
 * arguments.
 */
public class UrlOpenSplashActivity extends SessionTrackingActivity {

	/**
	 * extra that is used to get url that should be opened 
	 */
	public static final String EXTRA_PRESERVE_GAME_URL = "preserve_url";
	
	/**
	 * extra that is used to set on error strategy 
	 */
	public static final String EXTRA_ERROR_STRATEGY = "error_strategy";
	
	/**
	 * extra that is used to set error toast string resource id 
	 */
	public static final String EXTRA_ERROR_TOAST_RES_ID = "error_toast_res_id";
	
	/**
	 * open specified url in web browser
	 */
	public static final int ERROR_STRATEGY_OPEN_BROWSER = 0;
	
	/**
	 * just finishes activity with a result code 
	 */
	public static final int ERROR_STRATEGY_FINISH_WITH_RESULT = 1;
	
	/**
	 * open specified game in application 
	 */
	public static final int ERROR_STRATEGY_OPEN_APPLICATION = 2;

	/**
	 * shows toast with error
	 */
	public static final int ERROR_STRATEGY_SHOW_ERROR_TOAST = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run here, because setSessionTrackingEnabled throws once onStart has run. Only
		// authorized users bind to the session service.
		setSessionTrackingEnabled(PrefUtils.isAuthorized());
		// A user with no session becomes unregistered, so the base onStart does not finish this
		// activity.
		if (!PrefUtils.isAuthorized() && !PrefUtils.isUnregUser()) {
			PrefUtils.setUnreg(true);
		}

		FragmentManager fm = getSupportFragmentManager();

		// After recreation the restored fragment is kept instead of a second one being added.
		if (fm.findFragmentById(android.R.id.content) == null) {
			UrlOpenSplashFragment f = new UrlOpenSplashFragment();
			f.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, f).commit();
		}
	}
}
