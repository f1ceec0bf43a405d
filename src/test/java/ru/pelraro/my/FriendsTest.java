package ru.pelraro.my;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.stubserver.Store;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Friends, friend requests, people search, invitations and communities, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private StubServer mServer;
	private Store mStore;
	private User mMe;
	private User mAnna;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mStore = mServer.store();
		mMe = mStore.userByLogin(StubServer.TEST_LOGIN);
		mAnna = mStore.userByLogin(StubServer.FRIEND_LOGIN);
		PhoneBook.install();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	// ------------------------------------------------------------------ helpers

	private User person(String first, String last) {
		return mStore.addUser(first.toLowerCase() + "@example.com", "secret", first, last);
	}

	/** Logs in and opens Friends from the side menu. */
	private static Activity friendsFromMenu() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_friends);
		return AppTest.follow(main);
	}

	/** Shows the pager tab with the title and returns its page once it has loaded. */
	private static View tab(Activity screen, String title) {
		viewWithText(screen.findViewById(R.id.tabs), title).performClick();
		AppTest.idle();
		Fragment pager = AccountTest.content(screen);
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			if (f.isMenuVisible() && f.getView() != null) {
				View page = f.getView();
				AppTest.waitFor(() -> !page.findViewById(R.id.progress_bar).isShown(), 10000);
				return page;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The texts of each row of a list, as it shows them. */
	static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(String.join(" | ", AppTest.texts(list.getChildAt(i))));
		}
		return rows;
	}

	static View viewWithText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row of the list that shows the text, waiting for it. */
	static View row(AdapterView<?> list, String text) {
		assertTrue("no row " + text + " in " + rows(list),
				AppTest.waitFor(() -> viewWithText(list, text) != null, 10000));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (viewWithText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError();
	}

	/** Taps the row of the list that shows the text. */
	static void clickRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The next activity the app started (taken off the list of started ones). */
	static android.content.Intent started() {
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the search of the action bar, as a tap on its icon does, and returns its field. */
	static android.widget.SearchView openSearch(Activity screen) {
		android.view.MenuItem item = org.robolectric.Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.search);
		item.expandActionView();
		android.widget.SearchView search = (android.widget.SearchView) item.getActionView();
		search.setIconified(false);
		AppTest.idle();
		return search;
	}

	// ------------------------------------------------------------------ friends

	@Test
	public void friendsFromTheMenuListAllOnlineAndPhoneContacts() {
		User boris = person("Boris", "Online");
		boris.lastOnline = System.currentTimeMillis() / 1000;
		mStore.makeFriends(mMe.uid, boris.uid);
		person("Vera", "Stranger");
		PhoneBook.add("Carl Contact", "+7 900 000-00-01");

		Activity screen = friendsFromMenu();
		assertEquals(MainActivity.class, screen.getClass());

		ListView all = tab(screen, "All").findViewById(R.id.ptr_list);
		row(all, "Anna Friend");
		row(all, "Boris Online");
		assertEquals(2, all.getAdapter().getCount());

		ListView online = tab(screen, "Online").findViewById(R.id.ptr_list);
		row(online, "Boris Online");
		assertEquals(1, online.getAdapter().getCount());

		ListView contacts = tab(screen, "Contacts").findViewById(android.R.id.list);
		row(contacts, "Carl Contact");
	}

	// ------------------------------------------------------------------ people search

	@Test
	public void peopleSearchFindsByNameAndShowsTheEmptyStateForNoMatch() {
		person("Annette", "Brook");
		person("Boris", "Annenkov");
		person("Vera", "Stone");

		Activity screen = friendsFromMenu();
		android.widget.SearchView search = openSearch(screen);
		View overlay = screen.findViewById(R.id.search_fragment_container);
		ListView found = overlay.findViewById(R.id.ptr_list);

		search.setQuery("ann", false);
		row(found, "Annette Brook");
		row(found, "Boris Annenkov");
		row(found, "Anna Friend");
		assertEquals(3, found.getAdapter().getCount());
		clickRow(found, "Annette Brook");
		android.content.Intent profile = started();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(mStore.userByLogin("annette@example.com").uid, profile.getStringExtra("user_id"));

		search.setQuery("nobody like this", false);
		assertTrue(AppTest.waitFor(() -> overlay.findViewById(R.id.empty_text).isShown(), 10000));
		assertTrue(AppTest.texts(overlay).contains("Nobody found"));
		assertEquals(0, found.getAdapter().getCount());
	}
}
