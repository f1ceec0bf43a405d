package ru.pelraro.my;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import ru.pelraro.my.activity.photosafe.PhotoSafeActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeGalleryActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeMapPhotosActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafePasswordActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafePickerActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeSettingsActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.photosafe.PhotoSafeContainerFragment;
import ru.pelraro.my.service.ConnectionAwareService;
import ru.pelraro.my.service.safe.PhotoSafeService;
import ru.pelraro.my.ui.StickyListViewWrapper;
import ru.pelraro.stubserver.PhotoSafeApi;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.Post;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo safe: opening it, its settings, uploads, sync, browsing and acting on its photos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoSafeTest.DeviceGeocoder.class, PhotoSafeTest.DeviceResolver.class})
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		AppTest.controller(main).pause().resume();
		Activity check = AppTest.follow(main);
		assertTrue(check instanceof PhotoSafePasswordActivity);
		type(check, "1111");
		assertFalse(check.isFinishing());
		type(check, "1234");
		AppTest.returnResult(check, main);
		assertTrue(AppTest.waitFor(() -> main.findViewById(R.id.sticky_list_wrapper) != null, 5000));

		// left again, and back a while later: the password is asked again
		AppTest.controller(main).pause().saveInstanceState(new Bundle()).stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		AppTest.controller(main).start().resume();
		assertTrue(AppTest.follow(main) instanceof PhotoSafePasswordActivity);
	}

	/**
	 * Jobs 2 and 3: upload over mobile data is allowed in the settings, the picked device photos go
	 * into the server's safe album with their date and place, the geocoded place is kept, and the
	 * notification tells the count.
	 */
	@Test
	public void uploadsPickedDevicePhotosWithDateAndPlace() {
		long first = deviceImage(PhotosTest.png(30, 20, 0x112233), 1500000000000L, 55.75, 37.62);
		long second = deviceImage(PhotosTest.png(31, 20, 0x445566), 1500000100000L, 55.75, 37.62);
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
		assertTrue(AppTest.waitFor(() -> cityOf(first).equals("Moscow") && cityOf(second).equals("Moscow"), 10000));
	}

	/** A photo from a place the device's geocoder does not know gets no place; a photo uploaded after it still gets its own. */
	@Test
	public void placesAPhotoUploadedAfterOneFromAnUnknownPlace() {
		long unknown = deviceImage(PhotosTest.png(30, 20, 0x112233), 1500000000000L, 10.0, 10.0);
		Activity settings = turnOn(openSafe());
		settings.findViewById(R.id.cellular_layout).performClick();
		upload(settings, unknown, 1);
		assertTrue(AppTest.waitFor(() -> uploadNotification().contains("Uploaded: 1"), 15000));
		long moscow = deviceImage(PhotosTest.png(31, 20, 0x445566), 1500000100000L, 55.75, 37.62);
		upload(settings, moscow, 2);
		assertTrue(AppTest.waitFor(() -> cityOf(moscow).equals("Moscow"), 15000));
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

	/**
	 * The safe's service follows the device's network while it runs; stopped by the system (as an
	 * idle app's service is), it no longer listens.
	 */
	@Test
	public void serviceFollowsTheNetworkWhileItRuns() {
		turnOn(openSafe());
		PhotoSafeService service = (PhotoSafeService) AppTest.hostService(PhotoSafeService.class);
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTest.idle();
		assertEquals(ConnectionAwareService.ConnectionState.WIFI, ConnectionAwareService.getConnectionState());

		service.onDestroy();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTest.idle();
		assertEquals(ConnectionAwareService.ConnectionState.WIFI, ConnectionAwareService.getConnectionState());
	}

	/** Job 4: turned on, the safe syncs the photos already in the server's safe: a day a group, newest first. */
	@Test
	public void syncBringsDownTheServersSafePhotos() {
		Activity main = safeWithTwoServerPhotos();
		assertEquals(Arrays.asList("14 July 2017", "13 May 2014"), AppTest.texts(list(main)));
	}

	/** Synced photos are placed on, past one from a place the device's geocoder does not know. */
	@Test
	public void syncPlacesPhotosPastOneFromAnUnknownPlace() {
		Activity main = safeWithTwoServerPhotos("10", "10");
		main.getActionBar().getCustomView().performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.location_button).performClick();
		popup.findViewById(R.id.city_button).performClick();
		assertTrue(waitShown(() -> AppTest.texts(list(main)).contains("Moscow")));
	}

	/** Job 5: the safe grouped by city, a photo opened in the gallery with its place, the list view, the map's cluster. */
	@Test
	public void browsesByPlaceViewsAPhotoAndTheMap() {
		Activity main = safeWithTwoServerPhotos();
		main.getActionBar().getCustomView().performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.location_button).performClick();
		popup.findViewById(R.id.city_button).performClick();
		assertTrue(waitShown(() -> AppTest.texts(list(main)).equals(Arrays.asList("Moscow"))));
		cell(main, 1).performClick();
		Activity gallery = AppTest.follow(main);
		assertTrue(gallery instanceof PhotoSafeGalleryActivity);
		assertTrue(waitShown(() -> AppTest.texts(gallery).contains("Russia, Moscow")));
		assertEquals("2\u00a0of\u00a02", gallery.getActionBar().getTitle().toString());
		gallery.finish();

		shadowOf(main).clickMenuItem(R.id.menu_list);
		assertTrue(waitShown(() -> AppTest.texts(main).containsAll(Arrays.asList("Moscow", "2 photos"))));
		shadowOf(main).clickMenuItem(R.id.menu_map);
		Activity map = AppTest.follow(main);
		List<GoogleMap> maps = new ArrayList<>();
		((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getMapAsync(maps::add);
		assertTrue(waitShown(() -> !maps.isEmpty() && maps.get(0).getMarkers().size() == 1));
		assertTrue(maps.get(0).performMarkerClick(maps.get(0).getMarkers().get(0)));
		Activity photos = AppTest.follow(map);
		assertTrue(photos instanceof PhotoSafeMapPhotosActivity);
		assertEquals(2, ((GridView) photos.findViewById(R.id.grid)).getAdapter().getCount());
	}

	/** Job 6: a ticked safe photo is published in a post, added to an album, and deleted from the safe on the server and in the list. */
	@Test
	public void publishesAddsToAnAlbumAndDeletesASafePhoto() {
		Photos.Album summer = mServer.store().photos.createAlbum(mMe.uid, "Summer");
		Activity main = safeWithTwoServerPhotos();
		String newest = mSafe.pids(mMe.uid).get(0);
		cell(main, 0).performLongClick();
		main.findViewById(R.id.publish_button).performClick();
		Activity post = AppTest.follow(main);
		assertEquals("ru.pelraro.my.photosafe_publish", post.getIntent().getAction());
		((EditText) post.findViewById(R.id.new_post_value)).setText("From the safe");
		shadowOf(post).clickMenuItem(R.id.menu_send);
		assertTrue(AppTest.waitFor(() -> {
			List<Post> mine = mServer.store().stream(p -> p.authorUid.equals(mMe.uid), 0, 1);
			return !mine.isEmpty() && "From the safe".equals(mine.get(0).text)
					&& mServer.store().photos.attached(mine.get(0).threadId).size() == 1;
		}, 15000));
		AppTest.returnResult(post, main);

		cell(main, 0).performLongClick();
		main.findViewById(R.id.add_to_album_button).performClick();
		Activity albums = AppTest.follow(main);
		assertTrue(waitShown(() -> AppTest.texts(albums).contains("Summer")));
		PhotosTest.clickRow(albums, "Summer");
		AppTest.returnResult(albums, main);
		assertTrue(AppTest.waitFor(() -> summer.photos.size() == 1, 10000));

		cell(main, 0).performLongClick();
		actionModeItem(main, "Delete");
		PhotosTest.dialogButton("Yes, delete");
		assertTrue(AppTest.waitFor(() -> !mSafe.pids(mMe.uid).contains(newest), 10000));
		assertTrue(waitShown(() -> AppTest.texts(list(main)).equals(Arrays.asList("13 May 2014"))));
	}

	/** Job 6: an album's Add photos, From the photo safe: the safe opened to pick, a photo ticked and Done; it goes into the album. */
	@Test
	public void anAlbumPicksPhotosFromTheSafe() {
		Photos.Album summer = mServer.store().photos.createAlbum(mMe.uid, "Summer");
		Activity main = safeWithTwoServerPhotos();
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_my_photos);
		Activity albums = AppTest.follow(main);
		PhotosTest.clickRow(albums, "Summer");
		Activity album = AppTest.follow(albums);
		SubMenu sources = new PopupMenu(album, album.getWindow().getDecorView()).getMenu().addSubMenu("");
		shadowOf(album).getOptionsMenu().findItem(R.id.menu_add_photo).getActionProvider().onPrepareSubMenu(sources);
		sources.performIdentifierAction(R.id.menu_add_from_photosafe, 0);
		Activity safe = AppTest.follow(album);
		assertTrue(safe instanceof PhotoSafeActivity);
		assertTrue(waitShown(() -> AppTest.texts(safe).contains("14 July 2017")));
		cell(safe, 0).performClick();
		// left for a moment and back: the picker stays open with the photo ticked
		AppTest.controller(safe).pause().resume();
		assertFalse(safe.isFinishing());
		actionModeItem(safe, "Done");
		AppTest.returnResult(safe, album);
		assertTrue(AppTest.waitFor(() -> summer.photos.size() == 1, 10000));
	}

	/** Auto-upload: turned on in the settings, a photo new on the device goes into the server's safe; turned off, the device is no longer watched. */
	@Test
	public void autoUploadSendsNewDevicePhotosUntilTurnedOff() {
		Activity settings = turnOn(openSafe());
		settings.findViewById(R.id.cellular_layout).performClick();
		settings.findViewById(R.id.autoupload_layout).performClick();
		AppTest.idle();
		long on = System.currentTimeMillis() / 1000;
		AppTest.waitFor(() -> System.currentTimeMillis() / 1000 > on, 2000);
		long id = deviceImage(PhotosTest.png(32, 20, 0x778899), System.currentTimeMillis(), 55.75, 37.62);
		assertTrue(AppTest.waitFor(() -> mSafe.pids(mMe.uid).size() == 1, 15000));
		// the upload's last write (its place) done: a write of it after the test would open the
		// next test's provider on this test's database
		assertTrue(AppTest.waitFor(() -> cityOf(id).equals("Moscow"), 10000));
		settings.findViewById(R.id.autoupload_layout).performClick();
		AppTest.idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	/** The device's geocoder: the one known place near Moscow's centre, nothing (null, as the real one may answer) elsewhere. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return Math.abs(latitude - 55.75) < 0.1 && Math.abs(longitude - 37.62) < 0.1
					? Arrays.asList(address()) : null;
		}
	}

	/**
	 * The device's change notices: a change of a uri reaches the observers of the uris under it
	 * too (the safe's group lists watch theirs while the app tells of the groups' parent).
	 */
	@Implements(ContentResolver.class)
	public static class DeviceResolver extends ShadowContentResolver {
		private final Map<ContentObserver, Uri> mWatched = new ConcurrentHashMap<>();

		@Implementation
		protected void registerContentObserver(Uri uri, boolean descendants, ContentObserver observer) {
			mWatched.put(observer, uri);
			super.registerContentObserver(uri, descendants, observer);
		}

		@Implementation
		protected void unregisterContentObserver(ContentObserver observer) {
			mWatched.remove(observer);
			super.unregisterContentObserver(observer);
		}

		@Implementation
		protected void notifyChange(Uri uri, ContentObserver observer) {
			super.notifyChange(uri, observer);
			for (Map.Entry<ContentObserver, Uri> watched : mWatched.entrySet()) {
				if (watched.getValue().toString().startsWith(uri + "/")) {
					watched.getKey().dispatchChange(false, uri);
				}
			}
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

	/** Opens the picker from the settings (the device's photos shown) and uploads the one with the MediaStore id. */
	private static void upload(Activity settings, long id, int shown) {
		settings.findViewById(R.id.upload_button).performClick();
		Activity picker = AppTest.follow(settings);
		GridView grid = picker.findViewById(R.id.grid);
		assertTrue(AppTest.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == shown, 5000));
		int position = grid.getAdapter().getItemId(0) == id ? 0 : 1;
		grid.performItemClick(null, position, id);
		picker.findViewById(R.id.upload_button).performClick();
		assertTrue(picker.isFinishing());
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
		// and tells of it, as the device's media store does
		resolver.notifyChange(uri, null);
		return android.content.ContentUris.parseId(uri);
	}

	/** Two photos in the server's safe (one dated and placed in Moscow, one older with no place), synced to the opened safe. */
	private Activity safeWithTwoServerPhotos() {
		return safeWithTwoServerPhotos("55.75", "37.62");
	}

	/** As above, with the newer photo placed at the given latitude and longitude. */
	private Activity safeWithTwoServerPhotos(String latitude, String longitude) {
		mSafe.add(mMe.uid, PhotosTest.png(30, 20, 0x112233), "image/png", "1500033600", latitude, longitude);
		mSafe.add(mMe.uid, PhotosTest.png(31, 20, 0x445566), "image/png", "1399982400", "55.751", "37.621");
		Activity main = openSafe();
		shadowOf(turnOn(main)).clickMenuItem(R.id.menu_done);
		AppTest.controller(main).pause().resume();
		assertTrue(waitShown(() -> AppTest.texts(list(main)).size() == 2));
		return main;
	}

	/** The list of the safe's groups. */
	private static ExpandableListView list(Activity activity) {
		return ((StickyListViewWrapper) activity.findViewById(R.id.sticky_list_wrapper)).getListView();
	}

	/** A photo cell of the first group (expanded) of the safe's grid. */
	private static View cell(Activity activity, int index) {
		return ((ViewGroup) list(activity).getChildAt(1)).getChildAt(index);
	}

	/** Picks an item of the open action mode's overflow menu, as taps on its "More options" and the item do. */
	private static void actionModeItem(Activity activity, String title) {
		AppTest.idle();
		ArrayList<View> more = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		more.get(more.size() - 1).performClick();
		AppTest.idle();
		PhotosTest.popupItem(title);
	}

	/** As AppTest.waitFor, with the device's clock running (the safe's lists reload at most twice a second). */
	private static boolean waitShown(BooleanSupplier condition) {
		return AppTest.waitFor(condition, 20000, Duration.ofMillis(100));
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
