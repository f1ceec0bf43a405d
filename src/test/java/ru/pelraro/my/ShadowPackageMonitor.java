package ru.pelraro.my;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host only: Robolectric's package manager cannot take package-monitor callbacks, which the
 * platform's ShareActionProvider (its ActivityChooserModel) registers when a share menu item is set
 * up (the profile's "Share"). Registering and unregistering do nothing here, as no package changes
 * under test. Listed in robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}

	@Implementation
	protected void unregister() {
	}
}
