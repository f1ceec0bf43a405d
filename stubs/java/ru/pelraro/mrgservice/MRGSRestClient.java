// Stand-in for the HTTP client of the maker's service SDK (ru.pelraro.mrgservice.MRGSRestClient;
// the SDK's core is not here). Written for this project from its caller, MRGSMyComSupport. The
// SDK's support service is not reached: a request is logged and gets no answer (response code 0).
package ru.pelraro.mrgservice;

import java.io.UnsupportedEncodingException;

public class MRGSRestClient {

    public enum RequestMethod {
        GET, POST
    }

    private final String mUrl;
    private int mResponseCode;

    public MRGSRestClient(String url) {
        mUrl = url;
    }

    public void Execute(RequestMethod method, boolean withParams) throws UnsupportedEncodingException {
        MRGSLog.v("not sent (no SDK server): " + method + " " + mUrl);
        mResponseCode = 0;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
