/*
 * Represents a chat message that can be built from server JSON, passed in a Parcel or turned into
 * database columns. The JSON constructor fills text, splits it into parts, and sets time, state,
 * ids and direction. The Parcel constructor and writeToParcel must read and write the fields in
 * the same order, and subclasses append their own fields after these. Messages sort by time but
 * are equal and hash by id only.
 */
package ru.pelraro.my.remote.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.cache.Content;
import ru.pelraro.my.remote.util.MessageDivider;
import ru.pelraro.my.util.JSONUtils;

public class Message implements Comparable<Message>, Parcelable, Content {

	/**
	 * The ordinal is what gets parceled and stored, so reordering the constants changes how
	 * existing data is read.
	 */
	public static enum State {
		Unknown, SendError, Sending, Sent, Delivered, Read;
	}

	public String id;

	public long numericId;

	/**
	 * The Parcel constructor replaces this LinkedList with an ArrayList.
	 */
	public List<MessagePart> parts = new LinkedList<>();

	public String text;

	public long time;

	public boolean isIncoming;

	public String userId;

	/**
	 * Not parceled and not written to content values, so it is lost after a Parcel round trip.
	 */
	public transient boolean isFakeId;

	public State state = State.Unknown;

	public long dbId;

	public Message() {

	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel parcel) {
			return new Message(parcel);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	protected Message(Parcel parcel) {
		numericId = parcel.readLong();
		id = parcel.readString();
		parts = new ArrayList<>();
		parcel.readTypedList(parts, MessagePart.CREATOR);
		text = parcel.readString();
		time = parcel.readLong();
		userId = parcel.readString();
		isIncoming = parcel.readByte() != 0;
		// Indexes State by the stored ordinal, matching writeToParcel.
		state = State.values()[parcel.readInt()];
		dbId = parcel.readLong();
	}

	/**
	 * Joins the data of text and link parts in list order; smiles, photos and other parts add
	 * nothing.
	 */
	public String getTextParts() {
		StringBuilder sb = new StringBuilder();
		for (MessagePart part : parts) {
			if (part.type == MessagePart.TYPE_TEXT || part.type == MessagePart.TYPE_LINK) {
				sb.append(part.data);
			}
		}
		return sb.toString();
	}

	@Override
	public int compareTo(Message message) {
		if (message == null || this.time > message.time) {
			return 1;
		}
		if (this.time < message.time) {
			return -1;
		}

		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof, so a GameMessage and a Message with the same id are equal.
		if (!(obj instanceof Message))
			return false;
		Message other = (Message) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(numericId);
		dest.writeString(id);
		dest.writeTypedList(parts);
		dest.writeString(text);
		dest.writeLong(time);
		dest.writeString(userId);
		dest.writeByte((byte) (isIncoming ? 1 : 0));
		dest.writeInt(state.ordinal());
		dest.writeLong(dbId);
	}

	@Override
	public ContentValues writeToContentValues() {
		// Writes the scalar columns only; parts and dbId are not included.
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("numeric_id", numericId);
		cv.put("text", text);
		cv.put("time", time);
		cv.put("user_id", userId);
		cv.put("is_incoming", isIncoming);
		cv.put("state", state.ordinal());
		return cv;
	}

	public Message(JSONObject message) throws JSONException {
		text = message.optString("filtered_message");
		parts = MessageDivider.divide(text);
		// The server time is multiplied by 1000, e.g. 1500 becomes 1500000.
		time = 1000 * JSONUtils.getLong(message, "time");
		// A missing is_read counts as 1, giving Read; any other value gives Sent.
		state = message.optInt("is_read", 1) == 1 ? State.Read : State.Sent;
		id = JSONUtils.getStringOrNull(message, "ID");
		userId = JSONUtils.getStringOrNull(message, "author_id");
		numericId = JSONUtils.getLong(message, "numeric_id");
		// Only type 1 marks the message as incoming; a missing type reads as 0, outgoing.
		isIncoming = message.optInt("type") == 1;
	}

}
