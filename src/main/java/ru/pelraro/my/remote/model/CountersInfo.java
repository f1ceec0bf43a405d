/*
 * Mutable snapshot of server counters filled by CountersRequest.parseJson; each field stays 0 when
 * its JSON key is absent, and toString lists all fields for logging.
 */
package ru.pelraro.my.remote.model;

public class CountersInfo {
    /**
     * Taken from the top-level JSON object; the other fields come from the nested counters object.
     */
    public int renewalInterval;
    public int dialoguesUnread;
    public int friendshipProposals;
    public int eventsWsum;
    public int comments;
    public int friendship;
    public int mobile;
    public int fake;
    public int guests;

    @Override
    public String toString() {
        return "CountersInfo [renewalInterval=" + renewalInterval
                + ", dialoguesUnread=" + dialoguesUnread
                + ", friendshipProposals=" + friendshipProposals
                + ", eventsWsum=" + eventsWsum
                + ", comments=" + comments
                + ", friendship=" + friendship
                + ", mobile=" + mobile
                + ", fake=" + fake
                + ", guests=" + guests
                + "]";
    }
}
