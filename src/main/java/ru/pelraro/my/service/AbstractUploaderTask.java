/*
 * A Runnable whose run method does nothing.
 */
package ru.pelraro.my.service;

public class AbstractUploaderTask implements Runnable {
    @Override
    public void run() {

    }
}
