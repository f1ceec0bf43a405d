/*
 * Loads the image attachments of one feed event, named by the huid bundle value, and reads them
 * from the returned event's attached photos.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;

import java.util.List;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class PendingAttachmentsStrategy extends AppendableStrategy {

    private String mEventHuid;

    public PendingAttachmentsStrategy(GalleryFragment fragment, Bundle params) {
        super(fragment, params);
        mEventHuid = params.getString("huid");
    }

    @Override
    public AsyncRequestTask startAppendRequest(AsyncRequestListener requestListener, int offset, int limit) {
        // offset and limit are not passed on, so every call makes the same request for the event.
        return MyWorldServerManager.getInstance().getAttachments(requestListener, mEventHuid, "image");
    }

    @Override
    public RequestType getAppendingRequestType() {
        return RequestType.GET_ATTACHMENTS;
    }

    @Override
    public List<PhotoInfo> obtainPhotos(Object requestData) {
        // The response data is cast to a FeedEvent, and its attachedPhotos list is returned
        // directly.
        return ((FeedEvent) requestData).attachedPhotos;
    }
}
