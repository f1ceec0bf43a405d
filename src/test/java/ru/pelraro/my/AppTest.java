package ru.pelraro.my;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.activity.StartupActivity;
import ru.pelraro.my.remote.util.ServerRedirect;
import ru.pelraro.my.service.SessionTrackingService;
import ru.pelraro.stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the replacement server, starting the app as a user would, reading the screen. */
public final class AppTest {
	private AppTest() {
	}

	/** Starts the replacement server on a free port and points the app at it. */
	public static StubServer startServer() {
		endEarlierTest();
		StubServer server;
		try {
			server = StubServer.start(0);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		System.setProperty(ServerRedirect.PROPERTY, "http://127.0.0.1:" + server.port());
		return server;
	}

	/**
	 * Ends the services of an earlier test, as the end of the app's process would: their threads
	 * (comet polls, online pings) would go on calling the new server with stale sessions.
	 */
	private static void endEarlierTest() {
		if (sTestApp == RuntimeEnvironment.getApplication()) {
			return;
		}
		sTestApp = RuntimeEnvironment.getApplication();
		// and its screens, whose static counters (AuthorizationActivity.isAlreadyShown) would
		// outlive them
		for (ActivityController<?> controller : sActivities) {
			destroy(controller);
		}
		sActivities.clear();
		for (Service service : sServices.values()) {
			try {
				// unbound first, as the system does once its screens are gone (CometService then
				// forgets the open chat, whose history task would otherwise retry without end)
				service.onUnbind(new Intent(service, service.getClass()));
				service.onDestroy();
			} catch (RuntimeException e) {
				// its application is gone already
			}
		}
		sServices.clear();
		sServicesApp = null;
		// and its database, which the app's helper keeps open in a static (blocked users would
		// stay blocked)
		try {
			java.lang.reflect.Field db = ru.pelraro.my.cache.DatabaseHelper.class.getDeclaredField("sInstance");
			db.setAccessible(true);
			db.set(null, null);
			// and its request queue and image loader: an image batch they posted to the earlier
			// test's looper never comes, and the loader would wait for it for good
			java.lang.reflect.Field queue = ru.pelraro.my.remote.volley.VolleySingleton.class.getDeclaredField("sRequestQueue");
			queue.setAccessible(true);
			if (queue.get(null) != null) {
				((com.android.volley.RequestQueue) queue.get(null)).stop();
			}
			queue.set(null, null);
			java.lang.reflect.Field images = ru.pelraro.my.remote.volley.VolleySingleton.class.getDeclaredField("sImageLoader");
			images.setAccessible(true);
			images.set(null, null);
			// and its local broadcast receivers, which the static manager would go on calling
			java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
					.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// and its threads still running the app's code (service loops, requests on their way to its
		// stopped server), as they would with its process: one that reached the new server would
		// renew that test's session there, in the middle of this test's log-in
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread != Thread.currentThread() && runs(thread, "ru.pelraro.my.")) {
				thread.interrupt();
			}
		}
		long end = System.currentTimeMillis() + 10000;
		while (requestsRunning() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Whether another thread runs the app's request code (remote.*). */
	private static boolean requestsRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread != Thread.currentThread() && runs(thread, "ru.pelraro.my.remote.")) {
				return true;
			}
		}
		return false;
	}

	private static boolean runs(Thread thread, String packagePrefix) {
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getClassName().startsWith(packagePrefix)) {
				return true;
			}
		}
		return false;
	}

	/** Launches StartupActivity as the launcher does and follows the activities it starts; returns the last. */
	public static Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup();
		sActivities.add(startup);
		return follow(startup.get());
	}

	/** The application of the test that started the server last. */
	private static Application sTestApp;

	/** Activities opened by launch and follow, until the system would destroy them. */
	private static final List<ActivityController<?>> sActivities = new ArrayList<>();

	/** Destroys the opened activities that have finished, as the system does. */
	private static void destroyFinished() {
		for (java.util.Iterator<ActivityController<?>> it = sActivities.iterator(); it.hasNext(); ) {
			ActivityController<?> controller = it.next();
			if (controller.get().isFinishing()) {
				it.remove();
				destroy(controller);
			}
		}
	}

	private static void destroy(ActivityController<?> controller) {
		try {
			controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			// a screen of an earlier test whose application is gone
		}
	}

	/** The controller of an activity opened by launch or follow, to pause and resume it as the system does. */
	public static ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> controller : sActivities) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError("not opened by launch or follow: " + activity);
	}

	private static ActivityController<?> tracked(Activity activity) {
		for (ActivityController<?> controller : sActivities) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		return null;
	}

	private static boolean isSingleTop(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			return true;
		}
		try {
			return RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Opens each activity that the given one started, in turn, until none is started. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity activity) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				ActivityController<?> top = activity != null && activity.getClass() == cls && !activity.isFinishing()
						&& isSingleTop(next) ? tracked(activity) : null;
				if (top != null) {
					// A singleTop activity on top takes the intent itself, as the system does.
					top.pause().newIntent(next).resume();
					idle();
					continue;
				}
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
				if (SessionTrackingActivity.class.isAssignableFrom(cls) && !isHosted(SessionTrackingService.class)) {
					// The activity binds SessionTrackingService in onStart and the system creates the
					// service then, so the activity hears the broadcasts of the service's first requests.
					Service session = hostService(SessionTrackingService.class, false);
					controller.create().start();
					session.onCreate();
					controller.postCreate(null).resume().visible().topActivityResumed(true);
				} else {
					controller.setup();
				}
				sActivities.add(controller);
				activity = controller.get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		return activity;
	}

	/**
	 * Hands the result that a finished activity set to the activity that started it for a result,
	 * as the system does when that one comes back: paused, the result, resumed.
	 */
	public static void returnResult(Activity finished, Activity caller) {
		if (!finished.isFinishing()) {
			throw new AssertionError(finished + " has not finished");
		}
		ActivityController<?> controller = null;
		for (ActivityController<?> c : sActivities) {
			if (c.get() == caller) {
				controller = c;
			}
		}
		if (controller == null) {
			throw new AssertionError(caller + " was not opened by launch or follow, or is destroyed");
		}
		controller.pause();
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		controller.resume();
		idle();
	}

	/** Runs the main looper until the condition holds (Volley delivers there) or the deadline passes. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * As waitFor, and moves the main looper's clock on by the step at each look, so that delayed
	 * posts (the image loader's batches, the lists' throttled reloads) run too.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis, Duration step) {
		return waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			return condition.getAsBoolean();
		}, millis);
	}

	/** Idles the main looper and runs the services the app started, as the system would. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		destroyFinished();
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Service service = hostService(serviceClass(started));
			service.onStartCommand(started, 0, 1);
		}
	}

	private static final Map<Class<?>, Service> sServices = new HashMap<>();
	private static Application sServicesApp;

	/** Creates a service once per test, as the system does on the first start or bind, and answers binds with it. */
	public static Service hostService(Class<? extends Service> cls) {
		return hostService(cls, true);
	}

	/** As hostService(cls); with create false the caller creates it (onCreate) after binding. */
	private static Service hostService(Class<? extends Service> cls, boolean create) {
		Application app = RuntimeEnvironment.getApplication();
		if (sServicesApp != app) {
			sServices.clear();
			sServicesApp = app;
		}
		Service service = sServices.get(cls);
		if (service == null) {
			ServiceController<? extends Service> controller = Robolectric.buildService(cls);
			service = create ? controller.create().get() : controller.get();
			sServices.put(cls, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
					new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		}
		return service;
	}

	/** Whether the app started or bound the service in this test. */
	public static boolean isHosted(Class<? extends Service> cls) {
		return sServicesApp == RuntimeEnvironment.getApplication() && sServices.containsKey(cls);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the shown TextViews (buttons and fields included) of an activity. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the shown TextViews under a view (a dialog's, a list row's). */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			} else if (h != null && h.length() > 0) {
				out.add("[" + h + "]");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
