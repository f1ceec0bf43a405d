/*
 * Holds a game's id, title, icon address, install count, url, description and two display flags,
 * with getters and setters, and turns them into a Parcel and back. writeToParcel writes int,
 * string, string, int, string, string, then one byte per flag. The public Parcel constructor reads
 * that same sequence, so both CREATOR and callers that read a game inline depend on it.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game of the catalog, a feed generator or the subject of a game notification. It is opened in
 * the web view at its url, full screen and with the rotation locked when the flags say so.
 */
public class Game implements Parcelable {

    private int id;
    private String title;
    private String iconUrl;
    private int installCount;
    private String url;
    private String desc;
    private boolean fullscreen;
    private boolean lockRotation;

    public Game() {
    }

    /**
     * Public because GameNotification reads its game inline, without a null marker. Reads in the
     * order writeToParcel writes.
     */
    public Game(Parcel in) {
        id = in.readInt();
        title = in.readString();
        iconUrl = in.readString();
        installCount = in.readInt();
        url = in.readString();
        desc = in.readString();
        fullscreen = in.readByte() != 0;
        lockRotation = in.readByte() != 0;
    }

    /**
     * Changing this order or adding a field means changing the Parcel constructor too, and any
     * parcel that embeds a game inline shifts with it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(iconUrl);
        dest.writeInt(installCount);
        dest.writeString(url);
        dest.writeString(desc);
        // Each flag becomes a single 1 or 0 byte; reading treats nonzero as true.
        dest.writeByte((byte) (fullscreen ? 1 : 0));
        dest.writeByte((byte) (lockRotation ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getInstallCount() {
        return installCount;
    }

    public void setInstallCount(int installCount) {
        this.installCount = installCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Returns the lockRotation flag, which is false unless setLockRotation(true) was called or the
     * Parcel carried a nonzero byte.
     */
    public boolean shouldLockRotation() {
        return lockRotation;
    }

    public void setLockRotation(boolean lockRotation) {
        this.lockRotation = lockRotation;
    }

    /**
     * Shows only id and title, e.g. Game [id=7, title=Chess].
     */
    @Override
    public String toString() {
        return "Game [id=" + id + ", title=" + title + "]";
    }

    /**
     * createFromParcel delegates to the Parcel constructor; newArray returns a null-filled array
     * of the requested size.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
