/*
 * Robolectric tests that drive the app's photo screens (album lists, an album, the gallery, device
 * and album pickers, previews and uploads) against a stub server started fresh for each test. Each
 * test seeds server albums or MediaStore rows, opens screens with open(), drives them with the
 * finger helpers, hands finished screens' results back with returnTo, and polls server state or
 * screen texts with waitFor. open() must follow the action that started a screen, and returnTo
 * needs the inner screen already finishing. Shared state is the per-test server, the test user,
 * the map of built screens to their intents, and a static latch that can hold device file reads.
 */
package ru.pelraro.my;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import it.sephiroth.android.library.widget.HListView;
import ru.pelraro.my.activity.AlbumActivity;
import ru.pelraro.my.activity.AlbumCreateActivity;
import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.MultiImagePreviewActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.activity.SingleImagePreviewActivity;
import ru.pelraro.my.adapter.AlbumAdapter;
import ru.pelraro.my.adapter.AlbumListAdapter;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.GalleryAdapter;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.Post;
import ru.pelraro.stubserver.ProfileApi;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums, the gallery, pickers, previews and uploads, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	/** Device files open at once unless a test holds them (a slow card) until it counts this down. */
	private static CountDownLatch sReadsAllowed = new CountDownLatch(0);

	/**
	 * Started in setUp and stopped in tearDown, so each test sees only the albums, photos and
	 * posts it creates itself.
	 */
	private StubServer mServer;
	/**
	 * The logged-in test user; album(), serverAlbums() and serverPhotos() all work on this user's
	 * albums.
	 */
	private User mMe;
	/**
	 * Each screen built by open(), keyed to the intent it was started with, so returnTo can hand
	 * that same intent to the caller's receiveResult; a screen not built by open() has no entry.
	 */
	private final Map<Activity, Intent> mIntents = new HashMap<>();

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		// Reset to a zero count so device reads never block unless a test sets its own latch; the
		// read suppliers look the static field up when they run, so a new latch also gates images
		// inserted earlier.
		sReadsAllowed = new CountDownLatch(0);
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, including failed ones, so a failed test does not leave
		// its server running.
		mServer.stop();
	}

	// ------------------------------------------------------------------ albums

	@Test
	public void myAlbumsFromTheMenuAreSharedReorderedAndDeleted() {
		// Two albums with different counts, so the row label "2 photos" can only come from Summer.
		Photos.Album summer = album("Summer", 2);
		album("Winter", 1);
		Activity screen = openMyAlbums();
		assertTrue(shows(screen, "Summer"));
		assertTrue(AppTest.texts(screen).contains("2 photos"));
		// share
		rowView(screen, "Summer").findViewById(R.id.more_button).performClick();
		popupItem("Share");
		// Taking the started intent here removes it from the queue, so a later open() does not try
		// to build the chooser.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text is a link made from the owner's uid and the album's aid.
		assertEquals("https://my.example/" + mMe.uid + "/photo/" + summer.aid,
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// reorder: Summer is dragged above Winter (the drag controller reports the rows it passes)
		rowView(screen, "Winter").findViewById(R.id.more_button).performClick();
		popupItem("Reorder");
		// rowView climbs to the view whose parent is the AdapterView, so this parent is the album
		// list itself.
		ListView list = (ListView) rowView(screen, "Winter").getParent();
		((AlbumListAdapter) ((EndlessAdapterWrapper) list.getAdapter()).getWrappedAdapter()).onMoveItem(2, 1);
		// Lets the adapter's change settle on the main looper before Ready sends the new order.
		AppTest.idle();
		clickText(screen, "Ready");
		// The order reaches the server only after Ready, and asynchronously, hence the polling.
		assertTrue(waitFor(() -> serverAlbums().equals(Arrays.asList("Summer", "Winter")), 10000));
		// delete
		rowView(screen, "Winter").findViewById(R.id.more_button).performClick();
		popupItem("Delete");
		dialogButton("Yes");
		// Deletion is confirmed in a dialog; the server list must shrink to Summer and the row
		// must leave the screen.
		assertTrue(waitFor(() -> serverAlbums().equals(Arrays.asList("Summer")), 10000));
		assertFalse(AppTest.texts(screen).contains("Winter"));
	}

	@Test
	public void allPhotosShowsThePhotosOfEveryAlbum() {
		album("Summer", 2);
		album("Winter", 1);
		Activity list = openMyAlbums();
		assertTrue(shows(list, "Summer"));
		// With 2 + 1 photos in the two albums, the all-photos screen must report 3 photos and show
		// 3 cells.
		clickRow(list, "All photos");
		Activity all = open();
		assertTrue(shows(all, "3 photos"));
		assertTrue(waitFor(() -> photoCells(all).size() == 3, 10000));
	}

	@Test
	public void aSystemAlbumTheServerKeepsComesBackToItsPlaceWithAnError() {
		// albumForUpload with MY_PHOTO makes the user's system album, which is then given one
		// photo so it is listed.
		Photos.Album mine = mServer.store().photos.albumForUpload(mMe.uid, Photos.MY_PHOTO);
		mServer.store().photos.add(mine, png(20, 20, 0x777777), "image/png");
		album("Summer", 1);
		Activity list = openMyAlbums();
		assertTrue(shows(list, "myphoto"));
		rowView(list, "myphoto").findViewById(R.id.more_button).performClick();
		popupItem("Delete");
		dialogButton("Yes");
		// The refusal arrives asynchronously, so the toast is polled for rather than read once.
		assertTrue(waitFor(() -> "Could not delete the album".equals(ShadowToast.getTextOfLatestToast()), 10000));
		List<String> texts = AppTest.texts(list);
		// Both the shown order and the server order must put Summer before myphoto after the
		// failed delete.
		assertTrue(texts.indexOf("Summer") < texts.indexOf("myphoto"));
		assertEquals(Arrays.asList("Summer", "myphoto"), serverAlbums());
	}

	// ------------------------------------------------------------------ create and edit

	@Test
	public void anAlbumIsCreatedWithDevicePhotosAndEdited() {
		// A single-colour PNG; its bytes are later compared with the server's copy, so the upload
		// must send the file unchanged.
		byte[] image = png(64, 48, 0xcc3300);
		deviceImage(image);
		Activity list = openMyAlbums();
		assertTrue(shows(list, "New album"));
		((View) viewWithText(list.getWindow().getDecorView(), "New album").getParent()).performClick();
		Activity create = open();
		assertEquals(AlbumCreateActivity.class, create.getClass());
		clickText(create, "Add photos");
		// Answers the storage permission prompt only if the create screen raised one.
		allowPermissions(create);
		pickDevicePhotos(create, 1);
		// no title: the album gets the default one
		shadowOf(create).clickMenuItem(R.id.menu_ready);
		assertTrue(waitFor(create::isFinishing, 10000));
		// Valid only once create is finishing, which the wait above guarantees.
		returnTo(list, create);
		assertTrue(waitFor(() -> serverPhotos("New album").size() == 1, 10000));
		// Byte-for-byte equality with the device file.
		assertTrue(Arrays.equals(image, serverPhotos("New album").get(0).data));
		assertTrue(shows(list, "1 photos"));
		// edit the title
		rowView(list, "New album").findViewById(R.id.more_button).performClick();
		popupItem("Edit");
		Activity edit = open();
		EditText title = edit.findViewById(R.id.title_edit);
		// The edit screen starts with the current title filled in.
		assertEquals("New album", title.getText().toString());
		title.setText("Road trip");
		shadowOf(edit).clickMenuItem(R.id.menu_ready);
		assertTrue(waitFor(edit::isFinishing, 10000));
		assertEquals(Arrays.asList("Road trip"), serverAlbums());
		returnTo(list, edit);
		assertTrue(shows(list, "Road trip"));
	}

	// ------------------------------------------------------------------ an album

	@Test
	public void anAlbumShowsItsPhotosAndTakesACoverAnOrderAndDeletions() {
		Photos.Album summer = album("Summer", 3);
		// Opens through "My photos", so a login and the album list come first.
		Activity album = openAlbum("Summer");
		assertTrue(shows(album, "3 photos"));
		assertTrue(waitFor(() -> photoCells(album).size() == 3, 10000));
		// A snapshot of the server's order before any change; the expected orders below are built
		// from it.
		List<Photos.Photo> photos = serverPhotos("Summer");
		// the newest photo is the cover; the last one is chosen instead
		shadowOf(album).clickMenuItem(R.id.menu_change_cover);
		// In cover mode a tap on the third cell chooses that photo as the cover.
		tap(photoCells(album).get(2));
		clickText(album, "Ready");
		assertTrue(waitFor(() -> photos.get(2).pid.equals(coverPid(summer)), 10000));
		// sort: the last photo is dragged to the front (as the drag controller reports it)
		shadowOf(album).clickMenuItem(R.id.menu_sort);
		// The last field goes from 2 to 0, moving the third photo to the front, so the expected
		// order becomes third, first, second.
		albumAdapter(album).onMoveItem(new AlbumAdapter.Position(3, 0, 2), new AlbumAdapter.Position(3, 0, 0));
		AppTest.idle();
		clickText(album, "Ready");
		assertTrue(waitFor(() -> serverPhotos("Summer").equals(Arrays.asList(photos.get(2), photos.get(0), photos.get(1))), 10000));
		// two photos selected and deleted: the ones now shown first
		shadowOf(album).clickMenuItem(R.id.menu_action_mode);
		// After the sort the first two cells are the former third and first photos, so deleting
		// them leaves only photos.get(1).
		tap(photoCells(album).get(0));
		tap(photoCells(album).get(1));
		clickText(album, "Delete photos");
		dialogButton("Yes, delete");
		assertTrue(waitFor(() -> serverPhotos("Summer").equals(Arrays.asList(photos.get(1))), 10000));
		// With one photo left the count reads "1 photo", singular.
		assertTrue(shows(album, "1 photo"));
	}

	@Test
	public void albumPhotosAreMovedAndPublishedAndTheAlbumDeleted() {
		// Winter is empty but still an album other than the source, which the picker must list.
		album("Winter", 0);
		album("Summer", 2);
		List<Photos.Photo> photos = serverPhotos("Summer");
		Activity album = openAlbum("Summer");
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
		// move the first photo to a new album, made from the album picker
		shadowOf(album).clickMenuItem(R.id.menu_action_mode);
		tap(photoCells(album).get(0));
		clickText(album, "Move to album");
		Activity picker = open();
		// The album picker is started with the pick_album action and must leave out the album the
		// photos come from.
		assertEquals("ru.pelraro.my.pick_album", picker.getIntent().getAction());
		assertTrue(shows(picker, "Winter"));
		assertFalse(AppTest.texts(picker).contains("Summer"));
		((View) viewWithText(picker.getWindow().getDecorView(), "New album").getParent()).performClick();
		Activity create = open();
		// A new album made from the picker is created with ACTION_PICK, so its result goes back to
		// the picker.
		assertEquals(Intent.ACTION_PICK, create.getIntent().getAction());
		((EditText) create.findViewById(R.id.title_edit)).setText("Best");
		shadowOf(create).clickMenuItem(R.id.menu_ready);
		assertTrue(waitFor(create::isFinishing, 10000));
		// Results unwind in reverse order of opening: create to picker, then picker to the album
		// screen that asked.
		returnTo(picker, create);
		returnTo(album, picker);
		// The moved photo is the first of the original two, and the album screen drops to one
		// cell.
		assertTrue(waitFor(() -> serverPhotos("Best").equals(photos.subList(0, 1)), 10000));
		assertTrue(waitFor(() -> photoCells(album).size() == 1, 10000));
		// publish the other one in a post
		shadowOf(album).clickMenuItem(R.id.menu_action_mode);
		tap(photoCells(album).get(0));
		clickText(album, "Publish");
		Activity post = open();
		// The post screen is started with the album_publish action, carrying the selected photo.
		assertEquals("ru.pelraro.my.album_publish", post.getIntent().getAction());
		((EditText) post.findViewById(R.id.new_post_value)).setText("From the summer");
		shadowOf(post).clickMenuItem(R.id.menu_send);
		assertTrue(waitFor(() -> {
			// The newest post by the test user, if any, must carry the typed text and have the
			// remaining photo attached to its thread.
			List<Post> mine = mServer.store().stream(p -> p.authorUid.equals(mMe.uid), 0, 1);
			return !mine.isEmpty() && "From the summer".equals(mine.get(0).text)
					&& mServer.store().photos.attached(mine.get(0).threadId).equals(photos.subList(1, 2));
		}, 15000));
		// delete the album
		shadowOf(album).clickMenuItem(R.id.menu_delete);
		dialogButton("Yes");
		assertTrue(waitFor(album::isFinishing, 10000));
		assertEquals(Arrays.asList("Best", "Winter"), serverAlbums());
	}

	// ------------------------------------------------------------------ the gallery

	@Test
	public void theGalleryPagesThroughAnAlbumWithLikesCommentsZoomAndSaving() {
		// 22 photos, more than the gallery loads at first, so reaching the last loaded page must
		// fetch the rest.
		album("Trip", 22);
		Photos.Photo second = serverPhotos("Trip").get(1);
		// The store is locked while the like and comment are added, as the server's own threads
		// use the same objects.
		synchronized (mServer.store()) {
			String friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid;
			second.thread.likedBy.add(friend);
			second.thread.comments.add(new Post.Comment("c1", friend, "Lovely", 0, null));
		}
		Activity album = openAlbum("Trip");
		assertTrue(waitFor(() -> photoCells(album).size() >= 2, 10000));
		tap(photoCells(album).get(1));
		Activity gallery = open();
		assertEquals(GalleryActivity.class, gallery.getClass());
		// The page counter uses non-breaking spaces, so the text must match with them.
		assertTrue(shows(gallery, "2\u00a0of\u00a022"));
		assertTrue(shows(gallery, "Test User added 1 photo"));
		// The owner's gallery offers sharing.
		assertTrue(shadowOf(gallery).getOptionsMenu().findItem(R.id.menu_item_share).isVisible());
		// its stats: one like, which the owner opens as the list of likers, and one comment
		TextView like = gallery.findViewById(R.id.like_text);
		// The like count arrives with the photo's stats; the view is usable only once it is
		// enabled.
		assertTrue(waitFor(() -> "1".equals(like.getText().toString()) && like.isEnabled(), 10000));
		like.performClick();
		// For the owner, tapping the like count starts the likers screen for the photo's thread;
		// only its intent is checked.
		Intent likers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(second.threadId(), likers.getStringExtra("thread_id"));
		TextView comments = gallery.findViewById(R.id.comment_text);
		assertEquals("1", comments.getText().toString());
		comments.performClick();
		assertEquals(CommentsActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// a double tap zooms in and hides the panels, another one zooms back out and shows them
		ImageViewTouch photo = shownPhoto(gallery);
		// A double tap is meaningful only once the bitmap has arrived.
		assertTrue(waitFor(() -> photo.getDrawable() != null, 10000));
		doubleTap(photo);
		// Zoom and panel hiding are animated through delayed posts, so both are polled for.
		assertTrue(waitFor(() -> photo.getScale() > 1.5f && !gallery.findViewById(R.id.info_panel).isShown(), 10000));
		doubleTap(photo);
		assertTrue(waitFor(() -> photo.getScale() == 1f && gallery.findViewById(R.id.info_panel).isShown(), 10000));
		// save the shown photo to the device
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(gallery).clickMenuItem(R.id.menu_save_photo);
		allowPermissions(gallery);
		assertTrue(waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// swiping past the loaded photos loads the rest of the album
		ViewPager pager = gallery.findViewById(R.id.pager);
		// The last adapter item is the loading page beyond the loaded photos; showing it asks for
		// more, after which the count is 22 photos plus that page.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertTrue(waitFor(() -> pager.getAdapter().getCount() == 22 + 1, 10000));
		// Index 21 is the 22nd photo, the last of the album.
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
		// A friend's album restricted to its owner, which must not be listed for the test user.
		mServer.store().photos.createAlbum(friend.uid, "Private").privacy = "onlyme";
		Activity profile = openProfile(friend);
		// The photos button appears only once the friend's profile has loaded, hence the longer
		// wait.
		assertTrue(waitFor(() -> profile.findViewById(R.id.photos_btn).isShown(), 15000));
		profile.findViewById(R.id.photos_btn).performClick();
		Activity albums = open();
		assertTrue(shows(albums, "Holiday"));
		assertFalse(AppTest.texts(albums).contains("Private"));
		// Another user's album list offers no button for adding an album.
		assertFalse(albums.findViewById(R.id.add_button_layout).isShown());
		clickRow(albums, "Holiday");
		Activity album = open();
		assertTrue(waitFor(() -> photoCells(album).size() == 1, 10000));
		tap(photoCells(album).get(0));
		Activity gallery = open();
		assertTrue(shows(gallery, "Anna Friend added 1 photo"));
		TextView like = gallery.findViewById(R.id.like_text);
		// A friend's photo starts with no likes; the like view is usable once enabled.
		assertTrue(waitFor(() -> "0".equals(like.getText().toString()) && like.isEnabled(), 10000));
		like.performClick();
		assertTrue(waitFor(() -> "1".equals(like.getText().toString()), 10000));
		// The like must also reach the server, read under the store's lock.
		assertTrue(waitFor(() -> {
			synchronized (mServer.store()) {
				return photo.thread.likedBy.contains(mMe.uid);
			}
		}, 10000));
	}

	@Test
	public void aFriendsPhotoStreamOpensFromTheirPageAndPagesOn() {
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		Photos.Album album = mServer.store().photos.createAlbum(friend.uid, "Everyday");
		// Each photo is a pixel wider (20 to 49), so all 30 images differ.
		for (int i = 0; i < 30; i++) {
			mServer.store().photos.add(album, png(20 + i, 20, 0x884400), "image/png");
		}
		Activity profile = openProfile(friend);
		HListView strip = profile.findViewById(R.id.photos_list);
		// The profile's horizontal strip shows the friend's photos once its adapter is set and has
		// children.
		assertTrue(waitFor(() -> strip.getAdapter() != null && strip.getChildCount() > 0, 15000));
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		Activity gallery = open();
		assertEquals(GalleryActivity.class, gallery.getClass());
		// The gallery opened from the strip counts the whole stream, 30, though the strip loaded
		// fewer.
		assertTrue(shows(gallery, "1\u00a0of\u00a030"));
		// the photos the page had not loaded yet come as the last page is reached
		ViewPager pager = gallery.findViewById(R.id.pager);
		// The condition itself jumps to the last page on every check, so each check can trigger
		// the next page load until all 30 are there.
		assertTrue(waitFor(() -> {
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			return pager.getAdapter().getCount() >= 30;
		}, 15000));
		pager.setCurrentItem(29);
		// The last photo reports its position and the friend as its uploader.
		assertTrue(shows(gallery, "30\u00a0of\u00a030"));
		assertTrue(shows(gallery, "Anna Friend added 1 photo"));
	}

	// ------------------------------------------------------------------ pickers and uploads

	@Test
	public void devicePhotosPreviewedAndAddedToAnAlbumAreUploadedWithProgress() {
		album("Summer", 1);
		Map<Long, byte[]> device = new HashMap<>();
		// Two device images of different colours, keyed by their MediaStore row id so the
		// preview's photo can be matched to its bytes.
		for (int colour : new int[] {0xff0000, 0x0000ff}) {
			byte[] image = png(30, 20, colour);
			device.put(deviceImage(image), image);
		}
		Activity album = openAlbum("Summer");
		assertTrue(shows(album, "1 photo"));
		SubMenu sources = photoSources(album);
		// The first source offered by Add photos is the device.
		assertEquals("From the device", sources.getItem(0).getTitle().toString());
		sources.performIdentifierAction(R.id.menu_add_from_phone, 0);
		allowPermissions(album);
		Activity picker = open();
		GridView grid = picker.findViewById(R.id.grid);
		assertTrue(waitFor(() -> grid.getChildCount() == 2, 10000));
		// a photo, previewed full size and ticked there
		grid.getChildAt(0).findViewById(R.id.photo).performClick();
		Activity preview = open();
		assertEquals(MultiImagePreviewActivity.class, preview.getClass());
		// The preview's photo_id extra is the MediaStore row id that deviceImage returned.
		byte[] chosen = device.get(preview.getIntent().getLongExtra("photo_id", -1));
		CheckBox selected = preview.findViewById(R.id.check);
		assertFalse(selected.isChecked());
		selected.performClick();
		// Set before Ready, so the upload stalls opening the file and its notification can be
		// checked at progress 0.
		sReadsAllowed = new CountDownLatch(1);
		shadowOf(preview).clickMenuItem(R.id.menu_ready);
		returnTo(picker, preview);
		returnTo(album, picker);
		// uploading: an ongoing notification with the progress
		NotificationManager manager = notifications();
		// One photo was chosen, so the progress maximum is 1.
		assertTrue(waitFor(() -> shadowOf(manager).size() == 1 && shadowOf(manager).getAllNotifications().get(0)
				.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 1, 10000));
		Notification progress = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Uploading photos", shadowOf(progress).getContentTitle().toString());
		assertEquals(0, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		// The progress notification is ongoing while the upload runs.
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Releases the held read so the upload can finish.
		sReadsAllowed.countDown();
		assertTrue(waitFor(() -> serverPhotos("Summer").size() == 2, 10000));
		// The uploaded photo is first in the server's list, ahead of the one the album had.
		assertTrue(Arrays.equals(chosen, serverPhotos("Summer").get(0).data));
		assertTrue(waitFor(() -> "Photos uploaded".equals(String.valueOf(
				shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText())), 10000));
		// the album hears the upload finish and shows the new photo
		assertTrue(shows(album, "2 photos"));
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
	}

	@Test
	public void anAlbumPhotoPickedForTheAvatarComesBackCroppedToMyPage() {
		album("Summer", 2);
		// The second photo of the album, which the test later taps.
		Photos.Photo picked = serverPhotos("Summer").get(1);
		// Granted up front, as this flow does not answer a permission prompt.
		grantStoragePermissions();
		Activity main = logIn();
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		Activity profile = open();
		assertTrue(shows(profile, "Test User"));
		profile.findViewById(R.id.avatar).performClick();
		ProfileTest.clickDialogItem(profile, "From my albums");
		Activity albums = open();
		// Picking one photo uses the pick_photo action; the list is titled for choosing and offers
		// no new-album button.
		assertEquals("ru.pelraro.my.pick_photo", albums.getIntent().getAction());
		assertTrue(shows(albums, "Choose an album"));
		assertFalse(albums.findViewById(R.id.add_button_layout).isShown());
		clickRow(albums, "Summer");
		Activity album = open();
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
		tap(photoCells(album).get(1));
		Activity preview = open();
		assertEquals(SingleImagePreviewActivity.class, preview.getClass());
		// the remote photo is fetched and shown, then Ready hands it back with the square to crop
		ImageViewTouch image = preview.findViewById(R.id.photo);
		// The preview fetches the remote photo before Ready can hand it back.
		assertTrue(waitFor(() -> image.getDrawable() != null, 10000));
		shadowOf(preview).clickMenuItem(R.id.menu_ready);
		// Ready returns the server photo's id, a local file uri of the fetched image and a crop
		// size.
		Intent result = shadowOf(preview).getResultIntent();
		assertEquals(picked.pid, result.getStringExtra("photo_id"));
		assertEquals("file", result.getData().getScheme());
		assertTrue(result.getIntExtra("width", 0) > 0);
		// Results unwind from preview to album to album list to profile, which then sets the
		// avatar on the server.
		returnTo(album, preview);
		returnTo(albums, album);
		returnTo(profile, albums);
		ProfileApi.Profile page = mServer.profiles().profile(mMe.uid);
		// Polled because the profile screen sends the cropped avatar asynchronously.
		assertTrue(waitFor(() -> page.avatarPid != null, 10000));
	}

	@Test
	public void albumPhotosPickedForAChatAreCopiedToTheDialogAlbumAndSent() {
		album("Summer", 2);
		List<Photos.Photo> originals = serverPhotos("Summer");
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		// A message from the friend so the dialog exists and is listed.
		mServer.store().dialogues.send(friend.uid, mMe.uid, "Send me the photos");
		grantStoragePermissions();
		Activity main = logIn();
		// The messages button lives in the menu's first row.
		AccountTest.openMenu(main).getChildAt(0).findViewById(R.id.menu_messages).performClick();
		Activity dialogs = open();
		assertTrue(shows(dialogs, "Anna Friend"));
		clickRow(dialogs, "Anna Friend");
		Activity chat = open();
		assertTrue(waitFor(() -> AppTest.texts(chat).toString().contains("Send me the photos"), 10000));
		chat.findViewById(R.id.add_photo).performClick();
		// Lets the add-photo choice dialog appear before its item is clicked.
		AppTest.idle();
		ProfileTest.clickDialogItem(chat, "From my albums");
		Activity albums = open();
		// Picking for a chat uses the plural pick_photos action, allowing several photos.
		assertEquals("ru.pelraro.my.pick_photos", albums.getIntent().getAction());
		clickRow(albums, "Summer");
		Activity album = open();
		assertTrue(waitFor(() -> photoCells(album).size() == 2, 10000));
		tap(photoCells(album).get(0));
		tap(photoCells(album).get(1));
		shadowOf(album).clickMenuItem(R.id.menu_ready);
		returnTo(albums, album);
		returnTo(chat, albums);
		// each is copied (a new photo of the same image) into the dialog album, then sent
		assertTrue(waitFor(() -> serverPhotos("mydialog").size() == 2, 15000));
		List<Photos.Photo> copies = serverPhotos("mydialog");
		// The copy of the first original is second in the dialog album, as the assertion expects.
		assertTrue(Arrays.equals(originals.get(0).data, copies.get(1).data));
		// A copy gets its own pid, so the originals stay in Summer.
		assertFalse(copies.get(0).pid.equals(originals.get(1).pid));
		// The chat message sent last starts with the marker the server gives photo messages.
		assertTrue(waitFor(() -> mServer.store().dialogues.last(friend.uid, mMe.uid).text.startsWith("<foto"), 15000));
	}

	@Test
	public void aFileTheServerRefusesEndsTheUploadWithAFailureNotice() {
		album("Summer", 1);
		// Bytes that are not an image, which the server refuses.
		deviceImage("not an image".getBytes(StandardCharsets.UTF_8));
		Activity album = openAlbum("Summer");
		addFromTheDevice(album, 1);
		NotificationManager manager = notifications();
		// The single notification turns into a failure notice; the album keeps its one photo.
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
		// Holds the device read so the upload waits with its progress notification shown.
		sReadsAllowed = new CountDownLatch(1);
		addFromTheDevice(album, 1);
		NotificationManager manager = notifications();
		assertTrue(waitFor(() -> shadowOf(manager).size() == 1 && shadowOf(manager).getAllNotifications().get(0)
				.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 1, 10000));
		// The first action of the progress notification cancels the upload.
		Notification.Action cancel = shadowOf(manager).getAllNotifications().get(0).actions[0];
		assertEquals("Cancel", cancel.title.toString());
		cancel.actionIntent.send();
		AppTest.idle();
		// Cancelling removes the notification.
		assertTrue(waitFor(() -> shadowOf(manager).size() == 0, 10000));
		// Releasing the read after the cancel checks that the stalled upload does not go on.
		sReadsAllowed.countDown();
		// A condition that never holds turns this into a one-second pause that still runs the
		// looper.
		waitFor(() -> false, 1000);
		assertEquals(1, serverPhotos("Summer").size());
		assertEquals(0, shadowOf(manager).size());
	}

	// ------------------------------------------------------------------ the server's side

	/** An album of the test user with count photos, made on the server. */
	private Photos.Album album(String title, int count) {
		// Each photo is one pixel wider than the last (40, 41, ...), so photos of one album have
		// different bytes.
		Photos.Album album = mServer.store().photos.createAlbum(mMe.uid, title);
		for (int i = 0; i < count; i++) {
			mServer.store().photos.add(album, png(40 + i, 30, 0x336699), "image/png");
		}
		return album;
	}

	/** The titles of the test user's albums on the server, in their order. */
	private List<String> serverAlbums() {
		// Titles are copied out under the store's lock, so server threads cannot change the list
		// while it is read.
		List<String> titles = new ArrayList<>();
		synchronized (mServer.store()) {
			for (Photos.Album album : mServer.store().photos.albums(mMe.uid)) {
				titles.add(album.title);
			}
		}
		return titles;
	}

	/** The photos of the test user's album with this title on the server. */
	private List<Photos.Photo> serverPhotos(String title) {
		synchronized (mServer.store()) {
			for (Photos.Album album : mServer.store().photos.albums(mMe.uid)) {
				if (album.title.equals(title)) {
					// A copy, so later server changes do not alter what the test compares; the
					// first album with the title wins, and an unknown title gives an empty list.
					return new ArrayList<>(album.photos);
				}
			}
		}
		return Collections.emptyList();
	}

	private String coverPid(Photos.Album album) {
		// Read under the store's lock, as the server sets the cover from its own threads.
		synchronized (mServer.store()) {
			return album.coverPid;
		}
	}

	/** A small PNG of the given size. */
	static byte[] png(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Every pixel gets the same colour, so only the size and colour set the image.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			// Turns the checked IOException into a test failure, so callers need not declare it.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ the device

	/**
	 * A photo on the device: a MediaStore row and its file; returns the row id. The app reads it
	 * through the content uri, as the file's own stream (a ParcelFileDescriptor stream fails on
	 * close under Java 17).
	 */
	private static long deviceImage(byte[] data) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		// The nanoTime suffix keeps the display names of several images in one test distinct.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// MediaStore keeps DATE_ADDED in seconds.
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File file;
		// The path the provider assigned to the new row, where the file must be written.
		try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			file = new File(cursor.getString(0));
		}
		// The provider's directory may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// The supplier reads sReadsAllowed each time the app opens the uri, so a latch set later
		// still holds the read until counted down.
		shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
			try {
				sReadsAllowed.await();
				return new FileInputStream(file);
			} catch (FileNotFoundException | InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		// The row id, as the pickers and previews report it.
		return ContentUris.parseId(uri);
	}

	private static void grantStoragePermissions() {
		// Camera and both storage permissions, so the pickers and saving never need to prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Answers "Allow" to the system's permission request of the screen, if it asked. */
	private static void allowPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			grantStoragePermissions();
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
			AppTest.idle();
		}
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// ------------------------------------------------------------------ the app's screens

	private static Activity logIn() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// The message shows the screen's texts when login does not land on the main screen.
		assertEquals(AppTest.texts(main).toString(), MainActivity.class, main.getClass());
		return main;
	}

	/** Logs in and opens "My photos" from the menu. */
	private Activity openMyAlbums() {
		ListView menu = AccountTest.openMenu(logIn());
		// The photos group is expanded first and the looper run, so its "My photos" row exists to
		// be clicked.
		AccountTest.clickMenuRow(menu, R.id.menu_group_photos);
		AppTest.idle();
		AccountTest.clickMenuRow(menu, R.id.menu_my_photos);
		return open();
	}

	/** Opens the album with this title from "My photos". */
	private Activity openAlbum(String title) {
		Activity list = openMyAlbums();
		assertTrue(shows(list, title));
		clickRow(list, title);
		Activity album = open();
		assertEquals(AlbumActivity.class, album.getClass());
		return album;
	}

	/** Logs in and opens a user's page as the app's screens do. */
	private Activity openProfile(User user) {
		((MainMenuActivity) logIn()).openProfile(user.uid, false);
		return open();
	}

	/** The screen started last, created as the system would; null if none. */
	private Activity open() {
		// Taking the intent removes it from the queue; null means no screen was started.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// setup runs create, start and resume, so the screen is shown and its loaders begin.
			Activity activity = Robolectric.buildActivity(cls, next).setup().get();
			mIntents.put(activity, next);
			AppTest.idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private void returnTo(Activity caller, Activity finished) {
		// The message names the screen when it has not finished.
		assertTrue(finished + " is still open", finished.isFinishing());
		// The caller gets the same intent that started the screen, with the result code and data
		// the screen set.
		shadowOf(caller).receiveResult(mIntents.get(finished), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		AppTest.idle();
	}

	/** The sources of the album's Add photos item, as its submenu shows them. */
	private static SubMenu photoSources(Activity album) {
		MenuItem add = shadowOf(album).getOptionsMenu().findItem(R.id.menu_add_photo);
		// A throwaway popup menu supplies an empty SubMenu for the action provider to fill as the
		// real submenu would be filled.
		SubMenu sources = new PopupMenu(album, album.getWindow().getDecorView()).getMenu().addSubMenu("");
		add.getActionProvider().onPrepareSubMenu(sources);
		return sources;
	}

	/** Add photos, From the device: ticks the newest count photos in the picker and returns. */
	private void addFromTheDevice(Activity album, int count) {
		photoSources(album).performIdentifierAction(R.id.menu_add_from_phone, 0);
		allowPermissions(album);
		pickDevicePhotos(album, count);
	}

	/** Ticks the first count photos of the picker the caller opened and presses Ready. */
	private void pickDevicePhotos(Activity caller, int count) {
		Activity picker = open();
		assertEquals(PhotoPickerActivity.class, picker.getClass());
		GridView grid = picker.findViewById(R.id.grid);
		// The grid fills asynchronously from MediaStore, so at least count cells must be shown
		// before ticking.
		assertTrue(waitFor(() -> grid.getChildCount() >= count, 10000));
		for (int i = 0; i < count; i++) {
			grid.getChildAt(i).findViewById(R.id.check).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.menu_ready);
		returnTo(caller, picker);
	}

	/** The photo cells of an album screen, in order. */
	private static List<View> photoCells(Activity album) {
		List<View> cells = new ArrayList<>();
		collectCells(album.getWindow().getDecorView(), cells);
		return cells;
	}

	/**
	 * Cells are the visible views tagged with an item position, collected depth first in layout
	 * order; hidden subtrees are skipped and a cell's children are not searched.
	 */
	private static void collectCells(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v.getTag(R.id.tag_item_position) != null) {
			out.add(v);
			return;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectCells(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static AlbumAdapter albumAdapter(Activity album) {
		// The list's adapter wraps an EndlessAdapterWrapper, which wraps the AlbumAdapter, so two
		// layers are unwrapped.
		ListAdapter adapter = ((WrapperListAdapter) ((ListView) album.findViewById(android.R.id.list)).getAdapter())
				.getWrappedAdapter();
		return (AlbumAdapter) ((EndlessAdapterWrapper) adapter).getWrappedAdapter();
	}

	/** The zoomable photo of the gallery's current page. */
	private static ImageViewTouch shownPhoto(Activity gallery) {
		ViewPager pager = gallery.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			GalleryAdapter.PhotoTag tag = (GalleryAdapter.PhotoTag) page.getTag();
			// Only the current page starts at the pager's scroll offset; pages without a PhotoTag,
			// such as the loading page, are skipped.
			if (tag != null && page.getLeft() == pager.getScrollX()) {
				return (ImageViewTouch) tag.photoView;
			}
		}
		throw new AssertionError("no photo shown");
	}

	// ------------------------------------------------------------------ a finger

	/** The first shown view (depth first) with exactly this text, or null. */
	static View viewWithText(View v, String text) {
		// Hidden views and everything inside them are never matched.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// String.valueOf also copes with a null text, which then never equals a label.
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row that shows the text, once it shows. */
	private static View rowView(Activity activity, String text) {
		// Waits for the text first; the message lists the screen's texts when it never appears.
		assertTrue("no row " + text + " in " + AppTest.texts(activity), shows(activity, text));
		View view = viewWithText(activity.getWindow().getDecorView(), text);
		// Climbs from the label until its parent is the AdapterView, making the view a whole row.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Clicks the list row that shows the text, as a tap on the row does. */
	static void clickRow(Activity activity, String text) {
		View row = rowView(activity, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The position comes from the list itself, so header rows count just as a real tap would
		// see them.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Clicks the shown view (a button, an action item) with this text. */
	private static void clickText(Activity activity, String text) {
		View view = viewWithText(activity.getWindow().getDecorView(), text);
		// Fails with the screen's texts when no shown view has the text.
		assertTrue("no " + text + " in " + AppTest.texts(activity), view != null);
		view.performClick();
		AppTest.idle();
	}

	/** Clicks the item of the open popup list that shows the text. */
	static void popupItem(String text) {
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		ListAdapter items = popup.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are compared by their string form, which is what the popup shows.
			if (text.equals(String.valueOf(items.getItem(i)))) {
				popup.performItemClick(i);
				AppTest.idle();
				return;
			}
		}
		throw new AssertionError("no popup item " + text);
	}

	/** Clicks the button of the shown dialog that has this text. */
	static void dialogButton(String text) {
		// Runs the looper first so a dialog opened by the last click is already shown.
		AppTest.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = viewWithText(dialog.getWindow().getDecorView(), text);
		assertTrue("no button " + text, button != null);
		button.performClick();
		AppTest.idle();
	}

	/** Taps the view through its window. */
	private static void tap(View view) {
		// Down and up share one down time and come 50 ms apart, a plain tap.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN);
		touch(view, t, t + 50, MotionEvent.ACTION_UP);
		AppTest.idle();
	}

	/** Two quick taps on the view. */
	private static void doubleTap(View view) {
		// The second tap starts 100 ms after the first, well inside the platform's double-tap
		// timeout, so the gesture detector sees a double tap.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN);
		touch(view, t, t + 30, MotionEvent.ACTION_UP);
		touch(view, t + 100, t + 100, MotionEvent.ACTION_DOWN);
		touch(view, t + 100, t + 130, MotionEvent.ACTION_UP);
		AppTest.idle();
	}

	/** One touch event at the view's centre. */
	private static void touch(View view, long downTime, long eventTime, int action) {
		// The view's window position plus half its size gives its centre.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Dispatching from the root lets the hierarchy route the event as a real touch would.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action,
				at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
	}

	private static boolean shows(Activity activity, String text) {
		// Polls for up to ten seconds, as texts appear after asynchronous loads.
		return waitFor(() -> AppTest.texts(activity).contains(text), 10000);
	}

	/**
	 * Waits as AppTest.waitFor does, and lets the main looper's clock move on with the real one,
	 * so that delayed posts (the image loader hands out its bitmaps 100 ms late) run too.
	 */
	private static boolean waitFor(BooleanSupplier condition, long millis) {
		// Each step moves the clock 20 ms.
		return AppTest.waitFor(condition, millis, Duration.ofMillis(20));
	}
}
