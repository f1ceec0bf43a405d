package ru.pelraro.my;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.ProfileApi;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums, the gallery, pickers, previews and uploads, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	private StubServer mServer;
	private User mMe;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		sReadsAllowed = new java.util.concurrent.CountDownLatch(0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** A small PNG of the given size. */
	static byte[] png(int width, int height, int rgb) {
		try {
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					image.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** An album of the test user with count photos, made on the server. */
	private Photos.Album album(String title, int count) {
		Photos.Album album = mServer.store().photos.createAlbum(mMe.uid, title);
		for (int i = 0; i < count; i++) {
			mServer.store().photos.add(album, png(40 + i, 30, 0x336699), "image/png");
		}
		return album;
	}

	/**
	 * A photo on the device: a MediaStore row and its file. The app reads it through the content
	 * uri; the stream is the file's own (a ParcelFileDescriptor stream fails on close on Java 17).
	 */
	/** Device files open at once unless a test holds them (a slow card), until it counts this down. */
	private static java.util.concurrent.CountDownLatch sReadsAllowed = new java.util.concurrent.CountDownLatch(0);

	private static long deviceImage(byte[] data) {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String path;
		try (android.database.Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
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
				sReadsAllowed.await();
				return new java.io.FileInputStream(file);
			} catch (java.io.FileNotFoundException | InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return android.content.ContentUris.parseId(uri);
	}

	private static void grantStoragePermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Answers "Allow" to the system's permission request of the screen, if it asked. */
	private static void allowPermissions(Activity activity) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			grantStoragePermissions();
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
			AppTest.idle();
		}
	}

	/** Ticks the device photos in the picker (all of them, in its grid) and presses Ready. */
	private void pickDevicePhotos(Activity caller, int count) {
		Activity picker = open();
		assertEquals(ru.pelraro.my.activity.PhotoPickerActivity.class, picker.getClass());
		android.widget.GridView grid = picker.findViewById(R.id.grid);
		assertTrue(waitFor(() -> grid.getChildCount() >= count, 10000));
		for (int i = 0; i < count; i++) {
			grid.getChildAt(i).findViewById(R.id.check).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.menu_ready);
		returnTo(caller, picker);
	}

	/** The photos of the test user's album with this title on the server. */
	private java.util.List<Photos.Photo> serverPhotos(String title) {
		synchronized (mServer.store()) {
			for (Photos.Album album : mServer.store().photos.albums(mMe.uid)) {
				if (album.title.equals(title)) {
					return new java.util.ArrayList<>(album.photos);
				}
			}
		}
		return java.util.Collections.emptyList();
	}

	/** The first view (depth first) showing exactly this text, or null. */
	static android.view.View viewWithText(android.view.View v, String text) {
		if (v.getVisibility() != android.view.View.VISIBLE) {
			return null;
		}
		if (v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText()))) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = viewWithText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the list row that shows the text, as a tap on the row does. */
	static void clickRow(Activity activity, String text) {
		android.view.View view = viewWithText(activity.getWindow().getDecorView(), text);
		assertTrue("no row " + text + " in " + AppTest.texts(activity), view != null);
		while (!(view.getParent() instanceof android.widget.AdapterView)) {
			view = (android.view.View) view.getParent();
		}
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
	}

	/** The screen the given one started last, created as the system would; null if none. */
	private Activity open() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, next).setup().get();
			mIntents.put(activity, next);
			AppTest.idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private final java.util.Map<Activity, Intent> mIntents = new java.util.HashMap<>();

	/** Hands the finished screen's result back to the screen that started it. */
	private void returnTo(Activity caller, Activity finished) {
		assertTrue(finished + " is still open", finished.isFinishing());
		shadowOf(caller).receiveResult(mIntents.get(finished), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		AppTest.idle();
	}

	/** Logs in and opens "My photos" from the menu. */
	private Activity openMyAlbums() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		assertEquals(AppTest.texts(main).toString(), ru.pelraro.my.activity.MainActivity.class, main.getClass());
		android.widget.ListView menu = AccountTest.openMenu(main);
		AccountTest.clickMenuRow(menu, R.id.menu_group_photos);
		AppTest.idle();
		AccountTest.clickMenuRow(menu, R.id.menu_my_photos);
		return open();
	}

	/** Clicks the item of the open popup list that shows the text. */
	private static void popupItem(String text) {
		android.widget.ListPopupWindow popup = org.robolectric.shadows.ShadowListPopupWindow.getLatestListPopupWindow();
		android.widget.ListAdapter adapter = popup.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (text.equals(String.valueOf(adapter.getItem(i)))) {
				popup.performItemClick(i);
				AppTest.idle();
				return;
			}
		}
		throw new AssertionError("no popup item " + text);
	}

	/** Clicks the button of the shown dialog that has this text. */
	private static void dialogButton(String text) {
		AppTest.idle();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.view.View button = viewWithText(dialog.getWindow().getDecorView(), text);
		assertTrue("no button " + text, button != null);
		button.performClick();
		AppTest.idle();
	}

	/**
	 * Waits as AppTest.waitFor does, and lets the main looper's clock move on with the real one,
	 * so that delayed posts (the image loader hands out its bitmaps 100 ms late) run too.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		return AppTest.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			return condition.getAsBoolean();
		}, millis);
	}

	private static boolean shows(Activity activity, String text) {
		return waitFor(() -> AppTest.texts(activity).contains(text), 10000);
	}

	/** The titles of the test user's albums on the server, in their order. */
	private java.util.List<String> serverAlbums() {
		java.util.List<String> titles = new java.util.ArrayList<>();
		synchronized (mServer.store()) {
			for (Photos.Album album : mServer.store().photos.albums(mMe.uid)) {
				titles.add(album.title);
			}
		}
		return titles;
	}

	@Test
	public void myAlbumsFromTheMenuAreSharedReorderedAndDeleted() {
		Photos.Album summer = album("Summer", 2);
		album("Winter", 1);
		Activity screen = openMyAlbums();
		assertTrue(shows(screen, "Summer"));
		assertTrue(AppTest.texts(screen).contains("2 photos"));
		// share
		rowView(screen, "Summer").findViewById(R.id.more_button).performClick();
		popupItem("Share");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("https://my.example/" + mMe.uid + "/photo/" + summer.aid,
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// reorder: drag Summer above Winter, then Ready
		rowView(screen, "Winter").findViewById(R.id.more_button).performClick();
		popupItem("Reorder");
		android.widget.ListView list = (android.widget.ListView) rowView(screen, "Winter").getParent();
		// the drag controller reports the dragged row passing the other one
		((ru.pelraro.my.adapter.AlbumListAdapter) ((ru.pelraro.my.adapter.EndlessAdapterWrapper) list.getAdapter())
				.getWrappedAdapter()).onMoveItem(2, 1);
		AppTest.idle();
		viewWithText(screen.getWindow().getDecorView(), "Ready").performClick();
		assertTrue(waitFor(() -> serverAlbums().equals(java.util.Arrays.asList("Summer", "Winter")), 10000));
		// delete
		rowView(screen, "Winter").findViewById(R.id.more_button).performClick();
		popupItem("Delete");
		dialogButton("Yes");
		assertTrue(waitFor(() -> serverAlbums().equals(java.util.Arrays.asList("Summer")), 10000));
		assertTrue(!AppTest.texts(screen).contains("Winter"));
	}

	@Test
	public void anAlbumIsCreatedWithDevicePhotosAndEdited() {
		byte[] image = png(64, 48, 0xcc3300);
		deviceImage(image);
		Activity list = openMyAlbums();
		assertTrue(shows(list, "New album"));
		((android.view.View) viewWithText(list.getWindow().getDecorView(), "New album").getParent()).performClick();
		Activity create = open();
		assertEquals(ru.pelraro.my.activity.AlbumCreateActivity.class, create.getClass());
		viewWithText(create.getWindow().getDecorView(), "Add photos").performClick();
		allowPermissions(create);
		pickDevicePhotos(create, 1);
		// no title: the album gets the default one
		shadowOf(create).clickMenuItem(R.id.menu_ready);
		assertTrue(waitFor(() -> create.isFinishing(), 10000));
		returnTo(list, create);
		assertTrue(waitFor(() -> serverPhotos("New album").size() == 1, 10000));
		assertTrue(java.util.Arrays.equals(image, serverPhotos("New album").get(0).data));
		assertTrue(shows(list, "1 photos"));
		// edit the title
		rowView(list, "New album").findViewById(R.id.more_button).performClick();
		popupItem("Edit");
		Activity edit = open();
		android.widget.EditText title = edit.findViewById(R.id.title_edit);
		assertEquals("New album", title.getText().toString());
		title.setText("Road trip");
		shadowOf(edit).clickMenuItem(R.id.menu_ready);
		assertTrue(waitFor(() -> edit.isFinishing(), 10000));
		assertEquals(java.util.Arrays.asList("Road trip"), serverAlbums());
		returnTo(list, edit);
		assertTrue(shows(list, "Road trip"));
	}

	/** Opens the album with this title from "My photos". */
	private Activity openAlbum(String title) {
		Activity list = openMyAlbums();
		assertTrue(shows(list, title));
		clickRow(list, title);
		Activity album = open();
		assertEquals(ru.pelraro.my.activity.AlbumActivity.class, album.getClass());
		return album;
	}

	/** The photo cells (grid mode) of an album screen, in order. */
	private static java.util.List<android.view.View> photoCells(Activity album) {
		java.util.List<android.view.View> cells = new java.util.ArrayList<>();
		collectCells(album.getWindow().getDecorView(), cells);
		return cells;
	}

	private static void collectCells(android.view.View v, java.util.List<android.view.View> out) {
		if (v.getVisibility() != android.view.View.VISIBLE) {
			return;
		}
		if (v.getTag(R.id.tag_item_position) != null) {
			out.add(v);
			return;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collectCells(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void anAlbumShowsItsPhotosAndTakesACoverAnOrderAndDeletions() {
		Photos.Album summer = album("Summer", 3);
		Activity album = openAlbum("Summer");
		assertTrue(shows(album, "3 photos"));
		assertTrue(waitFor(() -> photoCells(album).size() == 3, 10000));
		java.util.List<Photos.Photo> photos = serverPhotos("Summer");
		// the newest photo is the cover; choose the last one instead
		shadowOf(album).clickMenuItem(R.id.menu_change_cover);
		tap(photoCells(album).get(2));
		clickText(album, "Ready");
		assertTrue(waitFor(() -> photos.get(2).pid.equals(coverPid(summer)), 10000));
		// sort: the last photo is dragged to the front
		shadowOf(album).clickMenuItem(R.id.menu_sort);
		albumAdapter(album).onMoveItem(new ru.pelraro.my.adapter.AlbumAdapter.Position(3, 0, 2),
				new ru.pelraro.my.adapter.AlbumAdapter.Position(3, 0, 0));
		AppTest.idle();
		clickText(album, "Ready");
		assertTrue(waitFor(() -> serverPhotos("Summer").equals(java.util.Arrays.asList(
				photos.get(2), photos.get(0), photos.get(1))), 10000));
		// select two photos and delete them
		shadowOf(album).clickMenuItem(R.id.menu_action_mode);
		tap(photoCells(album).get(0));
		tap(photoCells(album).get(1));
		clickText(album, "Delete photos");
		dialogButton("Yes, delete");
		assertTrue(waitFor(() -> serverPhotos("Summer").equals(java.util.Arrays.asList(photos.get(1))), 10000));
		assertTrue(shows(album, "1 photo"));
	}

	@Test
	public void albumPhotosAreMovedAndPublishedAndTheAlbumDeleted() {
		album("Winter", 0);
		album("Summer", 2);
		java.util.List<Photos.Photo> photos = serverPhotos("Summer");
		Activity album = openAlbum("Summer");
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
		// move the first photo to a new album, made from the album picker
		shadowOf(album).clickMenuItem(R.id.menu_action_mode);
		tap(photoCells(album).get(0));
		clickText(album, "Move to album");
		Activity picker = open();
		assertEquals("ru.pelraro.my.pick_album", picker.getIntent().getAction());
		assertTrue(shows(picker, "Winter"));
		assertTrue(!AppTest.texts(picker).contains("Summer"));
		((android.view.View) viewWithText(picker.getWindow().getDecorView(), "New album").getParent()).performClick();
		Activity create = open();
		assertEquals(Intent.ACTION_PICK, create.getIntent().getAction());
		((android.widget.EditText) create.findViewById(R.id.title_edit)).setText("Best");
		shadowOf(create).clickMenuItem(R.id.menu_ready);
		assertTrue(waitFor(create::isFinishing, 10000));
		returnTo(picker, create);
		returnTo(album, picker);
		assertTrue(waitFor(() -> serverPhotos("Best").equals(photos.subList(0, 1)), 10000));
		assertTrue(waitFor(() -> photoCells(album).size() == 1, 10000));
		// publish the other one: the post screen gets it
		shadowOf(album).clickMenuItem(R.id.menu_action_mode);
		tap(photoCells(album).get(0));
		clickText(album, "Publish");
		Activity post = open();
		assertEquals("ru.pelraro.my.album_publish", post.getIntent().getAction());
		((android.widget.EditText) post.findViewById(R.id.new_post_value)).setText("From the summer");
		shadowOf(post).clickMenuItem(R.id.menu_send);
		assertTrue(waitFor(() -> {
			java.util.List<ru.pelraro.stubserver.Post> mine = mServer.store().stream(p -> p.authorUid.equals(mMe.uid), 0, 1);
			return !mine.isEmpty() && "From the summer".equals(mine.get(0).text)
					&& mServer.store().photos.attached(mine.get(0).threadId).equals(photos.subList(1, 2));
		}, 15000));
		// delete the album
		shadowOf(album).clickMenuItem(R.id.menu_delete);
		dialogButton("Yes");
		assertTrue(waitFor(album::isFinishing, 10000));
		assertEquals(java.util.Arrays.asList("Best", "Winter"), serverAlbums());
	}

	@Test
	public void theGalleryPagesThroughAnAlbumWithLikesCommentsAndSaving() {
		album("Trip", 22);
		Photos.Photo second = serverPhotos("Trip").get(1);
		synchronized (mServer.store()) {
			String friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid;
			second.thread.likedBy.add(friend);
			second.thread.comments.add(new ru.pelraro.stubserver.Post.Comment("c1", friend, "Lovely", 0, null));
		}
		Activity album = openAlbum("Trip");
		assertTrue(waitFor(() -> photoCells(album).size() >= 2, 10000));
		tap(photoCells(album).get(1));
		Activity gallery = open();
		assertEquals(ru.pelraro.my.activity.GalleryActivity.class, gallery.getClass());
		assertTrue(shows(gallery, "2\u00a0of\u00a022"));
		assertTrue(shows(gallery, "Test User added 1 photo"));
		assertTrue(shadowOf(gallery).getOptionsMenu().findItem(R.id.menu_item_share).isVisible());
		// its stats: one like, which the owner can open as the list of likers
		android.widget.TextView like = gallery.findViewById(R.id.like_text);
		assertTrue(waitFor(() -> "1".equals(like.getText().toString()) && like.isEnabled(), 10000));
		like.performClick();
		Intent likers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(second.threadId(), likers.getStringExtra("thread_id"));
		assertEquals("1", ((android.widget.TextView) gallery.findViewById(R.id.comment_text)).getText().toString());
		gallery.findViewById(R.id.comment_text).performClick();
		Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ru.pelraro.my.activity.CommentsActivity.class.getName(), comments.getComponent().getClassName());
		// a double tap zooms in and hides the panels, another one zooms back out and shows them
		ru.pelraro.my.ui.imagezoom.ImageViewTouch photo = shownPhoto(gallery);
		assertTrue(waitFor(() -> photo.getDrawable() != null, 10000));
		doubleTap(photo);
		assertTrue(waitFor(() -> photo.getScale() > 1.5f && !gallery.findViewById(R.id.info_panel).isShown(), 10000));
		doubleTap(photo);
		assertTrue(waitFor(() -> photo.getScale() == 1f && gallery.findViewById(R.id.info_panel).isShown(), 10000));
		// save the shown photo to the device
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(gallery).clickMenuItem(R.id.menu_save_photo);
		allowPermissions(gallery);
		assertTrue(waitFor(() -> "Photo saved".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
		// swiping past the loaded photos loads the rest of the album
		androidx.viewpager.widget.ViewPager pager = gallery.findViewById(R.id.pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertTrue(waitFor(() -> pager.getAdapter().getCount() == 22 + 1, 10000));
		pager.setCurrentItem(21);
		assertTrue(shows(gallery, "22\u00a0of\u00a022"));
		// the loading page beside the last photo finds no more and goes
		assertTrue(waitFor(() -> pager.getAdapter().getCount() == 22, 10000));
	}

	@Test
	public void aFriendsPhotoIsLikedInTheGalleryOpenedFromTheirAlbums() {
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		Photos.Album holiday = mServer.store().photos.createAlbum(friend.uid, "Holiday");
		Photos.Photo photo = mServer.store().photos.add(holiday, png(50, 40, 0x00aa00), "image/png");
		Photos.Album hidden = mServer.store().photos.createAlbum(friend.uid, "Private");
		hidden.privacy = "onlyme";
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		((ru.pelraro.my.activity.MainMenuActivity) main).openProfile(friend.uid, false);
		Activity profile = open();
		assertTrue(waitFor(() -> profile.findViewById(R.id.photos_btn).isShown(), 15000));
		profile.findViewById(R.id.photos_btn).performClick();
		Activity albums = open();
		assertTrue(shows(albums, "Holiday"));
		assertTrue(!AppTest.texts(albums).contains("Private"));
		assertTrue(!albums.findViewById(R.id.add_button_layout).isShown());
		clickRow(albums, "Holiday");
		Activity album = open();
		assertTrue(waitFor(() -> photoCells(album).size() == 1, 10000));
		tap(photoCells(album).get(0));
		Activity gallery = open();
		assertTrue(shows(gallery, "Anna Friend added 1 photo"));
		android.widget.TextView like = gallery.findViewById(R.id.like_text);
		assertTrue(waitFor(() -> "0".equals(like.getText().toString()) && like.isEnabled(), 10000));
		like.performClick();
		assertTrue(waitFor(() -> "1".equals(like.getText().toString()), 10000));
		assertTrue(waitFor(() -> {
			synchronized (mServer.store()) {
				return photo.thread.likedBy.contains(mMe.uid);
			}
		}, 10000));
	}

	@Test
	public void devicePhotosPreviewedAndAddedToAnAlbumAreUploadedWithProgress() {
		album("Summer", 1);
		java.util.Map<Long, byte[]> device = new java.util.HashMap<>();
		for (int colour : new int[] {0xff0000, 0x0000ff}) {
			byte[] image = png(30, 20, colour);
			device.put(deviceImage(image), image);
		}
		Activity album = openAlbum("Summer");
		assertTrue(shows(album, "1 photo"));
		// Add photos -> From the device
		android.view.MenuItem add = shadowOf(album).getOptionsMenu().findItem(R.id.menu_add_photo);
		android.view.SubMenu sources = new android.widget.PopupMenu(album, album.getWindow().getDecorView()).getMenu().addSubMenu("");
		add.getActionProvider().onPrepareSubMenu(sources);
		assertEquals("From the device", sources.getItem(0).getTitle().toString());
		sources.performIdentifierAction(R.id.menu_add_from_phone, 0);
		allowPermissions(album);
		Activity picker = open();
		android.widget.GridView grid = picker.findViewById(R.id.grid);
		assertTrue(waitFor(() -> grid.getChildCount() == 2, 10000));
		// a photo, previewed full size and ticked there
		grid.getChildAt(0).findViewById(R.id.photo).performClick();
		Activity preview = open();
		assertEquals(ru.pelraro.my.activity.MultiImagePreviewActivity.class, preview.getClass());
		byte[] chosen = device.get(preview.getIntent().getLongExtra("photo_id", -1));
		android.widget.CheckBox selected = preview.findViewById(R.id.check);
		assertTrue(!selected.isChecked());
		selected.performClick();
		sReadsAllowed = new java.util.concurrent.CountDownLatch(1);
		shadowOf(preview).clickMenuItem(R.id.menu_ready);
		returnTo(picker, preview);
		assertTrue(picker.isFinishing());
		returnTo(album, picker);
		// uploading: an ongoing notification with the progress
		android.app.NotificationManager manager = (android.app.NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(manager).size() == 1 && shadowOf(manager).getAllNotifications().get(0)
				.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX) == 1, 10000));
		android.app.Notification progress = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Uploading photos", shadowOf(progress).getContentTitle().toString());
		assertEquals(0, progress.extras.getInt(android.app.Notification.EXTRA_PROGRESS));
		assertTrue((progress.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
		sReadsAllowed.countDown();
		assertTrue(waitFor(() -> serverPhotos("Summer").size() == 2, 10000));
		assertTrue(java.util.Arrays.equals(chosen, serverPhotos("Summer").get(0).data));
		assertTrue(waitFor(() -> "Photos uploaded".equals(String.valueOf(
				shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText())), 10000));
		// the album hears the upload finish and shows the new photo
		assertTrue(shows(album, "2 photos"));
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
	}

	@Test
	public void anAlbumPhotoPickedForTheAvatarComesBackCroppedToMyPage() {
		album("Summer", 2);
		Photos.Photo picked = serverPhotos("Summer").get(1);
		grantStoragePermissions();
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		Activity profile = open();
		assertTrue(shows(profile, "Test User"));
		profile.findViewById(R.id.avatar).performClick();
		ProfileTest.clickDialogItem(profile, "From my albums");
		Activity albums = open();
		assertEquals("ru.pelraro.my.pick_photo", albums.getIntent().getAction());
		assertTrue(shows(albums, "Choose an album"));
		assertTrue(!albums.findViewById(R.id.add_button_layout).isShown());
		clickRow(albums, "Summer");
		Activity album = open();
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
		tap(photoCells(album).get(1));
		Activity preview = open();
		assertEquals(ru.pelraro.my.activity.SingleImagePreviewActivity.class, preview.getClass());
		// the remote photo is fetched and shown, then Ready hands it back with the square to crop
		ru.pelraro.my.ui.imagezoom.ImageViewTouch image = preview.findViewById(R.id.photo);
		assertTrue(waitFor(() -> image.getDrawable() != null, 10000));
		shadowOf(preview).clickMenuItem(R.id.menu_ready);
		assertTrue(preview.isFinishing());
		Intent result = shadowOf(preview).getResultIntent();
		assertEquals(picked.pid, result.getStringExtra("photo_id"));
		assertEquals("file", result.getData().getScheme());
		assertTrue(result.getIntExtra("width", 0) > 0);
		returnTo(album, preview);
		returnTo(albums, album);
		returnTo(profile, albums);
		ProfileApi.Profile page = mServer.profiles().profile(mMe.uid);
		assertTrue(waitFor(() -> page.avatarPid != null, 10000));
	}

	@Test
	public void albumPhotosPickedForAChatAreCopiedToTheDialogAlbumAndSent() {
		album("Summer", 2);
		java.util.List<Photos.Photo> originals = serverPhotos("Summer");
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		mServer.store().dialogues.send(friend.uid, mMe.uid, "Send me the photos");
		grantStoragePermissions();
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.openMenu(main).getChildAt(0).findViewById(R.id.menu_messages).performClick();
		Activity dialogs = open();
		assertTrue(shows(dialogs, "Anna Friend"));
		clickRow(dialogs, "Anna Friend");
		Activity chat = open();
		assertTrue(waitFor(() -> AppTest.texts(chat).toString().contains("Send me the photos"), 10000));
		chat.findViewById(R.id.add_photo).performClick();
		AppTest.idle();
		ProfileTest.clickDialogItem(chat, "From my albums");
		Activity albums = open();
		assertEquals("ru.pelraro.my.pick_photos", albums.getIntent().getAction());
		clickRow(albums, "Summer");
		Activity album = open();
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
		tap(photoCells(album).get(0));
		tap(photoCells(album).get(1));
		shadowOf(album).clickMenuItem(R.id.menu_ready);
		returnTo(albums, album);
		returnTo(chat, albums);
		assertTrue(waitFor(() -> serverPhotos("mydialog").size() == 2, 15000));
		java.util.List<Photos.Photo> copies = serverPhotos("mydialog");
		assertTrue(java.util.Arrays.equals(originals.get(0).data, copies.get(1).data));
		assertTrue(!copies.get(0).pid.equals(originals.get(1).pid));
		assertTrue(waitFor(() -> mServer.store().dialogues.last(friend.uid, mMe.uid).text.startsWith("<foto"), 15000));
	}

	@Test
	public void allPhotosShowsThePhotosOfEveryAlbum() {
		album("Summer", 2);
		album("Winter", 1);
		Activity list = openMyAlbums();
		assertTrue(shows(list, "Summer"));
		clickRow(list, "All photos");
		Activity all = open();
		assertTrue(shows(all, "3 photos"));
		assertTrue(waitFor(() -> photoCells(all).size() == 3, 10000));
	}

	@Test
	public void aSystemAlbumTheServerKeepsComesBackToItsPlaceWithAnError() {
		Photos.Album mine = mServer.store().photos.albumForUpload(mMe.uid, Photos.MY_PHOTO);
		mServer.store().photos.add(mine, png(20, 20, 0x777777), "image/png");
		album("Summer", 1);
		Activity list = openMyAlbums();
		assertTrue(shows(list, "myphoto"));
		rowView(list, "myphoto").findViewById(R.id.more_button).performClick();
		popupItem("Delete");
		dialogButton("Yes");
		assertTrue(waitFor(() -> "Could not delete the album".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
		java.util.List<String> texts = AppTest.texts(list);
		assertTrue(texts.indexOf("Summer") < texts.indexOf("myphoto"));
		assertEquals(java.util.Arrays.asList("Summer", "myphoto"), serverAlbums());
	}

	@Test
	public void aFileTheServerRefusesEndsTheUploadWithAFailureNotice() {
		album("Summer", 1);
		deviceImage("not an image".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		Activity album = openAlbum("Summer");
		addFromTheDevice(album, 1);
		android.app.NotificationManager manager = notifications();
		assertTrue(waitFor(() -> shadowOf(manager).size() == 1 && "Upload failed".equals(String.valueOf(
				shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle())), 15000));
		assertEquals(1, serverPhotos("Summer").size());
		assertTrue(AppTest.texts(album).contains("1 photo"));
	}

	@Test
	public void anUploadCancelledFromItsNotificationStopsAndLeavesNoNotice() throws Exception {
		album("Summer", 1);
		deviceImage(png(20, 20, 0x123456));
		Activity album = openAlbum("Summer");
		sReadsAllowed = new java.util.concurrent.CountDownLatch(1);
		addFromTheDevice(album, 1);
		android.app.NotificationManager manager = notifications();
		assertTrue(waitFor(() -> shadowOf(manager).size() == 1 && shadowOf(manager).getAllNotifications().get(0)
				.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX) == 1, 10000));
		android.app.Notification.Action cancel = shadowOf(manager).getAllNotifications().get(0).actions[0];
		assertEquals("Cancel", cancel.title.toString());
		cancel.actionIntent.send();
		AppTest.idle();
		assertTrue(waitFor(() -> shadowOf(manager).size() == 0, 10000));
		sReadsAllowed.countDown();
		waitFor(() -> false, 1000);
		assertEquals(1, serverPhotos("Summer").size());
		assertEquals(0, shadowOf(manager).size());
	}

	private static android.app.NotificationManager notifications() {
		return (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	/** Add photos, From the device: ticks the newest count photos in the picker and returns. */
	private void addFromTheDevice(Activity album, int count) {
		android.view.MenuItem add = shadowOf(album).getOptionsMenu().findItem(R.id.menu_add_photo);
		android.view.SubMenu sources = new android.widget.PopupMenu(album, album.getWindow().getDecorView()).getMenu().addSubMenu("");
		add.getActionProvider().onPrepareSubMenu(sources);
		sources.performIdentifierAction(R.id.menu_add_from_phone, 0);
		allowPermissions(album);
		pickDevicePhotos(album, count);
	}

	@Test
	public void aFriendsPhotoStreamOpensFromTheirPageAndPagesOn() {
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		Photos.Album album = mServer.store().photos.createAlbum(friend.uid, "Everyday");
		for (int i = 0; i < 30; i++) {
			mServer.store().photos.add(album, png(20 + i, 20, 0x884400), "image/png");
		}
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		((ru.pelraro.my.activity.MainMenuActivity) main).openProfile(friend.uid, false);
		Activity profile = open();
		it.sephiroth.android.library.widget.HListView strip = profile.findViewById(R.id.photos_list);
		assertTrue(waitFor(() -> strip.getAdapter() != null && strip.getChildCount() > 0, 15000));
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		Activity gallery = open();
		assertEquals(ru.pelraro.my.activity.GalleryActivity.class, gallery.getClass());
		assertTrue(shows(gallery, "1\u00a0of\u00a030"));
		androidx.viewpager.widget.ViewPager pager = gallery.findViewById(R.id.pager);
		int loaded = pager.getAdapter().getCount() - 1;
		pager.setCurrentItem(loaded);
		assertTrue(waitFor(() -> pager.getAdapter().getCount() > loaded + 1, 10000));
		pager.setCurrentItem(loaded + 1);
		assertTrue(shows(gallery, (loaded + 2) + "\u00a0of\u00a030"));
		assertTrue(shows(gallery, "Anna Friend added 1 photo"));
	}

	/** The zoomable photo of the gallery's current page. */
	private static ru.pelraro.my.ui.imagezoom.ImageViewTouch shownPhoto(Activity gallery) {
		androidx.viewpager.widget.ViewPager pager = gallery.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			android.view.View page = pager.getChildAt(i);
			ru.pelraro.my.adapter.GalleryAdapter.PhotoTag tag = (ru.pelraro.my.adapter.GalleryAdapter.PhotoTag) page.getTag();
			if (tag != null && page.getLeft() == pager.getScrollX()) {
				return (ru.pelraro.my.ui.imagezoom.ImageViewTouch) tag.photoView;
			}
		}
		throw new AssertionError("no photo shown");
	}

	/** Two quick taps on the view, as a finger does. */
	private static void doubleTap(android.view.View view) {
		android.view.View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100, t + 100, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100, t + 130, android.view.MotionEvent.ACTION_UP, x, y, 0));
		AppTest.idle();
	}

	private String coverPid(Photos.Album album) {
		synchronized (mServer.store()) {
			return album.coverPid;
		}
	}

	/** Taps the view as a finger would, through its window. */
	private static void tap(android.view.View view) {
		android.view.View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		AppTest.idle();
	}

	/** Clicks the shown view (a button, an action item) with this text. */
	private static void clickText(Activity activity, String text) {
		android.view.View view = viewWithText(activity.getWindow().getDecorView(), text);
		assertTrue("no " + text + " in " + AppTest.texts(activity), view != null);
		view.performClick();
		AppTest.idle();
	}

	private static ru.pelraro.my.adapter.AlbumAdapter albumAdapter(Activity album) {
		android.widget.ListView list = album.findViewById(android.R.id.list);
		android.widget.ListAdapter adapter = list.getAdapter();
		adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
		return (ru.pelraro.my.adapter.AlbumAdapter) ((ru.pelraro.my.adapter.EndlessAdapterWrapper) adapter).getWrappedAdapter();
	}

	/** The list row that shows the text. */
	private static android.view.View rowView(Activity activity, String text) {
		android.view.View view = viewWithText(activity.getWindow().getDecorView(), text);
		assertTrue("no row " + text + " in " + AppTest.texts(activity), view != null);
		while (!(view.getParent() instanceof android.widget.AdapterView)) {
			view = (android.view.View) view.getParent();
		}
		return view;
	}
}
