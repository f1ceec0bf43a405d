/*
 * Uploads one image from a content URI as a multipart POST to photos.upload. The request goes to
 * its own API root instead of the default one. The file body is built only when the request asks
 * for it.
 */
package ru.pelraro.my.service.upload;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.ApiRequest;

public class UploadByUriRequest extends ApiRequest<PhotoInfo> {

    private final Context mContext;
    private final Uri mUri;

    public UploadByUriRequest(Context context, String aid, String uid, Uri localUri) {
        // uid is passed through as uid2 unchanged. The extra parameters are fixed for every
        // upload.
        super(Method.POST, "photos.upload", buildParams("aid", aid, "uid2", uid, "skip_history", "0", "theme", Integer.toString(5)));
        setApiRoot("https://upload.api.example/platform/api");
        mContext = context.getApplicationContext();
        mUri = localUri;
    }

    @Override
    protected PhotoInfo parseJson(String json) throws JSONException {
        return new PhotoInfo(new JSONObject(json));
    }

    @Override
    protected void deliverResponse(PhotoInfo response, boolean fromCache) {
        //do nothing
    }

    @Override
    public HttpEntity getBodyEntity() throws IOException {
        MultipartEntity entity = new MultipartEntity();
        // The stream is opened here and not in the constructor, so a missing file surfaces as an
        // IOException when the body is built. The content type is always image/jpeg whatever the
        // file holds, and the file name is the last segment of the URI path.
        entity.addPart("img_file", new InputStreamBody(mContext.getContentResolver().openInputStream(mUri), "image/jpeg", mUri.getLastPathSegment()));
        return entity;
    }
}
