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

	@Test
	public void dialogsList() throws Exception {
		mServer.store().dialogues.send(mFriend, mMe, "Hello there");
		Activity main = devOpen("ru.pelraro.my.DIALOG_LIST");
		boolean ok = AppTest.waitFor(() -> AppTest.texts(main).stream().anyMatch(t -> t.contains("Hello there")), 15000);
		System.out.println("TEXTS: " + AppTest.texts(main));
		assertTrue(ok);
	}
}
