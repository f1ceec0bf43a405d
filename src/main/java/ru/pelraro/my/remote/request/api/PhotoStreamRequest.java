/*
 * Fetches a page of the photo stream with a GET to photos.getStream. It parses the reply object
 * into a pair of the reported total count and the photos the reply carries.
 */
package ru.pelraro.my.remote.request.api;

import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.ApiRequest;

public abstract class PhotoStreamRequest extends ApiRequest<Pair<Integer, ArrayList<PhotoInfo>>> {

    public PhotoStreamRequest(Map<String, String> params,
                               Response.ErrorListener listener) {
        super(Request.Method.GET, "photos.getStream", params, listener);
    }

    @Override
    protected  Pair<Integer, ArrayList<PhotoInfo>> parseJson(String data) throws JSONException {
        JSONObject jsonResponse = new JSONObject(data);
        // optInt yields 0 when total_count is missing or not a number, so an absent total looks
        // the same as an empty stream.
        Integer total = jsonResponse.optInt("total_count");

        ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
        // A missing or non-array photos field leaves the list empty instead of failing the parse.
        // Entries the parser can't turn into a photo are dropped one by one.
        JSONArray jsonArray = jsonResponse.optJSONArray("photos");
        if (jsonArray != null) {
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject photoJson = jsonArray.getJSONObject(i);
                PhotoInfo photoInfo = MyWorldResponseParserImpl.parsePhoto(photoJson);
                if (photoInfo != null)
                    photoList.add(photoInfo);
            }
        }

        return new Pair<Integer, ArrayList<PhotoInfo>>(total, photoList);
    }

}
