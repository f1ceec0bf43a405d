/*
 * Serves the app's contact queries in tests from a static list that install empties and add fills.
 * A uri whose only path segment is "contacts" gives one row per contact. A "data" uri, or one
 * whose second segment is a contact's id, gives one row per phone or email value. row fills just
 * the projected columns, and the write methods throw.
 */
package ru.pelraro.my;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's phone book for tests: the contacts provider answering the app's queries of
 * contacts (ContactsContract.Contacts, a contact's data rows, all data rows) from a list.
 */
public class PhoneBook extends ContentProvider {
	/**
	 * Each entry is {id, name, values}. The list is static, so contacts added before a provider is
	 * created are what its queries see.
	 */
	private static final List<Object[]> sContacts = new ArrayList<>();

	/** Empties the phone book and installs it as the contacts provider. */
	static void install() {
		sContacts.clear();
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact; values are phone numbers or email addresses (those with an @). */
	static void add(String name, String... phonesAndEmails) {
		// The id is the list size plus one, so the third contact added gets id 3; ids restart at 1
		// only after install clears the list.
		sContacts.add(new Object[] {(long) sContacts.size() + 1, name, phonesAndEmails});
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] contact : sContacts) {
			long id = (Long) contact[0];
			if (path.size() == 1 && path.get(0).equals("contacts")) {
				cursor.addRow(row(projection, id, (String) contact[1], null, null));
			} else if (path.get(0).equals("data") || String.valueOf(id).equals(path.get(1))) {
				for (String value : (String[]) contact[2]) {
					String mime = value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
					cursor.addRow(row(projection, id, (String) contact[1], mime, value));
				}
			}
		}
		return cursor;
	}

	private static Object[] row(String[] projection, long id, String name, String mime, String value) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			switch (projection[i]) {
				case ContactsContract.Contacts._ID:
				case ContactsContract.Data.CONTACT_ID:
					row[i] = id;
					break;
				case ContactsContract.Contacts.DISPLAY_NAME:
					row[i] = name;
					break;
				case ContactsContract.Contacts.IN_VISIBLE_GROUP:
					// Set to 1, so every contact counts as visible.
					row[i] = 1;
					break;
				case ContactsContract.Data.MIMETYPE:
					row[i] = mime;
					break;
				case ContactsContract.Data.DATA1:
					row[i] = value;
					break;
				default:
					row[i] = null;
			}
		}
		return row;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
