// Stand-in for the sender of the maker's service SDK (ru.pelraro.mrgservice.MRGSTransferManager;
// the SDK's core is not here). Written for this project from its callers. The SDK's server is not
// reached: each request is logged and dropped, so no answer comes back.
package ru.pelraro.mrgservice;

public final class MRGSTransferManager {

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(MRGSMap params) {
        MRGSLog.v("not sent (no SDK server): " + params.valueForKey("GET"));
    }
}
