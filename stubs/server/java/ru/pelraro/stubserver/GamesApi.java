// Stand-in for the app's servers (test replacement server): the game catalog's handlers
// (published, best, myapps, last_visited), the ad fields of the app's config, and the ad host's
// house banner slots.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Games of the catalog and the games each user played ({@link User#apps}, last played first):
 * myapps (by login) and last_visited (by uid) answer that list. A game's page is the web site's
 * /apps/ID. The ad host answers slot /mobile/SLOT/ in the HTML bits RbBannerLoader reads.
 */
final class GamesApi {
    /** A catalog game: shown to one gender (-1 both) from an age on. */
    static final class Game {
        final Notices.App app;
        final String description;
        final int installs;
        final int gender;
        final int minAge;

        Game(Notices.App app, String description, int installs, int gender, int minAge) {
            this.app = app;
            this.description = description;
            this.installs = installs;
            this.gender = gender;
            this.minAge = minAge;
        }
    }

    static final String AD_HOST = "ad.pelraro.ru";
    /** Slots of the house banners: feed, menu, bottom. */
    static final String SLOT_FEED = "143825";
    static final String SLOT_MENU = "143826";
    static final String SLOT_BOTTOM = "143827";

    private final Store mStore;
    private final List<Game> mGames = new ArrayList<>();

    private GamesApi(Store store) {
        mStore = store;
    }

    static void install(StubServer server, PlatformApi api, Store store) {
        GamesApi games = new GamesApi(store);
        games.add(101, "Puzzle Island", "Match tiles on a sunny island.", 52000, -1, 0, false, false);
        games.add(102, "Space Race", "Fly through the asteroid belt.", 31000, 0, 0, true, true);
        games.add(103, "Pony Stable", "Look after your own ponies.", 18000, 1, 0, false, true);
        games.add(104, "Poker Night", "Texas hold'em with friends.", 76000, -1, 18, true, false);
        ServiceRoutes services = new ServiceRoutes(store);
        StubServer.Route catalog = call -> games.catalog(call, services);
        server.route("catalog.example", "/cgi-bin/app/catalogxml", catalog);
        server.route("m.app.example", "/cgi-bin/app/catalogxml", catalog);
        server.route(AD_HOST, "/mobile/*", games::slot);
    }

    private void add(int id, String name, String description, int installs, int gender, int minAge,
            boolean fullscreen, boolean lockRotation) {
        Notices.App app = new Notices.App(id, name, "https://" + NotifyApi.PAGE_HOST + "/img/game" + id + ".png",
                "https://" + NotifyApi.PAGE_HOST + "/apps/" + id, fullscreen, lockRotation);
        mStore.notices.addApp(app);
        mGames.add(new Game(app, description, installs, gender, minAge));
    }

    /**
     * handler=published (&gender&age: the games for them), best (the three most played),
     * myapps (&email), last_visited (&auid); the config and the rest as ServiceRoutes answers.
     */
    private Reply catalog(Call call, ServiceRoutes services) {
        String handler = String.valueOf(call.param("handler"));
        List<Game> games = new ArrayList<>();
        switch (handler) {
            case "published":
                int gender = call.intParam("gender", -1);
                int age = call.intParam("age", 0);
                for (Game game : mGames) {
                    if ((game.gender < 0 || game.gender == gender) && (game.minAge == 0 || age >= game.minAge)) {
                        games.add(game);
                    }
                }
                break;
            case "best":
                games.addAll(mGames);
                games.sort(Comparator.comparingInt((Game g) -> g.installs).reversed());
                games = games.subList(0, Math.min(3, games.size()));
                break;
            case "myapps":
                games = played(mStore.userByLogin(call.param("email")));
                break;
            case "last_visited":
                games = played(mStore.user(call.param("auid")));
                break;
            default:
                return services.catalog(call);
        }
        List<Object> json = new ArrayList<>();
        for (Game game : games) {
            json.add(json(game));
        }
        return Reply.json(json);
    }

    private List<Game> played(User user) {
        List<Game> games = new ArrayList<>();
        if (user != null) {
            for (int id : user.apps) {
                for (Game game : mGames) {
                    if (game.app.id == id) {
                        games.add(game);
                    }
                }
            }
        }
        return games;
    }

    /** A game as parseGame reads it. */
    private static Map<String, Object> json(Game game) {
        return Json.obj("id", game.app.id, "name", game.app.name,
                "images", Json.obj("200x200", game.app.iconUrl),
                "installations_total", game.installs, "url", game.app.url,
                "description", game.description,
                "mobile_fullscreen", game.app.fullscreen ? 1 : 0,
                "lock_rotation", game.app.lockRotation ? 1 : 0);
    }

    /**
     * The config's ad fields (parseVersionInfo): house banners (feed position, reopen time), the
     * guest feed's promo blocks (welcome, music, video at their positions), native ad cards
     * (ad_blocks), the feed and music banners (promo_banners) and the recommended apps (adman;
     * promoted_games is read when it is on).
     */
    static Map<String, Object> configFields() {
        return Json.obj(
                "adman_enabled", 1,
                "adman_max_banners", 6,
                "version_2.8", Json.obj("viral_friendship_rate", 0, "promoted_games", List.of()),
                "rbBanners", Json.obj("feed_position", 1, "reopen_time_minute", 30),
                "promo_banners", Json.obj(
                        "default", promoBanner("/apps/103", "ru.example.ponies"),
                        "music", promoBanner("/music", "ru.example.player")),
                "promo_blocks", List.of(Json.obj("welcome", 0), Json.obj("music", 1), Json.obj("video", 2)),
                "ad_blocks", Json.obj("start", 1, "offset", 5, "count", 2, "showAtUserFeed", 1,
                        "showForFeedFilters", List.of(), "showForUnreg", 1));
    }

    /** A config banner (parseBanner): shown twice at most, not to those who have its app. */
    private static Map<String, Object> promoBanner(String path, String app) {
        String site = "https://" + NotifyApi.PAGE_HOST;
        return Json.obj("img", site + "/img/promo" + path.replace('/', '_') + ".png", "link", site + path,
                "packages", List.of(app), "ratelimit", 2);
    }

    /** /mobile/SLOT/: the banner of a slot in the HTML the app's loader reads; unknown: 404. */
    private Reply slot(Call call) {
        String slot = call.path.replaceAll("^/mobile/|/$", "");
        String[] banner;
        switch (slot) {
            case SLOT_FEED:
                banner = new String[] {"Play Puzzle Island", "#336699", "/apps/101", ""};
                break;
            case SLOT_MENU:
                banner = new String[] {"New: Space Race", "#cc3300", "/apps/102", "<new/>"};
                break;
            case SLOT_BOTTOM:
                banner = new String[] {"Poker Night tonight", "#006633", "/apps/104", ""};
                break;
            default:
                return new ApiError(ApiError.NOT_FOUND, "no slot " + slot).toReply();
        }
        String site = "https://" + NotifyApi.PAGE_HOST;
        return Reply.text(200, "text/html; charset=utf-8", "<html><body><a href=\"" + site + banner[2]
                + "\"><img src=\"" + site + "/img/banner" + slot + ".png\"/></a>"
                + "<title color=\"" + banner[1] + "\">" + banner[0] + "</title>" + banner[3] + "</body></html>");
    }
}
