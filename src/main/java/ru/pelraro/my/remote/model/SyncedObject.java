package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the models whose counters and states can be changed locally after they were loaded.
 * The creation time lets util.data.Sync apply only the changes logged after this object was made.
 * The time is the first value in the Parcel, so subclasses call super first on both sides.
 */
public abstract class SyncedObject implements Parcelable {

    private long mCreationTime;

    public SyncedObject() {
        mCreationTime = System.currentTimeMillis();
    }

    /**
     * A copy read from a Parcel keeps the original creation time, so changes logged between the
     * load and the restore still apply to it.
     */
    protected SyncedObject(Parcel in) {
        mCreationTime = in.readLong();
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mCreationTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
