// Stand-in for the statistics link of the maker's ad SDK (ru.pelraro.android.adman.models.Stat;
// not here). Written for this project from its callers: a type and the URL to call for it; two
// stats are equal when both match (Banner.addStat keeps no duplicates).
package ru.pelraro.android.adman.models;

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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Stat)) {
            return false;
        }
        Stat other = (Stat) o;
        return equal(type, other.type) && equal(url, other.url);
    }

    @Override
    public int hashCode() {
        return (type == null ? 0 : type.hashCode()) * 31 + (url == null ? 0 : url.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
