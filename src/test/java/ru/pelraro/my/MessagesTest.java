/*
 * Robolectric tests of the dialogs list, the chat, the live message channel and smiles, each run
 * against a fresh stub server. A test seeds messages in the server's store, logs in and opens
 * screens through the menu, drives the views, then checks both what the screens show and what the
 * store's dialogues hold afterwards. Each user has their own copy of a thread, so last(owner,
 * peer) and thread(owner, peer) read one side: last(mFriend, mMe) holds what the test user sent.
 * Screens opened through opened() are kept in sOpened; tearDown finishes them, idles the main
 * looper and only then stops the server, so their closing work still reaches it. longPress, rowOf
 * and viewDescribed are package-visible for use outside this class.
 */
package ru.pelraro.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.ui.emoji.SmileTextView;
import ru.pelraro.stubserver.Dialogues;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.my.PhotosTest.viewWithText;

/** Dialogs, chat, the live message channel and smiles, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/** The screens a test opened, closed at its end while its application still runs. */
	private static final List<Activity> sOpened = new ArrayList<>();
	/**
	 * Started anew for every test and stopped in tearDown after the opened screens are closed.
	 */
	private StubServer mServer;
	private String mMe;
	private String mFriend;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		// Uids are looked up once per test and used both to seed messages and to read the store's
		// copies of the threads.
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN).uid;
		mFriend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid;
	}

	@After
	public void tearDown() {
		// Screens are finished before the server stops, and the looper is idled in between so
		// their pending calls still find it running.
		for (Activity activity : sOpened) {
			activity.finish();
		}
		sOpened.clear();
		AppTest.idle();
		mServer.stop();
	}

	// ------------------------------------------------------------------ dialogs list

	@Test
	public void theDialogsShowTheLastMessageAndTheUnreadCountAndAreDeleted() {
		mServer.store().dialogues.send(mFriend, mMe, "Hi!");
		mServer.store().dialogues.send(mFriend, mMe, "How are you?");
		Activity dialogs = openDialogs();
		assertTrue(AppTest.waitFor(() -> shows(dialogs, "How are you?"), 15000));
		// The first visible row belongs to the friend's dialog; its first text is the name and an
		// unread count of "2" must be among its texts.
		List<String> row = AppTest.texts(list(dialogs).getChildAt(0));
		assertEquals("Anna Friend", row.get(0));
		assertTrue(row.contains("2"));
		// read in the chat, they are no longer counted
		Activity chat = openChat(dialogs);
		assertTrue(AppTest.waitFor(() -> shows(chat, "How are you?"), 15000));
		chat.finish();
		// Finishing the chat returns to the list, which must drop the unread count once the
		// messages were read.
		assertTrue(AppTest.waitFor(() -> !AppTest.texts(list(dialogs)).contains("2"), 15000));
		// The read is also stored on the server: no unread messages remain in the test user's
		// copy.
		assertEquals(0, mServer.store().dialogues.unread(mMe, mFriend));

		// The dialog's menu is reached by a long press, and Delete is found by its content
		// description.
		longPress(list(dialogs), list(dialogs).getChildAt(0));
		viewDescribed(dialogs.getWindow().getDecorView(), "Delete").performClick();
		assertTrue(AppTest.waitFor(() -> !shows(dialogs, "Anna Friend"), 15000));
		assertTrue(mServer.store().dialogues.thread(mMe, mFriend).isEmpty());
		// Deleting empties only the test user's copy; the friend's copy keeps both messages.
		assertEquals(2, mServer.store().dialogues.thread(mFriend, mMe).size());
	}

	@Test
	public void aNewChatStartsWithAFriendPicked() {
		Activity dialogs = openDialogs();
		// A null tab picks the friend from the screen's default list.
		Activity chat = pickForNewChat(dialogs, null, "Anna Friend");
		assertTrue(AppTest.waitFor(() -> shows(chat, "Anna Friend"), 15000));
		type(chat, "Hi Anna");
		chat.findViewById(R.id.send_msg_btn).performClick();
		// "Sent" appears once the server accepted the message, and the friend's copy then ends
		// with it.
		assertTrue(AppTest.waitFor(() -> shows(chat, "Sent"), 15000));
		assertEquals("Hi Anna", last(mFriend, mMe).text);
	}

	@Test
	public void aPhoneContactGetsTheMessageByItsNumber() {
		// A fake phone book with one contact, picked from the Contacts tab of the friends screen.
		PhoneBook.install();
		PhoneBook.add("Carl Contact", "+7 900 000-00-01");
		Activity chat = pickForNewChat(openDialogs(), "Contacts", "Carl Contact");
		type(chat, "Join me here");
		chat.findViewById(R.id.send_msg_btn).performClick();
		// Sending to a contact asks how to reach them; the row chosen is the number followed by
		// the SMS invite string.
		clickDialogRow(chat, "+7 900 000-00-01 " + chat.getString(R.string.chat_invite_sms));
		assertTrue(AppTest.waitFor(() -> shows(chat, "Sent"), 15000));
		Dialogues.Deferred sent = mServer.store().dialogues.deferred.get(0);
		assertEquals("Join me here", sent.text);
		// The stored number keeps only digits: "+7 900 000-00-01" becomes "79000000001".
		assertEquals("79000000001", sent.phone);
	}

	// ------------------------------------------------------------------ chat

	@Test
	public void theChatShowsTheHistoryAndTheMessageSent() {
		// lastOnline is Unix seconds; setting it to now makes the chat header show "Online".
		mServer.store().userByLogin(StubServer.FRIEND_LOGIN).lastOnline = System.currentTimeMillis() / 1000;
		mServer.store().dialogues.send(mFriend, mMe, "Hi, how are you?");
		Activity chat = openChat(openDialogs());
		assertTrue(AppTest.waitFor(() -> shows(chat, "Hi, how are you?") && shows(chat, "Online"), 15000));
		assertTrue(shows(chat, "Anna Friend"));
		// blank text is not sent, neither by a button (there is none) nor by the keyboard's action
		type(chat, "   ");
		// Blank text hides the send button, so only the keyboard's send action is left to try.
		assertFalse(chat.findViewById(R.id.send_msg_btn).isShown());
		((EditText) chat.findViewById(R.id.new_message)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		type(chat, "Fine, thanks");
		// the message shows at once, while the server (held here) has not answered yet
		synchronized (mServer.store()) {
			chat.findViewById(R.id.send_msg_btn).performClick();
			assertTrue(AppTest.waitFor(() -> shows(chat, "Fine, thanks") && shows(chat, "Sending"), 15000));
		}
		// After the store is released the server answers and the same message changes from
		// "Sending" to "Sent".
		assertTrue(AppTest.waitFor(() -> shows(chat, "Fine, thanks") && shows(chat, "Sent"), 15000));
		Dialogues.Msg sent = last(mFriend, mMe);
		assertEquals("Fine, thanks", sent.text);
		assertEquals(mMe, sent.from);
		// Two messages: the friend's greeting and the reply, which shows the blank text was never
		// sent.
		assertEquals(2, mServer.store().dialogues.thread(mFriend, mMe).size());
		// nor kept on the phone as a message that failed
		try (Cursor stored = chat.getContentResolver().query(MyContract.Message.CONTENT_URI, null, "user_id=?",
				new String[] {mFriend}, null)) {
			// The phone's message table also holds just these two rows for the friend, so the sent
			// message left no extra failed copy.
			assertEquals(2, stored.getCount());
		}
	}

	@Test
	public void aMessageIsDeletedInTheChat() {
		mServer.store().dialogues.send(mFriend, mMe, "Keep this");
		mServer.store().dialogues.send(mFriend, mMe, "Drop this");
		Activity chat = openChat(openDialogs());
		assertTrue(AppTest.waitFor(() -> shows(chat, "Drop this"), 15000));
		View message = viewWithText(chat.getWindow().getDecorView(), "Drop this");
		// The message's actions open on a long click, and Delete is again found by its content
		// description.
		message.performLongClick();
		AppTest.idle();
		viewDescribed(chat.getWindow().getDecorView(), "Delete").performClick();
		AppTest.idle();
		// Deleting asks for confirmation; the positive button of that dialog confirms it.
		AccountTest.dialog(chat).getView().findViewById(R.id.positive_button).performClick();
		assertTrue(AppTest.waitFor(() -> !shows(chat, "Drop this"), 15000));
		assertTrue(shows(chat, "Keep this"));
		// Only the test user's copy changes: its last message becomes "Keep this" while the
		// friend's copy keeps both.
		assertTrue(AppTest.waitFor(() -> last(mMe, mFriend).text.equals("Keep this"), 15000));
		assertEquals(2, mServer.store().dialogues.thread(mFriend, mMe).size());
	}

	@Test
	public void theLastVisitTypingAndReadMarksShow() {
		// 20 × 60 = 1200 s before now, which the header shows as "was online 20 minutes ago".
		mServer.store().userByLogin(StubServer.FRIEND_LOGIN).lastOnline = System.currentTimeMillis() / 1000 - 20 * 60;
		mServer.store().dialogues.send(mFriend, mMe, "Are you there?");
		Activity chat = openChat(openDialogs());
		assertTrue(AppTest.waitFor(() -> shows(chat, "Are you there?") && shows(chat, "was online 20 minutes ago"), 15000));
		// Opening the chat marks the friend's message read in the test user's copy.
		assertTrue(AppTest.waitFor(() -> last(mMe, mFriend).read, 15000));
		// The friend starts typing to the test user; the chat shows it with the friend's first
		// name.
		mServer.store().dialogues.typing(mFriend, mMe, true);
		assertTrue(AppTest.waitFor(() -> shows(chat, "Anna is typing"), 15000));
		type(chat, "Yes");
		// Typing in the field makes the app send a write_on event, which a poll of the friend's
		// channel must return.
		assertTrue(AppTest.waitFor(() -> friendReceives("\"type\":\"write_on\""), 15000));
		chat.findViewById(R.id.send_msg_btn).performClick();
		assertTrue(AppTest.waitFor(() -> shows(chat, "Sent"), 15000));
		// The friend marks the thread read, so the test user's sent message shows "Read".
		mServer.store().dialogues.markRead(mFriend, mMe, null);
		assertTrue(AppTest.waitFor(() -> shows(chat, "Read"), 15000));
	}

	@Test
	public void aLongHistoryLoadsItsOlderPageAtTheTop() {
		long start = System.currentTimeMillis() / 1000 - 3600;
		for (int i = 1; i <= 60; i++) {
			// Sixty messages one second apart, starting an hour ago, so "Message 1" is the oldest.
			mServer.store().dialogues.send(mFriend, mMe, "Message " + i, start + i);
		}
		Activity chat = openChat(openDialogs());
		assertTrue(AppTest.waitFor(() -> shows(chat, "Message 60"), 15000));
		ListView messages = list(chat);
		// Scrolling to the top is what makes the chat load the older messages.
		messages.setSelection(0);
		assertTrue(AppTest.waitFor(() -> messagesShown(messages).contains("Message 1"), 15000));
		// All 60 are in the adapter once the oldest has arrived.
		assertEquals(60, messagesShown(messages).size());
	}

	@Test
	public void aMessageToSomeoneWhoBlockedMeIsRefused() {
		mServer.store().dialogues.send(mFriend, mMe, "Bye");
		// The friend's profile blocks the test user, so the server refuses the next message.
		mServer.profiles().profile(mFriend).blocked.add(mMe);
		Activity chat = openChat(openDialogs());
		assertTrue(AppTest.waitFor(() -> shows(chat, "Bye"), 15000));
		type(chat, "Wait!");
		chat.findViewById(R.id.send_msg_btn).performClick();
		// The refusal shows the access-denied toast, and the message shown while sending is
		// removed from the chat.
		assertTrue(AppTest.waitFor(() -> chat.getString(R.string.chat_error_access_denied)
				.equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(AppTest.waitFor(() -> !shows(chat, "Wait!"), 15000));
		// The friend's copy still ends with its own "Bye", so nothing from the test user was
		// stored.
		assertEquals("Bye", last(mFriend, mMe).text);
	}

	@Test
	public void aPhotoFromThePhoneIsSent() {
		mServer.store().dialogues.send(mFriend, mMe, "Show me the sea");
		devicePhoto();
		// Storage is reported mounted and camera and storage permissions are granted before the
		// chat opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity chat = openChat(openDialogs());
		assertTrue(AppTest.waitFor(() -> shows(chat, "Show me the sea"), 15000));
		chat.findViewById(R.id.add_photo).performClick();
		AppTest.idle();
		// The photo button opens a choice dialog; the row with the photo_choose_card string leads
		// to the device's photos.
		clickDialogRow(chat, RuntimeEnvironment.getApplication().getString(R.string.photo_choose_card));
		Activity picker = AppTest.follow(chat);
		GridView grid = picker.findViewById(R.id.grid);
		assertTrue(AppTest.waitFor(() -> grid.getChildCount() > 0, 10000));
		// Checks the first thumbnail, confirms with the Ready menu item, then hands the picker's
		// result back to the chat.
		grid.getChildAt(0).findViewById(R.id.check).performClick();
		shadowOf(picker).clickMenuItem(R.id.menu_ready);
		AppTest.returnResult(picker, chat);
		AppTest.idle();
		// The stored message text of a photo starts with "<foto"; the upload gets up to 20 s.
		assertTrue(AppTest.waitFor(() -> last(mFriend, mMe).text.startsWith("<foto"), 20000));
		assertTrue(AppTest.waitFor(() -> shows(chat, "Sent") && chat.findViewById(R.id.photo) != null, 15000));
	}

	// ------------------------------------------------------------------ the live channel

	@Test
	public void aMessageOfAnotherUserShowsWithoutReload() {
		mServer.store().dialogues.send(mFriend, mMe, "First");
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// a push about new messages opens the dialogs list this way
		main.startActivity(new Intent("ru.pelraro.my.DIALOG_LIST", null, main, MainActivity.class));
		// The intent's action makes MainActivity open the dialogs list, as a push about new
		// messages would.
		Activity dialogs = opened(AppTest.follow(main));
		assertTrue(AppTest.waitFor(() -> shows(dialogs, "First"), 15000));
		mServer.store().dialogues.send(mFriend, mMe, "Second");
		// The new message reaches the open list without a reload and raises the unread count to 2.
		assertTrue(AppTest.waitFor(() -> shows(dialogs, "Second") && AppTest.texts(list(dialogs)).contains("2"), 15000));
		Activity chat = openChat(dialogs);
		assertTrue(AppTest.waitFor(() -> shows(chat, "Second"), 15000));
		mServer.store().dialogues.send(mFriend, mMe, "Third");
		assertTrue(AppTest.waitFor(() -> shows(chat, "Third"), 15000));
		// With the chat open, the arriving message is marked read in the test user's copy.
		assertTrue(AppTest.waitFor(() -> last(mMe, mFriend).read, 15000));
	}

	@Test
	public void theChannelLogsInAgainWhenItsCookieIsRefused() {
		mServer.store().dialogues.send(mFriend, mMe, "Hello");
		Activity dialogs = openDialogs();
		assertTrue(AppTest.waitFor(() -> shows(dialogs, "Hello"), 15000));
		// The server drops its login cookies, so the channel's next request is refused and the app
		// must log in again before "Still here" can show.
		mServer.store().forgetLoginCookies();
		mServer.store().dialogues.send(mFriend, mMe, "Still here");
		assertTrue(AppTest.waitFor(() -> shows(dialogs, "Still here"), 15000));
	}

	// ------------------------------------------------------------------ smiles

	@Test
	public void aSmileTextIsClearedByNullAsAnyText() {
		SmileTextView view = new SmileTextView(AccountTest.app());
		view.setText("Hi :)");
		view.setText(null);
		// A null text gives an empty text, as for a plain TextView.
		assertEquals("", view.getText().toString());
	}

	@Test
	public void aSmileFromTheKeyboardIsSentAsItsImageAndKeptAmongTheRecent() {
		// The chat is opened in landscape for this test.
		RuntimeEnvironment.setQualifiers("+land");
		mServer.store().dialogues.send(mFriend, mMe, "Smile!");
		Activity dialogs = openDialogs();
		Activity chat = openChat(dialogs);
		assertTrue(AppTest.waitFor(() -> shows(chat, "Smile!"), 15000));
		View keyboard = openSmiles(chat);
		keyboard.findViewById(R.id.tab_people).performClick();
		View smile = viewDescribed(keyboard, ":)");
		// The smile's parent is the page grid, whose item click takes the position the grid
		// reports for that view.
		GridView page = (GridView) smile.getParent();
		page.performItemClick(smile, page.getPositionForView(smile), 0);
		AppTest.idle();
		EditText field = keyboard.findViewById(R.id.new_message);
		assertEquals(":)", field.getText().toString());
		// The field holds the smile's code, drawn as an image.
		assertTrue(hasImage(field.getText()));
		keyboard.findViewById(R.id.send_msg_btn).performClick();
		// A smile is sent as an msmile tag, not as its code.
		assertTrue(AppTest.waitFor(() -> last(mFriend, mMe).text.equals("<msmile type=\":msmile:smiley:\" >"), 15000));
		assertTrue(AppTest.waitFor(() -> shows(chat, "Sent"), 15000));
		// The chat shows the sent smile as ":) " with a trailing space, again drawn as an image.
		assertTrue(hasImage(((TextView) viewWithText(chat.getWindow().getDecorView(), ":) ")).getText()));

		chat.finish();
		AppTest.idle();
		// In a newly opened keyboard, one page holds exactly this smile, the one used last.
		assertTrue(smilePages(openSmiles(openChat(dialogs))).contains(List.of(":)")));
	}

	// ------------------------------------------------------------------ helpers

	/** The texts of the messages the chat's list holds, oldest first. */
	private static List<String> messagesShown(ListView messages) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			// Only Message items are taken; any other item in the chat's adapter is skipped.
			if (messages.getAdapter().getItem(i) instanceof Message) {
				texts.add(((Message) messages.getAdapter().getItem(i)).text);
			}
		}
		return texts;
	}

	/** Whether a poll of the friend's device gets an event line containing the text. */
	private boolean friendReceives(String text) {
		try {
			// Polls the friend's channel as a device named "friends-phone" and scans the lines it
			// returns.
			for (String line : mServer.store().comet.poll(mFriend, "friends-phone", "0")) {
				if (line.contains(text)) {
					return true;
				}
			}
			return false;
		} catch (InterruptedException e) {
			// An interrupted poll fails the test instead of reading as false.
			throw new AssertionError(e);
		}
	}

	private Dialogues.Msg last(String owner, String peer) {
		// The last message of the owner's copy of the thread with the peer.
		return mServer.store().dialogues.last(owner, peer);
	}

	/** Logs in as the test user and opens Messages from the menu. */
	private static Activity openDialogs() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// The messages button is looked for inside the menu's first child.
		AccountTest.openMenu(main).getChildAt(0).findViewById(R.id.menu_messages).performClick();
		// Recorded so tearDown closes it.
		return opened(AppTest.follow(main));
	}

	/** Opens the chat of the first dialog of the list and waits for its messages. */
	private static Activity openChat(Activity dialogs) {
		// Waits for the first row, then clicks position 0 with the id the list gives for it, as a
		// tap would.
		assertTrue(AppTest.waitFor(() -> list(dialogs).getChildCount() > 0, 15000));
		ListView list = list(dialogs);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Activity chat = opened(AppTest.follow(dialogs));
		// Fails at once if the tap led anywhere but the chat.
		assertEquals(ChatActivity.class, chat.getClass());
		return chat;
	}

	private static Activity opened(Activity activity) {
		sOpened.add(activity);
		return activity;
	}

	/** New dialog, then picks the person (on a tab of the friends, if given); returns the chat opened. */
	private static Activity pickForNewChat(Activity dialogs, String tab, String name) {
		shadowOf(dialogs).clickMenuItem(R.id.menu_new_dialog);
		Activity friends = AppTest.follow(dialogs);
		View root = friends.getWindow().getDecorView();
		if (tab != null) {
			// The tab is found by its text and tapped before the person is looked for.
			viewWithText(root, tab).performClick();
			AppTest.idle();
		}
		assertTrue(AppTest.waitFor(() -> viewWithText(root, name) != null, 15000));
		// The person's row is the child of the list holding their name, and its position comes
		// from the list.
		View row = rowOf(viewWithText(root, name));
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		AppTest.idle();
		// The friends screen's result is handed back to the dialogs screen, which then starts the
		// chat.
		AppTest.returnResult(friends, dialogs);
		Activity chat = opened(AppTest.follow(dialogs));
		assertEquals(ChatActivity.class, chat.getClass());
		return chat;
	}

	private static ListView list(Activity activity) {
		// Screens here show their messages or dialogs in the list with the platform's list id.
		return activity.findViewById(android.R.id.list);
	}

	private static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.new_message)).setText(text);
	}

	/** Whether a shown text of the activity contains the text. */
	private static boolean shows(Activity activity, String text) {
		// Substring match, so a text such as "Anna is typing" is found by its start.
		for (String shown : AppTest.texts(activity)) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Opens the smile keyboard of the chat; returns its view. */
	private static View openSmiles(Activity chat) {
		chat.findViewById(R.id.show_smile_keyboard).performClick();
		AppTest.idle();
		// The keyboard is a popup window; the latest one shown by the application must be open.
		PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(keyboard.isShowing());
		return keyboard.getContentView();
	}

	/** The codes of the smiles on each page of the smile keyboard. */
	private static List<List<String>> smilePages(View keyboard) {
		ViewGroup pager = keyboard.findViewById(R.id.smile_pager);
		List<List<String>> pages = new ArrayList<>();
		// Only pages the pager has made into children are read, each a grid whose adapter holds
		// Smile items.
		for (int i = 0; i < pager.getChildCount(); i++) {
			Adapter smiles = ((GridView) pager.getChildAt(i)).getAdapter();
			List<String> codes = new ArrayList<>();
			for (int j = 0; j < smiles.getCount(); j++) {
				codes.add(((Smile) smiles.getItem(j)).code);
			}
			pages.add(codes);
		}
		return pages;
	}

	/** Whether the text draws (part of) itself as an image. */
	private static boolean hasImage(CharSequence text) {
		// True only for a Spanned text with at least one DynamicDrawableSpan over any part of it.
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), DynamicDrawableSpan.class).length > 0;
	}

	/** A photo on the device: a MediaStore row whose stream is a small PNG. */
	private static void devicePhoto() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "sea.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The MediaStore row gives the photo a content uri the picker can list.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		byte[] png;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A 32 × 24 black RGB image encoded as PNG in memory.
			ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", out);
			png = out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// Each open of the uri's stream gets a new stream over the same bytes.
		shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
	}

	/** Taps the row with the text in the list of the dialog the activity shows. */
	private static void clickDialogRow(Activity activity, String text) {
		// Waits up to 5 s for the dialog before searching its view for the row.
		assertTrue(AppTest.waitFor(() -> AccountTest.dialog(activity) != null, 5000));
		View row = rowOf(viewWithText(AccountTest.dialog(activity).getView(), text));
		ListView rows = (ListView) row.getParent();
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		AppTest.idle();
	}

	/** Holds a finger on a child of the list (or other view group) past the long-press timeout. */
	static void longPress(ViewGroup parent, View child) {
		// The child's center in its parent's coordinates, which is where the parent takes touch
		// events.
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling past the tap timeout and then the long-press timeout lets the list's pending
		// touch callbacks fire, so the held finger counts as a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		// Lifting at the current uptime ends the gesture after the press has been handled.
		parent.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppTest.idle();
	}

	/** The row of a list a view is part of. */
	static View rowOf(View v) {
		// The view must lie inside a ListView; otherwise the walk reaches a parent that is not a
		// View and the cast fails.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The first shown view (depth first) whose content description is the text. */
	static View viewDescribed(View v, String description) {
		// String.valueOf gives "null" for a missing description, so a view without one never
		// matches a real text.
		if (v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewDescribed(((ViewGroup) v).getChildAt(i), description);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
