package ru.pelraro.my;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.service.SessionTrackingService;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/** Dialogs, chat, the live message channel and smiles, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private StubServer mServer;
	private String mMe;
	private String mFriend;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN).uid;
		mFriend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static Activity devOpen(String action) throws Exception {
		PrefUtils.setLogin(StubServer.TEST_LOGIN);
		PrefUtils.setPassword(StubServer.TEST_PASSWORD);
		MyWorldServerManager.getInstance().authorize(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AppTest.hostService(SessionTrackingService.class);
		Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AppTest.idle();
		return AppTest.follow(a);
	}

	static android.view.View viewDescribed(android.view.View v, String description) {
		if (v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription()))) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = viewDescribed(((android.view.ViewGroup) v).getChildAt(i), description);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void dump(android.view.View v, String ind) {
		System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " cd=" + v.getContentDescription() + (v instanceof android.widget.TextView ? " t=" + ((android.widget.TextView) v).getText() : "") + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
			}
		}
	}

	/** Holds a finger on the view (a row of the list) past the long-press timeout. */
	static void longPress(android.view.ViewGroup parent, android.view.View child) {
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(
				java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
		parent.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
				android.view.MotionEvent.ACTION_UP, x, y, 0));
		AppTest.idle();
	}

	@Test
	public void deleteDialog() throws Exception {
		mServer.store().dialogues.send(mFriend, mMe, "Hello there");
		Activity main = devOpen("ru.pelraro.my.DIALOG_LIST");
		assertTrue(AppTest.waitFor(() -> AppTest.texts(main).contains("Anna Friend"), 15000));
		ListView list = main.findViewById(android.R.id.list);
		longPress(list, list.getChildAt(0));
		android.view.View del = viewDescribed(main.getWindow().getDecorView(), "Delete");
		System.out.println("DEL: " + del + " checked=" + list.getCheckedItemCount());
		dump(main.getWindow().getDecorView(), "");
		del.performClick();
		boolean ok = AppTest.waitFor(() -> !AppTest.texts(main).contains("Anna Friend"), 15000);
		System.out.println("AFTER: " + AppTest.texts(main) + " " + mServer.store().dialogues.thread(mMe, mFriend).size());
		assertTrue(ok);
	}

	@Test
	public void dialogsList() throws Exception {
		mServer.store().dialogues.send(mFriend, mMe, "Hello there");
		Activity main = devOpen("ru.pelraro.my.DIALOG_LIST");
		boolean ok = AppTest.waitFor(() -> AppTest.texts(main).stream().anyMatch(t -> t.contains("Hello there")), 15000);
		System.out.println("TEXTS: " + AppTest.texts(main));
		assertTrue(ok);
	}
}
