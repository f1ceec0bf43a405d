package ru.pelraro.my;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZFeedDebugTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		System.setProperty("stubserver.log", "true");
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void debug() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AppTest.waitFor(() -> false, 3000);
		waiting("after login");
		mServer.store().expireAccessTokens();
		mServer.store().addPost(mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid, "Back from the sea");
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_feed);
		Activity feed = AppTest.follow(main);
		System.out.println("DBG same=" + (feed == main));
		AppTest.waitFor(() -> AppTest.texts(feed).contains("Back from the sea"), 8000);
		ListView list = feed.findViewById(R.id.ptr_list);
		System.out.println("DBG texts=" + AppTest.texts(feed) + " count=" + list.getCount() + " children=" + list.getChildCount() + " auth=" + PrefUtils.isAuthorized());
		waiting("after menu");
	}

	static void waiting(String when) {
		try {
			Object queue = ru.pelraro.my.remote.volley.VolleySingleton.getRequestQueue();
			java.lang.reflect.Field cd = com.android.volley.RequestQueue.class.getDeclaredField("mCacheDispatcher");
			cd.setAccessible(true);
			Object dispatcher = cd.get(queue);
			java.lang.reflect.Field wm = com.android.volley.CacheDispatcher.class.getDeclaredField("mWaitingRequestManager");
			wm.setAccessible(true);
			Object manager = wm.get(dispatcher);
			java.lang.reflect.Field wr = manager.getClass().getDeclaredField("mWaitingRequests");
			wr.setAccessible(true);
			System.out.println("DBG waiting " + when + " =" + wr.get(manager));
		} catch (Exception e) { System.out.println("DBG refl " + e); }
	}
}
