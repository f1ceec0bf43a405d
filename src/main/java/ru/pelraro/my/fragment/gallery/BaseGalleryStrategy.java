/*
 * Defines how the gallery gets its photos: a strategy holds the fragment, its argument bundle and
 * the photo list, and subclasses decide whether more photos can be appended and how. The three
 * append methods form one path: startAppendRequest issues the request, getAppendingRequestType
 * names its type, and obtainPhotos turns the returned data into photos. createStrategy maps a type
 * code to a subclass.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;

import java.util.List;

import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public abstract class BaseGalleryStrategy {

    public static final int TYPE_FIXED_ALBUM = 0;
    public static final int TYPE_FULL_ALBUM = 2;
    public static final int TYPE_FRIEND_PHOTO_STREAM = 3;
    public static final int TYPE_PENDING_ATTACHMENTS = 4;

    protected GalleryFragment mFragment;
    protected Bundle mParams;
    protected List<PhotoInfo> mPhotos;

    protected BaseGalleryStrategy(GalleryFragment fragment, Bundle params) {
        mFragment = fragment;
        mParams = params;
        // initPhotos runs here, before any subclass constructor body or field initializer, so it
        // must not read subclass fields.
        initPhotos();
    }

    public List<PhotoInfo> getPhotos() {
        return mPhotos;
    }

    public abstract boolean isAppendingSupported();
    public abstract void initPhotos();

    // appending data methods

    public abstract AsyncRequestTask startAppendRequest(AsyncRequestListener requestListener, int offset, int limit);
    public abstract RequestType getAppendingRequestType();
    public abstract List<PhotoInfo> obtainPhotos(Object requestData);

    public static BaseGalleryStrategy createStrategy(GalleryFragment fragment, int type, Bundle params) {
        switch (type) {
            case TYPE_FIXED_ALBUM:
                return new FixedAlbumStrategy(fragment, params);
            case TYPE_FULL_ALBUM:
                return new FullAlbumStrategy(fragment, params);
            case TYPE_FRIEND_PHOTO_STREAM:
                return new FriendPhotoStreamStrategy(fragment, params);
            case TYPE_PENDING_ATTACHMENTS:
                return new PendingAttachmentsStrategy(fragment, params);
        }
        // Any other code, including 1, yields null.
        return null;
    }
}
