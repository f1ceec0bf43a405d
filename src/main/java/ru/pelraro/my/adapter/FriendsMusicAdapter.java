/*
 * Lists people with a second line giving each person's audio track count as a localized plural
 * phrase, with the count chosen as the plural quantity and also inserted as its number.
 */
package ru.pelraro.my.adapter;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.util.PluralsHelper;

public class FriendsMusicAdapter extends UserAdapterAbs<Person> {

	public FriendsMusicAdapter(List<Person> data) {
		super(data);
	}
	
	@Override
	protected CharSequence getInfo(Person friend, int position) {
		return PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.audio_tracks,
				 friend.audioCount, friend.audioCount);
	}
}
