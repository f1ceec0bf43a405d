/*
 * Pages through a friend's photo stream from the server, keyed by the owner of the first loaded
 * photo, and stamps each fetched photo with the owner given in the bundle. Appending can be turned
 * off through the append_enabled flag.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;
import android.util.Pair;

import java.util.List;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class FriendPhotoStreamStrategy extends AppendableStrategy {

    private User mOwner;
    /**
     * Set to true by its initializer only after the base constructor returns; the bundle may then
     * overwrite it.
     */
    private boolean isAppendingEnabled = true;

    protected FriendPhotoStreamStrategy(GalleryFragment fragment, Bundle params) {
        super(fragment, params);

        if(params != null) {
            mOwner = params.getParcelable("owner");
            isAppendingEnabled = params.getBoolean("append_enabled", true);
        }
    }

    @Override
    public boolean isAppendingSupported() {
        return isAppendingEnabled && super.isAppendingSupported();
    }

    @Override
    public AsyncRequestTask startAppendRequest(AsyncRequestListener requestListener, int offset, int limit) {
        return MyWorldServerManager.getInstance().photosGetStream(
                        requestListener,
                        mPhotos != null && mPhotos.size() > 0 ? mPhotos.get(0).owner.uid : null, limit, offset, false);
    }

    @Override
    public RequestType getAppendingRequestType() {
        return RequestType.PHOTOS_GET_STREAM;
    }

    @Override
    public List<PhotoInfo> obtainPhotos(Object requestData) {
        if(requestData == null) return null;
        // Only the second list of the pair is used; each photo in it gets mOwner, replacing any
        // owner the response set.
        Pair<List<String>, List<PhotoInfo>> data = (Pair<List<String>, List<PhotoInfo>>) requestData;
        List<PhotoInfo> photos = data.second;
        if(photos != null) {
            for(PhotoInfo pi : photos) {
                pi.owner = mOwner;
            }
        }

        return data.second;
    }
}
