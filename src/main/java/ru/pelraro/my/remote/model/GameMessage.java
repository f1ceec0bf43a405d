/*
 * Defines a chat message that also carries game details, built on Message. Parceling writes and
 * reads the base Message fields first and then the six game fields, in the same order. Database
 * rows get the base columns plus game id, title, url and icon.
 */
package ru.pelraro.my.remote.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class GameMessage extends Message {

	public int gameId;
	public String gameTitle;
	public String gameUrl;
	public String gameIconUrl;
	public String imageUrl;
	public String url;

	public static final Parcelable.Creator<GameMessage> CREATOR = new Parcelable.Creator<GameMessage>() {
		@Override
		public GameMessage createFromParcel(Parcel parcel) {
			return new GameMessage(parcel);
		}

		@Override
		public GameMessage[] newArray(int size) {
			return new GameMessage[size];
		}
	};

	/**
	 * Calls super first so the base fields are consumed before the game fields, mirroring
	 * writeToParcel.
	 */
	public GameMessage(Parcel parcel) {
		super(parcel);
		gameId = parcel.readInt();
		gameTitle = parcel.readString();
		gameUrl = parcel.readString();
		gameIconUrl = parcel.readString();
		imageUrl = parcel.readString();
		url = parcel.readString();
	}

	public GameMessage() {

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(gameId);
		dest.writeString(gameTitle);
		dest.writeString(gameUrl);
		dest.writeString(gameIconUrl);
		dest.writeString(imageUrl);
		dest.writeString(url);
	}

	@Override
	public ContentValues writeToContentValues() {
		// Starts from the base message columns and adds the game columns; imageUrl and url are not
		// put.
		ContentValues cv = super.writeToContentValues();
		cv.put("game_id", gameId);
		cv.put("game_title", gameTitle);
		cv.put("game_url", gameUrl);
		cv.put("game_icon", gameIconUrl);
		return cv;
	}

}
