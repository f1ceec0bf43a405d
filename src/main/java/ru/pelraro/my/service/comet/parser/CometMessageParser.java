/*
 * Contract for turning one comet message and its JSON body into the content values of a message
 * row.
 */
package ru.pelraro.my.service.comet.parser;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public interface CometMessageParser {

    ContentValues parseToContentValues(String msgId, String jid, String text, long time,
                      boolean isIncoming, JSONObject body) throws JSONException;

}
