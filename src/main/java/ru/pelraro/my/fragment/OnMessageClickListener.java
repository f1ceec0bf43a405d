/*
 * Callback for a clicked message together with its view.
 */
package ru.pelraro.my.fragment;

import android.view.View;

import ru.pelraro.my.remote.model.Message;

public interface OnMessageClickListener {

    void onMessageClick(Message message, View view);
}
