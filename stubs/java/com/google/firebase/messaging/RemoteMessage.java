// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served
// by any registry here). Written for this project from its callers: a push message with its data
// map. Build one with the Builder, or from the extras of a MESSAGING_EVENT intent, to hand a push
// to the app's own FirebaseMessagingService.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    /** Intent extras with these keys are the message's fields; every other string extra is data. */
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "google.to";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final String mFrom;
    private final String mTo;
    private final String mMessageType;
    private final Map<String, String> mData;

    private RemoteMessage(String from, String to, String messageType, Map<String, String> data) {
        mFrom = from;
        mTo = to;
        mMessageType = messageType;
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** Reads a message from the extras of a push intent. */
    public RemoteMessage(Bundle extras) {
        this(extras.getString(EXTRA_FROM), extras.getString(EXTRA_TO), extras.getString(EXTRA_MESSAGE_TYPE),
                dataOf(extras));
    }

    private static Map<String, String> dataOf(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(EXTRA_FROM) && !key.equals(EXTRA_TO)
                    && !key.equals(EXTRA_MESSAGE_TYPE)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getMessageType() {
        return mMessageType;
    }

    /** The key/value pairs the sender put in the push. */
    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {
        private final String mTo;
        private String mFrom;
        private String mMessageType;
        private final Map<String, String> mData = new HashMap<>();

        public Builder(String to) {
            mTo = to;
        }

        public Builder setFrom(String from) {
            mFrom = from;
            return this;
        }

        public Builder setMessageType(String messageType) {
            mMessageType = messageType;
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mFrom, mTo, mMessageType, mData);
        }
    }
}
