/*
 * Turns a comet message into the content values of a message row: the given id, text, time, user
 * and direction, a numeric id read from the body, and the service's default message state.
 */
package ru.pelraro.my.service.comet.parser;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.service.comet.CometService;
import ru.pelraro.my.util.JSONUtils;

public class CometGeneralMessageParser implements CometMessageParser {

    @Override
    public ContentValues parseToContentValues(String msgId, String jid, String text, long time,
                            boolean isIncoming, JSONObject body) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("id", msgId);
        cv.put("numeric_id", JSONUtils.getLong(body, "numeric_id"));
        cv.put("text", text);
        cv.put("time", time);
        cv.put("user_id", jid);
        cv.put("is_incoming", isIncoming);
        cv.put("state", CometService.DEFAULT_MESSAGE_STATE);

        return cv;
    }

}
