package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Photo album as returned by photos.getAlbums and photoalbum.create. System albums (the ones the
 * platform keeps for itself, such as "_myphoto" or "_mydialog") have an aid starting with "_".
 * The Parcel layout starts with SyncedObject's part, then the fields in writeToParcel order.
 */
public class Album extends SyncedObject implements Parcelable {

    /**
     * What the current user may do with the album. The server lists them by key in "permissions".
     */
    public enum Permission {
        AddPhoto("add_photo"),
        DeletePhoto("delete_photo"),
        MovePhoto("move_photo"),
        ChangeCover("change_cover"),
        ChangeName("change_name"),
        ChangeDescription("change_description"),
        ChangePrivacy("change_privacy"),
        ChangeTags("change_tags"),
        DeleteAlbum("delete_album");

        private final String mKey;

        Permission(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Returns null for a key no permission has.
         */
        public static Permission fromKey(String key) {
            for (Permission permission : values()) {
                if (permission.mKey.equals(key)) {
                    return permission;
                }
            }
            return null;
        }
    }

    private static final String SYSTEM_AID_PREFIX = "_";
    private static final String GEO_TAG_PREFIX = "geo:";

    public String aid;
    public String ownerId;
    public String title;
    public String description;
    /**
     * The place name from the album's "geo:" tag, without the prefix.
     */
    public String location;
    /**
     * One of "public", "onlyme", "myfriends" or "password".
     */
    public String privacy;
    public int size;
    public String link;
    public long created;
    public long updated;

    public String coverPid;
    public String coverUrl;
    public String coverUrlFiled;

    /**
     * The newest photos of the album, newest first; null when the server sent none.
     */
    public PhotoInfo[] lastPhotosFiledUrls;

    public EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);

    public Album() {
    }

    /**
     * "aid" (or "id") is required. Times are given in seconds and kept in milliseconds.
     */
    public Album(JSONObject json) throws JSONException {
        aid = json.has("aid") ? json.getString("aid") : json.getString("id");
        ownerId = optString(json, "owner_id");
        title = optString(json, "title");
        if (title == null) {
            title = optString(json, "name");
        }
        description = optString(json, "description");
        privacy = optString(json, "privacy");
        size = json.optInt("size");
        link = optString(json, "link");
        created = json.optLong("created") * 1000L;
        updated = json.optLong("updated") * 1000L;

        coverPid = optString(json, "cover_pid");
        coverUrl = optString(json, "cover_url");
        coverUrlFiled = optString(json, "cover_url_filed");

        location = parseLocation(json.opt("tags"));

        JSONArray lastPhotos = json.optJSONArray("last_photos");
        if (lastPhotos != null) {
            List<PhotoInfo> photos = new ArrayList<PhotoInfo>(lastPhotos.length());
            for (int i = 0; i < lastPhotos.length(); i++) {
                JSONObject jsonPhoto = lastPhotos.optJSONObject(i);
                if (jsonPhoto != null) {
                    photos.add(new PhotoInfo(jsonPhoto));
                }
            }
            lastPhotosFiledUrls = photos.toArray(new PhotoInfo[photos.size()]);
        }

        JSONArray jsonPermissions = json.optJSONArray("permissions");
        if (jsonPermissions != null) {
            for (int i = 0; i < jsonPermissions.length(); i++) {
                Permission permission = Permission.fromKey(jsonPermissions.optString(i));
                if (permission != null) {
                    permissions.add(permission);
                }
            }
        }
    }

    /**
     * Albums made by the platform itself: they can't be renamed or described.
     */
    public boolean isSystem() {
        return aid != null && aid.startsWith(SYSTEM_AID_PREFIX);
    }

    /**
     * Tags come as one comma-separated string or as an array; the first "geo:" tag is the
     * location.
     */
    private static String parseLocation(Object tags) {
        if (tags instanceof JSONArray) {
            JSONArray array = (JSONArray) tags;
            for (int i = 0; i < array.length(); i++) {
                String location = geoTag(array.optString(i));
                if (location != null) {
                    return location;
                }
            }
        } else if (tags instanceof String) {
            for (String tag : ((String) tags).split(",")) {
                String location = geoTag(tag);
                if (location != null) {
                    return location;
                }
            }
        }
        return null;
    }

    private static String geoTag(String tag) {
        if (tag != null) {
            tag = tag.trim();
            if (tag.startsWith(GEO_TAG_PREFIX) && tag.length() > GEO_TAG_PREFIX.length()) {
                return tag.substring(GEO_TAG_PREFIX.length());
            }
        }
        return null;
    }

    /**
     * A missing key or a JSON null gives null rather than "null".
     */
    private static String optString(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    protected Album(Parcel in) {
        super(in);
        aid = in.readString();
        ownerId = in.readString();
        title = in.readString();
        description = in.readString();
        location = in.readString();
        privacy = in.readString();
        size = in.readInt();
        link = in.readString();
        created = in.readLong();
        updated = in.readLong();
        coverPid = in.readString();
        coverUrl = in.readString();
        coverUrlFiled = in.readString();
        lastPhotosFiledUrls = in.createTypedArray(PhotoInfo.CREATOR);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            permissions.add(Permission.values()[in.readInt()]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(aid);
        dest.writeString(ownerId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(privacy);
        dest.writeInt(size);
        dest.writeString(link);
        dest.writeLong(created);
        dest.writeLong(updated);
        dest.writeString(coverPid);
        dest.writeString(coverUrl);
        dest.writeString(coverUrlFiled);
        // writeTypedArray keeps a null array as null.
        dest.writeTypedArray(lastPhotosFiledUrls, flags);
        dest.writeInt(permissions.size());
        for (Permission permission : permissions) {
            dest.writeInt(permission.ordinal());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
