/*
 * Base for GET requests whose response body is a bare JSON array of photos, which it turns into a
 * list of PhotoInfo. The API method and parameters come in through the constructor.
 */
package ru.pelraro.my.remote.request.api;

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

public abstract class PhotoInfoListRequest extends ApiRequest<ArrayList<PhotoInfo>> {

	public PhotoInfoListRequest(String method, Map<String, String> params,
								Response.ErrorListener listener) {
		super(Request.Method.GET, method, params, null, listener);
	}

	@Override
	protected  ArrayList<PhotoInfo> parseJson(String data) throws JSONException {
		ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
		JSONArray jsonArray = new JSONArray(data);
		int count = jsonArray.length();
		// Each element must be an object or getJSONObject throws and fails the whole parse.
		// Entries the parser returns null for are skipped, so an empty array yields an empty list.
		for (int i = 0; i < count; ++i) {
			JSONObject photoJson = jsonArray.getJSONObject(i);
			PhotoInfo photoInfo = MyWorldResponseParserImpl.parsePhoto(photoJson);
			if (photoInfo != null) {
				photoList.add(photoInfo);
			}
		}
		return photoList;
	}

}
