package com.android.volley;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface Cancellable {
    /**
     * Cancels ongoing work.
     */
    void cancel();
}
