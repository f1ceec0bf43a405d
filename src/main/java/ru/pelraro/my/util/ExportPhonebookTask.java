package ru.pelraro.my.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.volley.ApiRequest;

/**
 * Sends the phone book (names with their phones and emails) to the server, which matches it
 * against its users to suggest friends. It is sent only when the user allowed reading the phone
 * book, and only when it changed since the last successful export.
 */
public class ExportPhonebookTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = ExportPhonebookTask.class.getSimpleName();

    private static final String API_METHOD = "users.exportPhonebook";

    private static final String[] PROJECTION = new String[]{
            Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1};

    private final Context mContext;

    public ExportPhonebookTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!PrefUtils.isPhoneBookReadAllowed()) {
            return null;
        }
        try {
            JSONArray phonebook = readPhonebook(mContext.getContentResolver());
            if (phonebook == null || phonebook.length() == 0 || isCancelled()) {
                return null;
            }
            String data = phonebook.toString();
            int hashCode = data.hashCode();
            if (!PrefUtils.isPhoneBookChanged(hashCode)) {
                return null;
            }
            new ExportRequest(data).executeSync();
            PrefUtils.setPhoneBookHashCode(hashCode);
        } catch (JSONException | VolleyError | SecurityException e) {
            DebugLog.e(TAG, "Phone book export failed", e);
        }
        return null;
    }

    /**
     * One JSON object per contact: {"name": ..., "phones": [...], "emails": [...]}, in contact
     * id order. Null when the contacts cannot be read.
     */
    private static JSONArray readPhonebook(ContentResolver resolver) throws JSONException {
        Cursor cursor = resolver.query(Data.CONTENT_URI, PROJECTION,
                Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
                new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE},
                Data.CONTACT_ID);
        if (cursor == null) {
            return null;
        }
        Map<Long, JSONObject> contacts = new LinkedHashMap<Long, JSONObject>();
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                String value = cursor.getString(3);
                if (value == null || value.trim().length() == 0) {
                    continue;
                }
                JSONObject contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new JSONObject();
                    contact.put("name", cursor.getString(1) != null ? cursor.getString(1) : "");
                    contact.put("phones", new JSONArray());
                    contact.put("emails", new JSONArray());
                    contacts.put(contactId, contact);
                }
                boolean isPhone = Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2));
                contact.getJSONArray(isPhone ? "phones" : "emails").put(value.trim());
            }
        } finally {
            cursor.close();
        }
        JSONArray result = new JSONArray();
        for (JSONObject contact : contacts.values()) {
            result.put(contact);
        }
        return result;
    }

    private static class ExportRequest extends ApiRequest<Void> {

        ExportRequest(String phonebook) {
            super(Request.Method.POST, API_METHOD, null, buildParams("phonebook", phonebook), null);
        }

        @Override
        protected Void parseJson(String json) throws JSONException {
            return null;
        }

        @Override
        protected void deliverResponse(Void response, boolean intermediate) {
            // executed synchronously, nothing is delivered
        }
    }
}
