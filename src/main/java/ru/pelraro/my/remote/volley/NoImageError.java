/*
 * VolleyError subtype with no fields or behaviour of its own.
 */
package ru.pelraro.my.remote.volley;

import com.android.volley.VolleyError;

public class NoImageError extends VolleyError {
    private static final long serialVersionUID = 3393828703610846268L;
}
