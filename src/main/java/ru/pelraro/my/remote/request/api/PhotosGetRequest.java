/*
 * Base for GET requests to photos.get whose whole body goes to the shared photo parser. The three
 * constructors differ only in whether an error listener and extra headers are supplied, and
 * callers pass the parameters.
 */
package ru.pelraro.my.remote.request.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.ApiRequest;

public abstract class PhotosGetRequest extends ApiRequest<ArrayList<PhotoInfo>> {

    public PhotosGetRequest(Map<String, String> params,
                            Response.ErrorListener listener) {
        super(Request.Method.GET, "photos.get", params, listener);
    }

    public PhotosGetRequest(Map<String, String> params,
                            Map<String, String> headers,
                            Response.ErrorListener listener) {
        super(Request.Method.GET, "photos.get", params, headers, listener);
    }

    public PhotosGetRequest(Map<String, String> params) {
        super(Request.Method.GET, "photos.get", params);
    }


    @Override
    protected  ArrayList<PhotoInfo> parseJson(String data) throws JSONException {
        // No envelope is read here: the raw response string goes straight to parsePhotosGet, which
        // builds the list.
        return MyWorldResponseParserImpl.parsePhotosGet(data);
    }

}
