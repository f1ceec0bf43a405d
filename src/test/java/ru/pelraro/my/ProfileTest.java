/*
 * Robolectric tests drive the app's screens from login through a person's or community's page, the
 * questionnaire, its editors and the guest list, and check both the texts on screen and the
 * server's data. Each test starts its own server in setUp and stops it in tearDown; tests seed
 * data by changing the store's User and profile objects directly, mostly inside
 * synchronized(mServer.store()). Screens are chained with AppTest.follow. Results of activities
 * started for a result are passed back by hand with launchedForResult and returnResult, because
 * Robolectric does not deliver them by itself. Checks wait with AppTest.waitFor and a time limit
 * because the app's requests finish asynchronously.
 */
package ru.pelraro.my;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import net.simonvt.datepicker.DatePickerDialog;

import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.CommunityListActivity;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.stubserver.Geo;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.ProfileApi;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, the questionnaire and the guests: from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-normal")
public class ProfileTest {
	/**
	 * Replaced in setUp before every test, so data seeded by one test never reaches another.
	 */
	private StubServer mServer;
	/**
	 * The user the tests log in as; the assertions read its fields after the app acts, so these
	 * are the same objects the server changes.
	 */
	private User mMe;
	/**
	 * Starts as a friend of mMe, since the friendship button first reads "Friends".
	 */
	private User mFriend;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		mFriend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
	}

	@After
	public void tearDown() {
		// Runs after every test, failed ones included, so each server stops before the next one
		// starts.
		mServer.stop();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void aFriendsPageShowsTheirPostsPhotosAndCoverAndCountsTheVisit() {
		// One photo in an ordinary album, which the photo counter and strip must show as exactly
		// one.
		addPhoto(mFriend, Photos.MY_PHOTO);
		// The cover is a second photo, stored in the "_cover" album. The counter below still
		// expects "1", so that photo is not counted.
		mServer.profiles().profile(mFriend.uid).coverPid = addPhoto(mFriend, "_cover").pid;
		// Makes the friend a member of one community, which the groups counter must show.
		community("Sea lovers", mFriend);
		// false opens a person's page, not a community's.
		Activity profile = openProfile(mFriend.uid, false);

		// The wait is on the second status only; the checks after it read the list once it holds
		// that text.
		assertTrue(AppTest.waitFor(() -> listTexts(profile).contains(StubServer.FRIEND_STATUS_2), 15000));
		List<String> texts = listTexts(profile);
		assertTrue(texts.toString(), texts.contains("Anna Friend"));
		assertTrue(texts.contains(StubServer.FRIEND_STATUS_1));
		assertEquals("1", text(profile, R.id.photos_counter));
		// The photo strip is an HListView, so its adapter count is the number of photos shown.
		assertEquals(1, ((it.sephiroth.android.library.widget.HListView) profile.findViewById(R.id.photos_list)).getAdapter().getCount());
		String cover = mServer.profiles().profile(mFriend.uid).coverPid;
		// The cover URL must carry pid=<cover> as a whole query parameter. For example,
		// "...?pid=12" or "...&pid=12&w=360" match cover 12, while "...pid=123" does not, because
		// after the pid only '&' or the end may follow.
		assertTrue(AppTest.waitFor(() -> String.valueOf(((FiledImageView) profile.findViewById(R.id.cover)).getImageUrl())
				.matches(".*[?&]pid=" + cover + "(&.*)?"), 5000));
		// Opening the page recorded exactly one visit, by mMe.
		assertEquals(List.of(mMe.uid), mServer.profiles().guestsOf(mFriend.uid));

		// clickOpens asserts the started activity's class, and this line also checks that the
		// intent names the page's user.
		assertEquals(mFriend.uid, clickOpens(profile, R.id.friends_btn, FriendsActivity.class).getStringExtra("user_id"));
		assertEquals(mFriend.uid, clickOpens(profile, R.id.write_btn, ChatActivity.class).getStringExtra("user_id"));
		// Only the class of the album list is checked, not its extras.
		clickOpens(profile, R.id.photos_btn, AlbumListActivity.class);
		assertEquals("1", text(profile, R.id.groups_counter));
		assertEquals(mFriend.uid, clickOpens(profile, R.id.groups_btn, CommunityListActivity.class).getStringExtra("user_id"));
	}

	@Test
	public void theFriendshipButtonEndsAFriendshipAndThenAsksForOne() {
		Activity profile = openProfile(mFriend.uid, false);
		Button button = profile.findViewById(R.id.friendship_button);
		assertTrue(AppTest.waitFor(() -> "Friends".contentEquals(button.getText()), 15000));

		// For a friend, the button opens a dialog instead of acting at once.
		button.performClick();
		clickDialogItem(profile, "Remove from friends");
		assertTrue(AppTest.waitFor(() -> "Add".contentEquals(button.getText()), 15000));
		// The friendship is removed on both sides.
		assertFalse(mMe.friends.contains(mFriend.uid));
		assertFalse(mFriend.friends.contains(mMe.uid));

		// For a non-friend, a click sends a request at once, with no dialog. The button then stays
		// disabled, and the friendship is not formed until it is accepted.
		button.performClick();
		assertTrue(AppTest.waitFor(() -> "Request sent".contentEquals(button.getText()), 15000));
		assertFalse(button.isEnabled());
		assertFalse(mMe.friends.contains(mFriend.uid));
	}

	@Test
	public void blockingAUserFromTheirPageLeavesIt() {
		Activity profile = openProfile(mFriend.uid, false);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Anna Friend"), 15000));
		// menu_more opens a dialog that offers "Block".
		shadowOf(profile).clickMenuItem(R.id.menu_more);
		clickDialogItem(profile, "Block");
		// The page closes itself once the block is stored.
		assertTrue(AppTest.waitFor(profile::isFinishing, 15000));
		assertTrue(mServer.profiles().blocks(mMe.uid, mFriend.uid));
	}

	@Test
	public void myPageFromTheMenuTakesANewAvatarAndCoverFromThePhone() {
		// Grants camera and storage permissions in advance, so the app's permission checks pass
		// without prompts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Reports external storage as mounted to the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// The menu's top row opens the logged-in user's own page.
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		Activity profile = AppTest.follow(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Test User"), 15000));
		// The live profile object; the wait lambdas read its avatarPid and coverPid while the
		// uploads run.
		ProfileApi.Profile page = mServer.profiles().profile(mMe.uid);

		profile.findViewById(R.id.avatar).performClick();
		// The colour values 1 and 2 give the avatar and cover uploads different image content.
		pickFromThePhone(profile, 1);
		// The avatar counts as shown once its URL names the new pid, as in "/avatar/<pid>.jpg".
		assertTrue(AppTest.waitFor(() -> page.avatarPid != null && String.valueOf(
				((AvatarImageView) profile.findViewById(R.id.avatar)).getImageUrl()).contains("/avatar/" + page.avatarPid + ".jpg"), 15000));

		profile.findViewById(R.id.cover_overlay).performClick();
		pickFromThePhone(profile, 2);
		assertTrue(AppTest.waitFor(() -> page.coverPid != null && String.valueOf(
				((FiledImageView) profile.findViewById(R.id.cover)).getImageUrl()).matches(".*[?&]pid=" + page.coverPid + "(&.*)?"), 15000));
		// Each of the two uploads is stored as one photo of the user.
		assertEquals(2, mServer.store().photos.photosOf(mMe.uid).size());
	}

	@Test
	public void aCommunitysPageJoinsAndLeavesAndShowsItsInfo() {
		User sea = community("Sea lovers", mFriend);
		// true opens the page as a community.
		Activity profile = openProfile(sea.uid, true);
		Button button = profile.findViewById(R.id.friendship_button);
		assertTrue(AppTest.waitFor(() -> "Join".contentEquals(button.getText()), 15000));
		assertTrue(AppTest.texts(profile).contains("Sea lovers"));

		button.performClick();
		assertTrue(AppTest.waitFor(() -> "You are a member".contentEquals(button.getText()), 15000));
		// Membership is stored as the community's friends list, the same way the community helper
		// adds members.
		assertTrue(sea.friends.contains(mMe.uid));

		button.performClick();
		// Leaving, unlike joining, asks for confirmation in a dialog.
		clickDialogItem(profile, "Leave the community");
		assertTrue(AppTest.waitFor(() -> "Join".contentEquals(button.getText()), 15000));
		assertFalse(sea.friends.contains(mMe.uid));

		shadowOf(profile).clickMenuItem(R.id.menu_anketa);
		Activity info = AppTest.follow(profile);
		assertEquals(AnketaActivity.class, info.getClass());
		// The "1" is the member count: only mFriend remains after mMe left.
		assertTrue(AppTest.waitFor(() -> listTexts(info).containsAll(List.of("Sea lovers", "Members", "1")), 5000));
	}

	@Test
	public void myQuestionnaireShowsEveryFieldAndTurnsFriendsOnly() {
		ProfileApi.Profile page = mServer.profiles().profile(mMe.uid);
		// All seeding happens under the store's lock, so a request thread never sees half of these
		// changes.
		synchronized (mServer.store()) {
			// Birthdays are stored as dd.MM.yyyy; the questionnaire must show this one as "5 March
			// 1990".
			mMe.birthday = "05.03.1990";
			mMe.placeId = Geo.OSLO;
			page.marital = "married";
			page.partnerUid = mFriend.uid;
			// The partner link is set on both profiles.
			mServer.profiles().profile(mFriend.uid).partnerUid = mMe.uid;
			ProfileApi.Job job = new ProfileApi.Job();
			job.id = 100;
			job.placeId = Geo.OSLO;
			job.company = "Harbour Works";
			job.position = "Engineer";
			job.enter = "2015-09-01";
			// A leave date of "0000-00-00" is shown as "now", as in "Engineer, September 2015 –
			// now".
			job.leave = "0000-00-00";
			page.jobs.add(job);
			ProfileApi.Education school = new ProfileApi.Education();
			school.id = 200;
			school.placeId = Geo.BERGEN;
			school.type = "institute";
			school.name = "Bergen Academy";
			school.facultyName = "Faculty of Arts";
			school.enter = "2008-09-01";
			// Only the years of these dates appear, as "2008 – 2013".
			school.leave = "2013-06-30";
			page.educations.add(school);
		}
		Activity anketa = openMyQuestionnaire();
		assertTrue(AppTest.waitFor(() -> listTexts(anketa).contains("Harbour Works, Oslo"), 15000));
		List<String> texts = listTexts(anketa);
		assertTrue(texts.toString(), texts.containsAll(List.of("Test User", "General info", "Sex", "Male",
				"Birthday", "5 March 1990", "City", "Oslo", "Relationship", "Career", "Engineer, September 2015 – now",
				"Education", "Bergen Academy, Bergen", "Faculty of Arts, 2008 – 2013")));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Married") && t.endsWith("Anna Friend")));
		// A row joins the city, company and school with " | ".
		assertTrue(texts.stream().anyMatch(t -> t.contains("Oslo | Harbour Works | Bergen Academy")));

		Spinner visibility = anketa.findViewById(R.id.anketa_visibility);
		assertEquals("Everyone", String.valueOf(visibility.getSelectedItem()));
		// Item 1 is friends-only, and selecting it must reach the server without a save button.
		visibility.setSelection(1);
		assertTrue(AppTest.waitFor(() -> page.friendsOnly, 15000));
	}

	@Test
	public void editingGeneralInfoSavesANewNameAndPlaceThatThePageShows() {
		mMe.birthday = "05.03.1990"; // given at sign-up
		Activity profile = openMyPage();
		shadowOf(profile).clickMenuItem(R.id.menu_anketa);
		// The request code is read before the next screen is followed, so the result can be handed
		// back to profile later.
		int toAnketa = launchedForResult(profile);
		Activity anketa = AppTest.follow(profile);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(anketa).contains("General info"), 15000));
		clickRow(anketa, "General info");
		// Read the same way for the editor, which returns to anketa.
		int toEdit = launchedForResult(anketa);
		Activity edit = AppTest.follow(anketa);

		((EditText) edit.findViewById(R.id.name)).setText("Tess");
		edit.findViewById(R.id.female).performClick();
		edit.findViewById(R.id.birthday).performClick();
		AppTest.idle();
		// The birthday click opens a DatePickerDialog, taken from Robolectric's latest dialog.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from zero, so JULY stands for the seventh month.
		date.getDatePicker().updateDate(1991, Calendar.JULY, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.idle();
		assertEquals("15 July 1991", ((TextView) edit.findViewById(R.id.birthday)).getText().toString());
		pick(edit.findViewById(R.id.country), "Swe", "Sweden");
		pick(edit.findViewById(R.id.city), "Sto", "Stockholm");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertTrue(AppTest.waitFor(edit::isFinishing, 15000));
		// The female choice is stored as sex 1, and the date is stored as "15.07.1991".
		assertEquals(List.of("Tess", 1, "15.07.1991", Geo.STOCKHOLM), List.of(mMe.firstName, mMe.sex, mMe.birthday, mMe.placeId));

		// The editor's result goes to the questionnaire, which must then show the new name and
		// city.
		returnResult(edit, anketa, toEdit);
		assertTrue(AppTest.waitFor(() -> listTexts(anketa).containsAll(List.of("Tess User", "Stockholm")), 5000));
		// Back finishes the questionnaire, which returnResult requires before it hands the result
		// to the page.
		anketa.onBackPressed();
		returnResult(anketa, profile, toAnketa);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Tess User"), 5000));
	}

	@Test
	public void myGuestsFromTheMenuListVisitorsAndRemoveTheChosenOnes() {
		User third;
		synchronized (mServer.store()) {
			third = mServer.store().addUser("olga@example.com", "secret", "Olga", "Third");
			// Two guests are added, Olga first and Anna second; the list below shows Anna in row
			// 0.
			mServer.profiles().addGuest(mMe, third.uid);
			mServer.profiles().addGuest(mMe, mFriend.uid);
		}
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// The guests entry sits in the menu's first child.
		AccountTest.openMenu(main).getChildAt(0).findViewById(R.id.menu_guests).performClick();
		Activity guests = AppTest.follow(main);
		ListView list = guests.findViewById(R.id.ptr_list);
		assertTrue(AppTest.waitFor(() -> list.getChildCount() == 2, 15000));
		assertTrue(AppTest.texts(list.getChildAt(0)).contains("Anna Friend"));
		assertTrue(AppTest.texts(list.getChildAt(1)).contains("Olga Third"));
		// Opening the list clears the count of new guests.
		assertEquals(0, mMe.newGuests);

		list.setItemChecked(0, true); // what a long press on the row does
		AppTest.idle();
		assertEquals(1, list.getCheckedItemCount());
		// The delete action is shown in the window's decor view, outside the activity's content
		// view.
		View delete = guests.getWindow().getDecorView().findViewById(R.id.menu_delete);
		delete.performClick();
		assertTrue(AppTest.waitFor(() -> AccountTest.dialog(guests) != null, 5000));
		// Confirms the deletion in the dialog that appears.
		AccountTest.dialog(guests).getView().findViewById(R.id.positive_button).performClick();
		// Only the unchecked guest, Olga, remains on the server.
		assertTrue(AppTest.waitFor(() -> mServer.profiles().guestsOf(mMe.uid).equals(List.of(third.uid)), 15000));
		assertTrue(AppTest.waitFor(() -> list.getChildCount() == 1
				&& AppTest.texts(list.getChildAt(0)).contains("Olga Third"), 5000));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void aNewJobTakesItsCompanyFromTheSuggestionsOfMyCity() {
		// With a city set, the new job's city is filled in from it.
		mMe.placeId = Geo.OSLO;
		Activity anketa = openMyQuestionnaire();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(anketa).contains("Add a job"), 15000));
		clickRow(anketa, "Add a job");
		int toEdit = launchedForResult(anketa);
		Activity edit = AppTest.follow(anketa);
		assertEquals("Oslo", ((TextView) edit.findViewById(R.id.city)).getText().toString());

		// Lowercase "harb" still brings up "Harbour Works", so suggestions match without regard to
		// case.
		pick(edit.findViewById(R.id.job_place), "harb", "Harbour Works");
		((EditText) edit.findViewById(R.id.job_title)).setText("Engineer");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertTrue(AppTest.waitFor(edit::isFinishing, 15000));
		ProfileApi.Job job = mServer.profiles().profile(mMe.uid).jobs.get(0);
		// The job is saved with the leave date "0000-00-00" (still working there) and the user's
		// city.
		assertEquals(List.of("Harbour Works", "Engineer", "0000-00-00", Geo.OSLO),
				List.of(job.company, job.position, job.leave, job.placeId));

		returnResult(edit, anketa, toEdit);
		assertTrue(AppTest.waitFor(() -> listTexts(anketa).contains("Harbour Works, Oslo"), 5000));
	}

	@Test
	public void aNewPlaceOfStudyPicksInstituteFacultyAndDepartmentFromTheSuggestions() {
		mMe.placeId = Geo.OSLO;
		Activity anketa = openMyQuestionnaire();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(anketa).contains("Add a university"), 15000));
		clickRow(anketa, "Add a university");
		int toEdit = launchedForResult(anketa);
		Activity edit = AppTest.follow(anketa);

		// Institution, faculty and department are each chosen from their own suggestions; the
		// saved type is "institute".
		pick(edit.findViewById(R.id.institution), "Uni", "University of Oslo");
		pick(edit.findViewById(R.id.faculty), "Fac", "Faculty of Mathematics");
		pick(edit.findViewById(R.id.cathedra), "Dep", "Department of Algebra");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertTrue(AppTest.waitFor(edit::isFinishing, 15000));
		ProfileApi.Education education = mServer.profiles().profile(mMe.uid).educations.get(0);
		assertEquals(List.of("institute", "University of Oslo", "Faculty of Mathematics", "Department of Algebra", Geo.OSLO),
				List.of(education.type, education.name, education.facultyName, education.cathedraName, education.placeId));

		returnResult(edit, anketa, toEdit);
		assertTrue(AppTest.waitFor(() -> listTexts(anketa).contains("University of Oslo, Oslo"), 5000));
	}

	@Test
	public void generalInfoRefusesAnEmptyNameAndAMissingCityUnlessTheCountryHasNoCities() {
		mMe.birthday = "05.03.1990"; // given at sign-up
		Activity edit = openGeneralInfo();
		EditText surname = edit.findViewById(R.id.surname);
		AutoCompleteTextView city = edit.findViewById(R.id.city);
		// A surname of one space counts as empty and is marked "Required".
		surname.setText(" ");
		pick(edit.findViewById(R.id.country), "Swe", "Sweden");
		// The city field appears once a country that has cities is chosen.
		assertTrue(AppTest.waitFor(city::isShown, 5000));
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertTrue(AppTest.waitFor(() -> AccountTest.dialogShows(edit, "Please correct the marked fields"), 5000));
		assertEquals("Required", String.valueOf(surname.getError()));
		assertEquals("Required", String.valueOf(city.getError()));
		// Closes the error dialog before the second attempt.
		AccountTest.dialog(edit).getView().findViewById(R.id.positive_button).performClick();

		surname.setText("Userson");
		// Reading taken before Iceland is chosen, so the wait below can tell when a request made
		// after it has finished.
		long requests = requestsDone();
		pick(edit.findViewById(R.id.country), "Ice", "Iceland");
		assertFalse(city.isShown());
		// the field hides as the country's name changes, but the city stays required until the
		// answer on the country's cities comes: the save waits for it, as a user would
		assertTrue(AppTest.waitFor(() -> requestsDone() > requests && requestsIdle(), 15000));
		AppTest.idle();
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertTrue(AppTest.waitFor(edit::isFinishing, 15000));
		// With no city, the place saved is the country itself.
		assertEquals(List.of("Userson", Geo.ICELAND), List.of(mMe.lastName, mMe.placeId));
	}

	@Test
	public void aPartnerChosenAmongMyFriendsIsSavedAndWaitsForTheirConfirmation() {
		mMe.birthday = "05.03.1990"; // given at sign-up
		mMe.placeId = Geo.OSLO;
		Activity edit = openGeneralInfo();
		TextView partner = edit.findViewById(R.id.partner);
		// The partner field stays hidden until a marital state with a partner is chosen.
		assertFalse(partner.isShown());
		((Spinner) edit.findViewById(R.id.martial)).setSelection(Person.RelationshipState.Married.ordinal());
		assertTrue(AppTest.waitFor(partner::isShown, 5000));

		partner.performClick();
		int toChooser = launchedForResult(edit);
		// The chooser is FriendsActivity with the friend_chooser flag, and the test answers it
		// instead of running it.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendsActivity.class.getName(), chooser.getComponent().getClassName());
		assertTrue(chooser.getBooleanExtra("friend_chooser", false));
		Person anna = new Person();
		anna.uid = mFriend.uid;
		anna.firstName = "Anna";
		anna.lastName = "Friend";
		// The chosen friend comes back as a Person in the "user" extra.
		shadowOf(edit).callOnActivityResult(toChooser, Activity.RESULT_OK, new Intent().putExtra("user", anna));
		AppTest.idle();
		assertEquals("Anna Friend", partner.getText().toString());
		// A partner waits for their confirmation, and the notice says so.
		assertTrue(edit.findViewById(R.id.confirmation_notice).isShown());

		// meanwhile the friendship ended: the server refuses such a partner and the screen stays
		synchronized (mServer.store()) {
			mMe.friends.remove(mFriend.uid);
			mFriend.friends.remove(mMe.uid);
		}
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		// A refused save shows a toast, keeps the editor open and stores no partner.
		assertTrue(AppTest.waitFor(() -> "Could not save".equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertFalse(edit.isFinishing());
		assertNull(mServer.profiles().profile(mMe.uid).partnerUid);

		// With the friendship restored, the same screen saves at once.
		mServer.store().makeFriends(mMe.uid, mFriend.uid);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertTrue(AppTest.waitFor(edit::isFinishing, 15000));
		ProfileApi.Profile page = mServer.profiles().profile(mMe.uid);
		assertEquals(List.of("married", mFriend.uid), List.of(page.marital, page.partnerUid));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in and opens the general info editor from my questionnaire. */
	private Activity openGeneralInfo() {
		// The editor is reached the same way as in the test that edits general info.
		Activity anketa = openMyQuestionnaire();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(anketa).contains("General info"), 15000));
		clickRow(anketa, "General info");
		Activity edit = AppTest.follow(anketa);
		// pick needs the country field's adapter, because position returns -1 while there is none.
		assertTrue(AppTest.waitFor(() -> ((AutoCompleteTextView) edit.findViewById(R.id.country)).getAdapter() != null, 15000));
		return edit;
	}

	/** How many of the app's requests (tasks of the shared pool) ran to the end and posted their answers. */
	private static long requestsDone() {
		// The cast holds because AsyncTask's shared pool is a ThreadPoolExecutor. The count only
		// grows, so callers compare it with an earlier reading.
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
	}

	/** Whether none of the app's requests runs or waits. */
	private static boolean requestsIdle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both checks are needed: a task still in the queue does not count as active.
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Logs in and opens my page from the menu's top row. */
	private static Activity openMyPage() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		Activity profile = AppTest.follow(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Test User"), 15000));
		return profile;
	}

	/** The request code of the activity the given one (or one of its fragments) just started for a result. */
	private static int launchedForResult(Activity activity) {
		// A peek does not remove the intent, so AppTest.follow can still open the started screen
		// afterwards.
		ShadowActivity.IntentForResult launched = shadowOf(activity).peekNextStartedActivityForResult();
		assertNotNull(launched);
		return launched.requestCode;
	}

	/** Hands the result a finished activity set back to the one that started it, as the system does. */
	private static void returnResult(Activity finished, Activity caller, int requestCode) {
		// The finished activity must have called finish; its result code and intent are read from
		// its shadow.
		assertTrue(finished.isFinishing());
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		AppTest.idle();
	}

	/** Clicks the shown row of the activity's list that holds the text. */
	private static void clickRow(Activity activity, String text) {
		// Only rows currently shown as children are searched; the error message lists every text
		// of the screen and of the adapter's rows.
		ListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTest.texts(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).performClick();
				AppTest.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + listTexts(activity));
	}

	/** Types into a field with suggestions and taps the suggestion with the given text in its drop-down list. */
	static void pick(AutoCompleteTextView field, String typed, String choice) {
		// Focus is given before the text is set, as when a user types.
		field.requestFocus();
		field.setText(typed);
		// The condition opens the drop-down itself once the suggestion is present, and it is true
		// only when the list is showing and contains the choice.
		assertTrue(AppTest.waitFor(() -> {
			if (position(field, choice) >= 0 && !field.isPopupShowing()) {
				field.showDropDown();
			}
			return field.isPopupShowing() && position(field, choice) >= 0;
		}, 15000));
		// the tap on the row of the drop-down list
		try {
			// mPopup is a private field of AutoCompleteTextView, reached by reflection; a failure
			// there becomes an AssertionError.
			java.lang.reflect.Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			ListView rows = ((android.widget.ListPopupWindow) popup.get(field)).getListView();
			int position = position(field, choice);
			// The row view is built fresh from the adapter, and the item id comes from the field's
			// adapter for the same position.
			rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, field.getAdapter().getItemId(position));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		AppTest.idle();
		// After the tap, the field's text must equal the choice, which shows the selection was
		// applied.
		assertEquals(choice, field.getText().toString());
	}

	/**
	 * Returns the index of the first adapter item whose string form equals the text, or -1 if
	 * there is no adapter or no match; for example, items ["Sweden", "Swaziland"] with "Sweden"
	 * give 0.
	 */
	private static int position(AutoCompleteTextView field, String text) {
		ListAdapter adapter = field.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (text.equals(String.valueOf(adapter.getItem(i)))) {
				return i;
			}
		}
		return -1;
	}

	/** Logs in, opens my page from the menu and its questionnaire from the page's menu. */
	private Activity openMyQuestionnaire() {
		// Same path as openMyPage, ending one step further in the page's questionnaire.
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		Activity profile = AppTest.follow(main);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Test User"), 15000));
		shadowOf(profile).clickMenuItem(R.id.menu_anketa);
		Activity anketa = AppTest.follow(profile);
		assertEquals(AnketaActivity.class, anketa.getClass());
		return anketa;
	}

	/**
	 * Picks "From the device" in the photo chooser the screen shows and answers the photo picker it
	 * opens with an image, as the picker does once the user chose one (the square picked for an avatar).
	 */
	private void pickFromThePhone(Activity activity, int color) {
		// Chooses the row whose text is the photo_choose_card string.
		clickDialogItem(activity, activity.getString(R.string.photo_choose_card));
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		try {
			// The temporary PNG is deleted when the JVM exits.
			File file = File.createTempFile("picked", ".png");
			file.deleteOnExit();
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			// Only pixel (0,0) takes the colour; the rest of the image stays black.
			image.setRGB(0, 0, color);
			ImageIO.write(image, "png", file);
			// The crop extras, left 0, top 0 and width 16, select the whole 16 by 16 square.
			Intent picked = new Intent().setData(Uri.fromFile(file))
					.putExtra("left", 0).putExtra("top", 0).putExtra("width", 16);
			// The result is delivered to the activity for the picker intent read above.
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		AppTest.idle();
	}

	/** Clicks the row with the given text in the list of the dialog the activity shows. */
	static void clickDialogItem(Activity activity, String text) {
		// Waits for the dialog, then clicks through the adapter with a null view and the index as
		// the id.
		assertTrue(AppTest.waitFor(() -> AccountTest.dialog(activity) != null, 5000));
		ListView items = AccountTest.dialog(activity).getView().findViewById(R.id.list);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
				AppTest.idle();
				return;
			}
		}
		// Fails when no row's text equals the given text exactly.
		throw new AssertionError("no dialog row " + text);
	}

	/** Logs in and opens a profile the way the app's screens do (MainMenuActivity.openProfile). */
	private Activity openProfile(String uid, boolean community) {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		((MainMenuActivity) main).openProfile(uid, community);
		Activity profile = AppTest.follow(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		return profile;
	}

	/** Clicks a view and returns the intent of the activity it started, checking its class. */
	private static Intent clickOpens(Activity activity, int viewId, Class<? extends Activity> expected) {
		activity.findViewById(viewId).performClick();
		AppTest.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// When nothing was started, null is compared with the expected name, so the test fails
		// with a message instead of a NullPointerException.
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the screen and of every row of its list (headers and footers included). */
	static List<String> listTexts(Activity activity) {
		// The screen's own texts come first, then those of ptr_list, or of android.R.id.list when
		// ptr_list is absent.
		List<String> out = new ArrayList<>(AppTest.texts(activity));
		ListView list = activity.findViewById(R.id.ptr_list);
		if (list == null) {
			list = activity.findViewById(android.R.id.list);
		}
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is built by the adapter, so rows outside the screen are read too.
			out.addAll(AppTest.texts(adapter.getView(i, null, list)));
		}
		return out;
	}

	/** A community (a User with the community flag, its members as its friends). */
	private User community(String name, User... members) {
		synchronized (mServer.store()) {
			// The login is the name with dots for spaces plus a domain; the password and last name
			// are empty.
			User community = mServer.store().addUser(name.replace(' ', '.') + "@groups.example", "", name, "");
			community.community = true;
			for (User member : members) {
				// Each member is added to the community's friends list.
				community.friends.add(member.uid);
			}
			return community;
		}
	}

	/** A small image stored as the newest photo of one of the user's albums. */
	private Photos.Photo addPhoto(User owner, String aid) {
		try {
			// An 8 by 8 all-black image encoded as PNG in memory.
			BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			Photos photos = mServer.store().photos;
			synchronized (mServer.store()) {
				// albumForUpload picks the owner's album for the given aid, and the photo is added
				// under the store's lock.
				return photos.add(photos.albumForUpload(owner.uid, aid), png.toByteArray(), "image/png");
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
