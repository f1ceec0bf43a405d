/*
 * Gathers address book contacts that have a valid phone number or email and reports them to a
 * listener. doInBackground queries the contacts table, optionally only visible contacts, then
 * reads each contact's data rows to collect phones and lowercased emails, skipping emails equal to
 * the stored login. Progress is published each time a contact is kept. onProgressUpdate and
 * onPostExecute forward that progress and the final list to the listener.
 */
package ru.pelraro.my.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Data;
import android.util.Patterns;

import java.util.ArrayList;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.ViralContact;
import ru.pelraro.my.remote.request.AsyncTask;

public class CollectContactInfoTask extends AsyncTask<Void, Integer, ArrayList<ViralContact>> {

	/**
	 * Progress reports how many contacts have been kept so far, together with the total number of
	 * queried rows.
	 */
	public interface CollectContactInfoListener {
		public void onCollectingProgress(Integer current, Integer total);

		public void onCollectedInfo(ArrayList<ViralContact> contacts);
	}

	private final String[] CONTACT_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.IN_VISIBLE_GROUP };
	/**
	 * PHOTO_THUMBNAIL_URI exists only from Honeycomb on, so older devices use the shorter
	 * projection.
	 */
	private final String[] CONTACT_PROJECTION_HONEYCOMB = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.IN_VISIBLE_GROUP,
			Contacts.PHOTO_THUMBNAIL_URI };
	/**
	 * In ContactsContract, Phone.NUMBER is the generic first data column, so for email rows the
	 * same column holds the address.
	 */
	private final String[] DATA_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone.MIMETYPE, /* 0 */
	ContactsContract.CommonDataKinds.Phone.NUMBER /* 1 */
	};

	private CollectContactInfoListener mListener;
	/**
	 * When true, the query selects only rows with IN_VISIBLE_GROUP equal to 1.
	 */
	private boolean mSearchVisible;

	public CollectContactInfoTask(CollectContactInfoListener listener, boolean onlyVisibleContacts) {
		this.mListener = listener;
		this.mSearchVisible = onlyVisibleContacts;
	}

	@Override
	protected ArrayList<ViralContact> doInBackground(Void... params) {
		final ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();
		ArrayList<ViralContact> contacts = new ArrayList<ViralContact>();

		// Email values equal to this login are left out; the comparison is exact and happens
		// before lowercasing.
		final String login = PrefUtils.getLogin();

		// @formatter:off
		final Cursor result = resolver.query(Contacts.CONTENT_URI, 
				VersionUtils.hasHoneycomb() ? CONTACT_PROJECTION_HONEYCOMB : CONTACT_PROJECTION, 
				mSearchVisible ? Contacts.IN_VISIBLE_GROUP + "='1'" : null, // selection 
				null, // selectionArgs
				Contacts.DISPLAY_NAME); // orderBy
		// @formatter:on
		if (result == null) {
			// A null cursor yields an empty list, which is still returned.
			return contacts;
		}

		final int idColumn = result.getColumnIndexOrThrow(Contacts._ID);
		final int nameColumn = result.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
		final int visibleColumn = result.getColumnIndexOrThrow(Contacts.IN_VISIBLE_GROUP);

		// total counts every queried row, but current counts only the contacts that are kept. For
		// example, 10 rows of which 7 have a phone or an email end the progress at 7 of 10.
		final int total = result.getCount();
		int current = 0;

		while (result.moveToNext()) {
			final long contactId = result.getLong(idColumn);
			final String contactName = result.getString(nameColumn);
			final int visible = result.getInt(visibleColumn);

			ViralContact contact = new ViralContact();
			contact.name = contactName;
			contact.isVisible = visible == 1;
			contact.id = (int) contactId;

			final String photoUriString = result.getString(VersionUtils.hasHoneycomb()
					? result.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI) : idColumn);
			if (photoUriString != null) {
				if (VersionUtils.hasHoneycomb()) {
					contact.avatar = Uri.parse(photoUriString);
				} else {
					// @formatter:off
					Uri photoUri = Uri.withAppendedPath(
									Uri.withAppendedPath(
											Contacts.CONTENT_URI, 
											photoUriString),
									Contacts.Photo.CONTENT_DIRECTORY);
					// @formatter:on
					contact.avatar = photoUri;
				}
			}

			// query contact data(mail addresses and phone numbers)
			// @formatter:off
			Uri dataUri = Uri.withAppendedPath(
							ContentUris.withAppendedId(
										Contacts.CONTENT_URI,
										contactId),
							Data.CONTENT_DIRECTORY);
			// @formatter:on
			final Cursor contactData = resolver.query(dataUri, DATA_PROJECTION, null, null, null);
			// contactData reads the data subdirectory of this contact, which holds one row per
			// phone number, email and other kind of entry.
			final int dataMimeTypeColumn = contactData.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
			final int dataValueColumn = contactData.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);

			while (contactData.moveToNext()) {
				final String mimeType = contactData.getString(dataMimeTypeColumn);
				final String data = contactData.getString(dataValueColumn);

				// Rows with a null value, or with a MIME type other than phone or email, are
				// ignored.
				if (data != null) {
					if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
						// Phones are kept as written, and only if they match Patterns.PHONE.
						if (Patterns.PHONE.matcher(data).matches()) {
							contact.phones.add(new Phone(data));
						}
					} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
						if (!login.equals(data) && Patterns.EMAIL_ADDRESS.matcher(data).matches()) {
							contact.emails.add(data.toLowerCase());
						}
					}
				}
			}

			// Contacts with neither a phone nor an email are dropped and advance no progress.
			if (contact.phones.size() > 0 || contact.emails.size() > 0) {
				contacts.add(contact);
				publishProgress(++current, total);
			}

			// The data cursor is closed for each contact before the next row of the outer cursor
			// is read.
			contactData.close();
		}
		result.close();
		return contacts;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(ArrayList<ViralContact> contacts) {
		super.onCancelled(contacts);
	}

	@Override
	protected void onPostExecute(ArrayList<ViralContact> contacts) {
		// The listener receives the list even when it is empty.
		mListener.onCollectedInfo(contacts);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The arguments arrive in the same order as publishProgress(current, total).
		mListener.onCollectingProgress(progress[0], progress[1]);
	}

}
