// Stand-in for the host list of the maker's ad SDK (ru.pelraro.android.adman.net.Hosts; not
// here). Written for this project from its callers (Sender, RequestsFactory). The SDK's real
// hosts are not known here: these are placeholders under the reserved ".invalid" domain, and
// nothing is sent to them (see AdmanService).
package ru.pelraro.android.adman.net;

public final class Hosts {

    private Hosts() {
    }

    public static String getRbCounterHost() {
        return "https://counter.adman.invalid/";
    }

    public static String getEventHost() {
        return "https://event.adman.invalid/";
    }
}
