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
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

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

	/** Logs in through the login screen; the screen it opens next is not started. */
	private static void signIn() {
		Activity screen = AppTest.launch();
		((android.widget.EditText) screen.findViewById(R.id.login_value)).setText(StubServer.TEST_LOGIN);
		((android.widget.EditText) screen.findViewById(R.id.password_value)).setText(StubServer.TEST_PASSWORD);
		screen.findViewById(R.id.btn_login).performClick();
		AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void albumsShowTheUsersAlbums() {
		album("Summer", 2);
		album("Winter", 1);
		signIn();
		Activity list = Robolectric.buildActivity(AlbumListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class)).setup().get();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(list).contains("Summer"), 10000));
		System.out.println(AppTest.texts(list));
	}

	@Test
	public void deviceImages() throws Exception {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		System.out.println("resolver " + cr.getClass() + " provider " + cr.acquireContentProviderClient("media"));
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "a.png");
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		System.out.println("inserted " + uri);
		android.database.Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		System.out.println("cursor " + c + " " + (c == null ? -1 : c.getCount()));
		c.moveToFirst();
		String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		new java.io.File(path).getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			out.write(png(10, 10, 0));
		}
		try {
			java.io.InputStream in = cr.openInputStream(uri);
			System.out.println("read " + in.readAllBytes().length + " " + in.getClass());
			in.close();
			System.out.println("closed");
		} catch (Throwable e) {
			System.out.println("read failed " + e);
		}
	}
}
