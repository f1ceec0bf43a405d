/*
 * Loads further pages of one album, identified by album_id in the bundle, and tags every returned
 * photo with the album owner from the bundle.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;

import java.util.List;

import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.PrefUtils;

public class FullAlbumStrategy extends AppendableStrategy {

    private String mAlbumId;
    private User mOwner;

    protected FullAlbumStrategy(GalleryFragment fragment, Bundle params) {
        super(fragment, params);

        if(params != null) {
            mAlbumId = params.getString("album_id");
            mOwner = params.getParcelable("owner");
        }
    }

    @Override
    public AsyncRequestTask startAppendRequest(AsyncRequestListener requestListener, int offset, int limit) {
        String currentUid = PrefUtils.getUid();
        // The current user's own album is requested with a null owner: an owner uid equal to
        // PrefUtils.getUid() sends null, and any other uid is sent as is.
        String owner = mOwner.uid.equals(currentUid) ? null : mOwner.uid;

        ServerManager manager = MyWorldServerManager.getInstance();
        return manager.photosGet(requestListener, owner, mAlbumId, limit, offset);
    }

    @Override
    public RequestType getAppendingRequestType() {
        return RequestType.GET_PHOTOS;
    }

    @Override
    public List<PhotoInfo> obtainPhotos(Object requestData) {
        // A null response passes through as null; otherwise the list is changed in place and
        // returned.
        List<PhotoInfo> photos = (List<PhotoInfo>) requestData;
        if(photos != null) {
            for(PhotoInfo pi : photos) {
                pi.owner = mOwner;
            }
        }

        return photos;
    }
}
