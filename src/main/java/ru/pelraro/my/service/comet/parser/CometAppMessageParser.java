/*
 * Adds to the general message columns a fixed game_id of 1 and the app name, icon and url from the
 * body; getString throws JSONException if any of those three keys is missing, so no values are
 * returned.
 */
package ru.pelraro.my.service.comet.parser;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class CometAppMessageParser extends CometGeneralMessageParser {

    @Override
    public ContentValues parseToContentValues(String msgId, String jid, String text, long time,
                            boolean isIncoming, JSONObject body) throws JSONException {
        ContentValues cv = super.parseToContentValues(msgId, jid, text, time, isIncoming, body);
        cv.put("game_id", 1);
        cv.put("game_title", body.getString("app_name"));
        cv.put("game_icon", body.getString("app_icon"));
        cv.put("game_url", body.getString("app_url"));
        return cv;
    }
}
