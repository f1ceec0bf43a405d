/*
 * Routes each launch: authorized users go to MainActivity with a view action, unregistered users
 * to MainActivity with the feed action, everyone else to AuthorizationActivity, always passing
 * along the incoming data URI. The activity finishes right after, so it does not stay on the back
 * stack.
 */
package ru.pelraro.my.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.tracker.MyTracker;

import ru.pelraro.my.util.PrefUtils;

public class StartupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PrefUtils.isAuthorized()) {
			startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData(),
					getApplicationContext(), MainActivity.class));
		} else if (PrefUtils.isUnregUser()) {
			startActivity(new Intent("ru.pelraro.my.FEED", getIntent().getData(),
					getApplicationContext(), MainActivity.class));
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData(),
					getApplicationContext(), AuthorizationActivity.class));
		}
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyTracker.trackLaunchManually(this);
	}
}
