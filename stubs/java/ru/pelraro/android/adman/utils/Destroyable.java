// Stand-in for an interface of the maker's ad SDK (ru.pelraro.android.adman.utils.Destroyable;
// not here). Written for this project from its caller (RequestsPool).
package ru.pelraro.android.adman.utils;

public interface Destroyable {

    void destroy();

    boolean isDestroyed();
}
