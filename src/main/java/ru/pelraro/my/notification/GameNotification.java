/*
 * Holds a game and its accompanying text alongside the base notification data. They are flattened
 * into a Parcel after the base fields, so the Parcel constructor can restore them in that same
 * order. Clicking it has no effect.
 */
package ru.pelraro.my.notification;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.User;

public class GameNotification extends Notification {

    public static final Parcelable.Creator<GameNotification> CREATOR = new Parcelable.Creator<GameNotification>() {
	@Override
	public GameNotification createFromParcel(Parcel src) {
	    return new GameNotification(src);
	}

	@Override
	public GameNotification[] newArray(int size) {
	    return new GameNotification[size];
	}
    };

    private Game mGame;
    private String mText;

    public GameNotification(Notification.TYPE type, User user, String id, Date date, boolean isUnread, Game game, String gameText) {
	// The base class receives a fixed trailing value of 0 here, independent of the arguments.
	super(type, user, id, date, isUnread, 0);
	mGame = game;
	mText = gameText;
    }

    public GameNotification(Parcel src) {
	super(src);
	// The game is read directly with no null marker, matching writeToParcel, which dereferences
	// mGame; writing therefore requires a non-null game.
	mGame = new Game(src);
	mText = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	mGame.writeToParcel(dest, flags);
	dest.writeString(mText);
    }

    public Game getGame() {
        return mGame;
    }

    public void setGame(Game game) {
        this.mGame = game;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    @Override
    protected void onClick(Activity activity, Fragment fragment) {
    }
}
