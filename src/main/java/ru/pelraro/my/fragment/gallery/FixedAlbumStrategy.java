/*
 * Shows only the photos passed in the bundle under photos_list and requests nothing more; the
 * append request methods return null.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class FixedAlbumStrategy extends BaseGalleryStrategy {

    protected FixedAlbumStrategy(GalleryFragment fragment, Bundle params) {
        super(fragment, params);
    }

    @Override
    public boolean isAppendingSupported() {
        return false;
    }

    @Override
    public void initPhotos() {
        // A missing key leaves an empty list, so getPhotos does not return null afterwards.
        mPhotos = mParams.getParcelableArrayList("photos_list");

        if(mPhotos == null) {
            mPhotos = new ArrayList<PhotoInfo>();
        }
    }

    @Override
    public AsyncRequestTask startAppendRequest(AsyncRequestListener requestListener, int offset, int limit) {
        return null;
    }

    @Override
    public RequestType getAppendingRequestType() {
        return null;
    }

    @Override
    public List<PhotoInfo> obtainPhotos(Object requestData) {
        // Unchecked cast: the data is taken to already be a photo list; subclasses override this
        // for other response shapes.
        return (List<PhotoInfo>) requestData;
    }
}
