// Stand-in for the app's servers (test replacement server): the smaller hosts a session touches:
// app catalog (catalogxml), counters, geo, comet, and the visit counter.
package ru.pelraro.stubserver;

import java.util.List;
import java.util.Map;

class ServiceRoutes {
    private final Store mStore;

    ServiceRoutes(Store store) {
        mStore = store;
    }

    /**
     * /cgi-bin/app/catalogxml?handler=...: mobile-version-info is the ApplicationConfig that
     * parseVersionInfo reads (description[] and version_2.8.viral_friendship_rate are required;
     * ad_blocks.showForFeedFilters is read without a null check), its ad and promo fields from
     * GamesApi (which answers the game handlers before this).
     */
    Reply catalog(Call call) {
        String handler = String.valueOf(call.param("handler"));
        switch (handler) {
            case "mobile-version-info":
                Map<String, Object> config = Json.obj(
                        "description", List.of(),
                        "adman_enabled", 0,
                        "show_recommended_video", 0,
                        "version_2.8", Json.obj("viral_friendship_rate", 0),
                        "promo_blocks", List.of(),
                        "ad_blocks", Json.obj("start", 0, "offset", 0, "count", 0, "showAtUserFeed", 0,
                                "showForFeedFilters", List.of(), "showForUnreg", 0));
                config.putAll(GamesApi.configFields());
                return Reply.json(config);
            default:
                return new ApiError(ApiError.NOT_FOUND, "unknown catalog handler " + handler).toReply();
        }
    }

    /**
     * counters_xml?session_key=...&json=1: what CountersRequest reads: the dialogs with unread
     * messages, the new notices (mobapp3android; friend requests, answers and commenters among
     * them) and the new guests of the session's user.
     */
    Reply counters(Call call) {
        Session session = mStore.sessionForAccess(call.param("session_key"));
        User me = session == null ? null : mStore.user(session.uid);
        if (me == null) {
            return new ApiError(ApiError.BAD_SESSION, "Invalid session key").toReply();
        }
        int unreadDialogues = 0;
        for (String peer : mStore.dialogues.peers(me.uid)) {
            if (mStore.dialogues.unread(me.uid, peer) > 0) {
                unreadDialogues++;
            }
        }
        Map<String, Object> counters = Json.obj("dialogues_unread", unreadDialogues);
        counters.putAll(mStore.notices.counters(me.uid));
        counters.putAll(Json.obj("events_wsum", 0, "mobapp3android", me.newNotices, "new_guests", me.newGuests));
        return Reply.json(Json.obj("renewal_interval", 60, "counters", counters));
    }

    /** /platform/geo/rb: the caller's country code (local banners); 0 = unknown. */
    Reply geoRb(Call call) {
        return Reply.json(Json.obj("rb_country", mStore.geo.callersCountry));
    }

    /** images.example/category/NAME: the category pictures the welcome screen names, one plain picture. */
    Reply categoryPicture(Call call) {
        return Feed.picture(java.awt.Color.ORANGE);
    }

    /** v3/get_comet?type=2&sid&seq: one JSON event a line, or an empty body after the hold (see Comet). */
    Reply comet(Call call) throws InterruptedException {
        return mStore.comet.poll(call, mStore);
    }

    /** counter.yadro.ru/hit: the app reads only the status and the cookie. */
    Reply counterHit(Call call) {
        return Reply.text(200, "image/gif", "").header("Set-Cookie", "FTID=1; path=/");
    }
}
