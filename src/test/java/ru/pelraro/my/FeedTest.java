package ru.pelraro.my;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mServer.store().feed.seedSamples(mServer.store().userByLogin(StubServer.TEST_LOGIN).uid);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void explore() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AppTest.waitFor(() -> false, 5000);
		System.out.println("SCREEN " + main.getClass() + " " + AppTest.texts(main));
		ListView list = main.findViewById(R.id.ptr_list);
		System.out.println("LIST " + list + " count=" + (list == null ? -1 : list.getCount()) + " children=" + (list == null ? -1 : list.getChildCount()));
	}
}
