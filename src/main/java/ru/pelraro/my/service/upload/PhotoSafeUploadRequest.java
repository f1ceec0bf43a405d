/*
 * Multipart POST that uploads one image from a content Uri to the "_photosafe" album through
 * photos.upload on the upload host. It sends the photo's date and GPS coordinates as parameters
 * and parses the response into a PhotoInfo.
 */
package ru.pelraro.my.service.upload;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.ApiRequest;

public class PhotoSafeUploadRequest extends ApiRequest<PhotoInfo> {
    private static final String PHOTOSAFE_AID = "_photosafe";
    private final Context mContext;
    private final Uri mUri;

    public PhotoSafeUploadRequest(Context context, Uri uri, String photoDate, String latitude,
                                  String longitude) {
        super(Method.POST, "photos.upload",
                buildParams("xclient_date", photoDate, "gps_latitude", latitude,
                        "gps_longitude", longitude, "aid", PHOTOSAFE_AID, "skip_history", "1", "theme", Integer.toString(5)));
        // Uploads go to a different API root from the default one.
        setApiRoot("https://upload.appsmail.ru/platform/api");

        mContext = context.getApplicationContext();
        this.mUri = uri;
    }

    @Override
    protected PhotoInfo parseJson(String result) throws JSONException {
        PhotoInfo response = new PhotoInfo(new JSONObject(result));
        return response;
    }

    @Override
    protected void deliverResponse(PhotoInfo response, boolean fromCache) {

    }

    @Override
    public HttpEntity getBodyEntity() throws IOException {
        MultipartEntity entity = new MultipartEntity();
        // The stream is opened when the body is built, not in the constructor, so the Uri must
        // still be readable at send time; the image is sent as the img_file part, typed
        // image/jpeg.
        InputStream in = mContext.getContentResolver().openInputStream(mUri);
        entity.addPart("img_file", new InputStreamBody(in, "image/jpeg", "asdfsdfsd"));
        return entity;
    }
}
