/*
 * Base for parcelable photo groups, each built from one aggregated cursor row. Every row starts
 * with a count column and a state column. Subclasses append their own columns with concatColumns
 * and index them from the parent projection's length. Each subclass supplies a title, plus a
 * selection and its arguments that pick the group's photos at or above a minimum state. Each
 * subclass also extends writeToParcel and the Parcel constructor in the same field order. When a
 * group is read from a cursor, hashId starts at 1 and each subclass constructor folds its key
 * values into it.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.DateFormat;

import ru.pelraro.my.remote.model.SafePhoto;

public abstract class PhotoGroup implements Parcelable {

    /**
     * Leading columns shared by all group queries; INDEX_COUNT and INDEX_STATE are their
     * positions.
     */
    protected static final String[] PROJECTION = new String[]{
            "cnt",
            "state",
    };

    protected static final int INDEX_COUNT = 0;
    protected static final int INDEX_STATE = 1;

    /**
     * Builds a new array with appendProjection placed after toProjection. For example, {cnt,
     * state} plus {year, month} gives {cnt, state, year, month}.
     */
    protected static String[] concatColumns(String[] toProjection, String... appendProjection) {
        String[] projection = new String[toProjection.length + appendProjection.length];
        System.arraycopy(toProjection, 0, projection, 0, toProjection.length);
        System.arraycopy(appendProjection, 0, projection, toProjection.length, appendProjection.length);
        return projection;
    }

    /**
     * Lower bound for the "state >= ?" clause in subclass selections: the ordinal of INDEXED, as
     * text.
     */
    protected static String getMinStateAsString() {
        return Integer.toString(SafePhoto.SafePhotoState.INDEXED.ordinal());
    }

    public abstract String getTitle(Context context);

    private final int photoCount;
    private final SafePhoto.SafePhotoState mState;
    protected int hashId;

    public abstract String getSelection();

    public abstract String[] getSelectionArgs();

    /**
     * Reads the row at the cursor's current position. The state column holds an ordinal into
     * SafePhotoState.VALUES.
     */
    public PhotoGroup(Cursor c) {
        photoCount = c.getInt(INDEX_COUNT);
        mState = SafePhoto.SafePhotoState.VALUES[c.getInt(INDEX_STATE)];
        hashId = 1;
    }

    /**
     * Reads count, state ordinal and hashId in the order writeToParcel writes them, so hashId is
     * restored rather than recomputed.
     */
    public PhotoGroup(Parcel source) {
        photoCount = source.readInt();
        mState = SafePhoto.SafePhotoState.values()[source.readInt()];
        hashId = source.readInt();
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public SafePhoto.SafePhotoState getState() {
        return mState;
    }

    public int getHashId() {
        return hashId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(photoCount);
        dest.writeInt(mState.ordinal());
        dest.writeInt(hashId);
    }

    protected static abstract class AbsDateFormatter {
        private DateFormat mDateFormat;
        private String mLanguage;

        protected abstract DateFormat onCreateDateFormat(Context context);

        public AbsDateFormatter() {
        }

        /**
         * Keeps one DateFormat and rebuilds it through onCreateDateFormat only on first use or
         * when the configuration locale's language differs from the cached one.
         */
        private DateFormat getDateFormat(Context context) {
            String language = context.getResources().getConfiguration().locale.getLanguage();
            if (mDateFormat == null || !TextUtils.equals(mLanguage, language)) {
                mDateFormat = onCreateDateFormat(context);
                mLanguage = language;
            }
            return mDateFormat;
        }

        public String format(Context context, Object object) {
            DateFormat dateFormat = getDateFormat(context);
            return dateFormat.format(object);
        }
    }

}
