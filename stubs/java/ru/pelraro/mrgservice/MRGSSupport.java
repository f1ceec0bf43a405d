// Stand-in for the support mail of the maker's service SDK (ru.pelraro.mrgservice.MRGSSupport; the
// SDK's core is not here). Written for this project from its caller, MRGSSendFeedbackActivity. The
// SDK's support service is not reached: the message is logged and dropped.
package ru.pelraro.mrgservice;

public final class MRGSSupport {

    private MRGSSupport() {
    }

    public static void sendWithEMail(String email, String subject, String body) {
        MRGSLog.v("feedback not sent (no SDK server) from " + email + ": " + subject);
    }
}
