// Stand-in for a statistics link of the maker's ad SDK (ru.pelraro.android.mytarget.core.models;
// not here). Written for this project from its callers (the parsers): a type and the URL to call.
package ru.pelraro.android.mytarget.core.models;

public class Stat {

    private final String type;
    private final String url;

    public Stat(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
