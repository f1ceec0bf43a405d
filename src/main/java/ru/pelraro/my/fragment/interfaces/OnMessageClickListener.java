package ru.pelraro.my.fragment.interfaces;

import android.view.View;

import ru.pelraro.my.remote.model.Message;

/**
 * Интерфейс, который должен реализовать фрагмент, если ему нужно обработать клики сообщений в списке.
 */
public interface OnMessageClickListener {

    /**
     * Выполняется при нажатии на сообщение в списке.
     *
     * @param message -- объект сообщения
     * @param view    -- view сообщения, на которое нажали
     */
    void onMessageClick(Message message, View view);
}
