/*
 * Adds the photo-stream way of loading more photos to the gallery's append mechanism. Each further
 * page is requested with a fixed count of 10, before the event id of the last loaded photo, and
 * the response data is used directly as the photo list.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;

import java.util.List;

import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class PhotoStreamStrategy extends AppendableStrategy {

    protected PhotoStreamStrategy(GalleryFragment fragment, Bundle arguments) {
        super(fragment, arguments);
    }

    @Override
    public AsyncRequestTask startAppendRequest(AsyncRequestListener listener, int offset, int limit) {
        // Needs at least one photo already in mPhotos, because an empty list throws here; the
        // offset and limit arguments are not used.
        PhotoInfo photo = mPhotos.get(mPhotos.size() - 1);
        ServerManager instance = MyWorldServerManager.getInstance();
        return instance.getPhotoStreamPrevious(listener, 10, photo.eventId);
    }

    @Override
    public RequestType getAppendingRequestType() {
        return RequestType.GET_PHOTO_STREAM_PREVIOUS;
    }

    @Override
    public List<PhotoInfo> obtainPhotos(Object data) {
        return (List<PhotoInfo>) data;
    }
}
