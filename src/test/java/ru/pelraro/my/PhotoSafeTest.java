package ru.pelraro.my;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.pelraro.my.activity.photosafe.PhotoSafePasswordActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafePickerActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeSettingsActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.photosafe.PhotoSafeContainerFragment;
import ru.pelraro.my.service.safe.PhotoSafeService;
import ru.pelraro.stubserver.PhotoSafeApi;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo safe: opening it, its settings, uploads, sync, browsing and acting on its photos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoSafeTest.DeviceGeocoder.class)
public class PhotoSafeTest {
	private StubServer mServer;
	private User mMe;
	private PhotoSafeApi mSafe;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		mSafe = PhotoSafeApi.of(mServer.store());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Job 1: the menu row opens the intro; turned on it leads to the settings; a set password then guards the safe. */
	@Test
	public void opensIntroThenSettingsAndAsksThePasswordSet() {
		Activity main = openSafe();
		Activity settings = turnOn(main);
		settings.findViewById(R.id.password_layout).performClick();
		Activity pwd = AppTest.follow(settings);
		assertTrue(pwd instanceof PhotoSafePasswordActivity);
		assertTrue(AppTest.texts(pwd).contains("Enter a new password"));
		type(pwd, "1234");
		assertTrue(AppTest.texts(pwd).contains("Enter it again"));
		type(pwd, "1234");
		AppTest.returnResult(pwd, settings);
		assertTrue(((Checkable) settings.findViewById(R.id.password_layout)).isChecked());
		shadowOf(settings).clickMenuItem(R.id.menu_done);
		assertTrue(settings.isFinishing());

		// back in the safe a while later: the password is asked; a wrong one is refused, the right one opens it
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		AppTest.controller(main).pause().resume();
		Activity check = AppTest.follow(main);
		assertTrue(check instanceof PhotoSafePasswordActivity);
		type(check, "1111");
		assertFalse(check.isFinishing());
		type(check, "1234");
		AppTest.returnResult(check, main);
		assertTrue(AppTest.waitFor(() -> main.findViewById(R.id.sticky_list_wrapper) != null, 5000));
	}

	/**
	 * Jobs 2 and 3: upload over mobile data is allowed in the settings, the picked device photos go
	 * into the server's safe album with their date and place, the geocoded place is kept, and the
	 * notification tells the count.
	 */
	@Test
	public void uploadsPickedDevicePhotosWithDateAndPlace() {
		long first = deviceImage(PhotosTest.png(30, 20, 0x112233), 1500000000000L, 55.75, 37.62);
		deviceImage(PhotosTest.png(31, 20, 0x445566), 1500000100000L, 55.75, 37.62);
		Activity main = openSafe();
		Activity settings = turnOn(main);
		settings.findViewById(R.id.cellular_layout).performClick();
		settings.findViewById(R.id.upload_button).performClick();
		Activity picker = AppTest.follow(settings);
		assertTrue(picker instanceof PhotoSafePickerActivity);
		GridView grid = picker.findViewById(R.id.grid);
		assertTrue(AppTest.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 5000));
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
		}
		assertEquals("Upload 2", ((android.widget.Button) picker.findViewById(R.id.upload_button)).getText().toString());
		picker.findViewById(R.id.upload_button).performClick();
		assertTrue(picker.isFinishing());

		assertTrue(AppTest.waitFor(() -> mSafe.pids(mMe.uid).size() == 2, 15000));
		PhotoSafeApi.Meta meta = mSafe.meta(mSafe.pids(mMe.uid).get(0));
		assertEquals("1500000000", meta.date);
		assertEquals(55.75, Double.parseDouble(meta.lat), 1e-6);
		assertTrue(AppTest.waitFor(() -> uploadNotification().contains("Uploaded: 2"), 10000));
		assertTrue(AppTest.waitFor(() -> cityOf(first).equals("Moscow"), 10000));
	}

	/**
	 * Job 2: turning the safe on starts its service; auto-upload schedules and cancels the job;
	 * turning it off (the settings' switch; nothing in the app opens these settings without the
	 * intro, so they are opened as the system would) stops the service.
	 */
	@Test
	public void settingsScheduleAutoUploadAndTurningOffStopsTheService() {
		Activity settings = turnOn(openSafe());
		PhotoSafeService service = (PhotoSafeService) AppTest.hostService(PhotoSafeService.class);
		JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		settings.findViewById(R.id.autoupload_layout).performClick();
		AppTest.idle();
		assertEquals(1, jobs.getAllPendingJobs().size());
		settings.findViewById(R.id.autoupload_layout).performClick();
		AppTest.idle();
		assertEquals(0, jobs.getAllPendingJobs().size());
		shadowOf(settings).clickMenuItem(R.id.menu_done);

		Activity again = Robolectric.buildActivity(PhotoSafeSettingsActivity.class).setup().get();
		android.widget.ToggleButton toggle = again.getActionBar().getCustomView().findViewById(R.id.button_enable);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		AppTest.idle();
		assertFalse(toggle.isChecked());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// ------------------------------------------------------------------ helpers

	/** The device's geocoder: the one known place near Moscow's centre, nothing elsewhere. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return Math.abs(latitude - 55.75) < 0.1 && Math.abs(longitude - 37.62) < 0.1
					? Arrays.asList(address()) : new ArrayList<>();
		}
	}

	private static Address address() {
		Address address = new Address(Locale.US);
		address.setCountryName("Russia");
		address.setAdminArea("Moscow Region");
		address.setLocality("Moscow");
		address.setThoroughfare("Tverskaya");
		address.setLatitude(55.75);
		address.setLongitude(37.62);
		return address;
	}

	/** The text of the safe's upload notification, or "". */
	private static String uploadNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(PhotoSafeService.UPLOAD_NOTIF_ID);
		return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The city kept for the safe photo of a device image, or "". */
	private static String cityOf(long localId) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MyContract.SafePhoto.JOINED_CONTENT_URI,
				null, "safe_photo.local_id=?", new String[] {Long.toString(localId)}, null)) {
			if (c == null || !c.moveToFirst() || c.getColumnIndex("city_name") < 0 || c.isNull(c.getColumnIndex("city_name"))) {
				return "";
			}
			return c.getString(c.getColumnIndex("city_name"));
		}
	}

	/** A photo on the device taken at the time and place: a MediaStore row and its file. */
	private static long deviceImage(byte[] data, long takenMillis, double lat, double lon) {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATE_ADDED, takenMillis / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, takenMillis);
		values.put(MediaStore.Images.Media.LATITUDE, lat);
		values.put(MediaStore.Images.Media.LONGITUDE, lon);
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String path;
		try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			path = cursor.getString(0);
		}
		java.io.File file = new java.io.File(path);
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			out.write(data);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
			try {
				return new java.io.FileInputStream(file);
			} catch (java.io.FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		return android.content.ContentUris.parseId(uri);
	}

	/** Logs in and opens the safe from the side menu: the main screen showing it. */
	private static Activity openSafe() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		android.widget.ListView menu = AccountTest.openMenu(main);
		AccountTest.clickMenuRow(menu, R.id.menu_group_photos);
		AppTest.idle();
		AccountTest.clickMenuRow(menu, R.id.menu_photosafe);
		Activity shown = AppTest.follow(main);
		assertTrue(AppTest.waitFor(() -> AccountTest.content(shown) instanceof PhotoSafeContainerFragment, 5000));
		return shown;
	}

	/** Pages through the intro of the safe and turns it on: the settings it opens. */
	private static Activity turnOn(Activity main) {
		assertTrue(AppTest.waitFor(() -> AccountTest.content(main) instanceof PhotoSafeContainerFragment
				&& main.findViewById(R.id.turn_on_button) != null, 5000));
		android.widget.Button button = main.findViewById(R.id.turn_on_button);
		assertEquals("Next", button.getText().toString());
		button.performClick();
		button.performClick();
		AppTest.idle();
		assertEquals("Turn on", button.getText().toString());
		button.performClick();
		Activity settings = AppTest.follow(main);
		assertTrue(settings instanceof PhotoSafeSettingsActivity);
		return settings;
	}

	/** Types a four-digit password into the password screen, a digit a field. */
	private static void type(Activity pwd, String digits) {
		int[] ids = {R.id.password_digit_1, R.id.password_digit_2, R.id.password_digit_3, R.id.password_digit_4};
		for (int i = 0; i < 4; i++) {
			((EditText) pwd.findViewById(ids[i])).setText(digits.substring(i, i + 1));
		}
		AppTest.idle();
	}
}
