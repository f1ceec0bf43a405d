package ru.pelraro.my;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.stubserver.StubServer;

/** The start command (mvn -q test -Dtest=RunApp): the server, then the app from its launcher; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() {
		StubServer server = AppTest.startServer();
		try {
			Activity screen = AppTest.launch();
			AppTest.waitFor(() -> false, 1000);
			System.out.println("Server: http://127.0.0.1:" + server.port() + " (user test@example.com / secret)");
			System.out.println("Screen: " + screen.getClass().getName());
			for (String text : AppTest.texts(screen)) {
				System.out.println("  " + text);
			}
		} finally {
			server.stop();
		}
	}
}
