// Stand-in for the app's servers (test replacement server): the login page
// (auth.portal.example/cgi-bin/auth) and the OAuth token endpoint (<platform host>/oauth/token).
package ru.pelraro.stubserver;

/**
 * Login as MyWorldServerManager does it: the login page sets a cookie, the app copies it into the
 * WebView cookies of mobile.social.example and trades them at /oauth/token (grant_type=cookie) for
 * an access and a refresh token; later it refreshes with grant_type=refresh_token.
 */
class AuthRoutes {
    /** Name of the cookie the login page sets and the token endpoint looks for. */
    static final String LOGIN_COOKIE = "Mpop";

    private final Store mStore;

    AuthRoutes(Store store) {
        mStore = store;
    }

    /**
     * GET ?Login&Password&simple=1&mob_json=1. Right password: 200 with Set-Cookie (no domain, so
     * the app files it under mobile.social.example). Otherwise the failure form: 200, no cookie, and
     * "fail=1" in the body, which the app reports as invalid credentials. The second step of a
     * two-phase login (X-SWA-STATUS 808, Login&token) is not offered.
     */
    Reply loginPage(Call call) {
        User user = mStore.userByLogin(call.param("Login"));
        String password = call.param("Password");
        if (user == null || password == null || !password.equals(user.password)) {
            return Reply.text(200, "text/html; charset=utf-8",
                    "<html><body><form method=\"post\" action=\"https://auth.portal.example/cgi-bin/auth?fail=1\">"
                            + "Wrong login or password</form></body></html>");
        }
        String cookie = mStore.newLoginCookie(user.uid);
        // Path=/: the cookie also goes with the app's other calls to the portal's hosts, as the
        // comet poll needs; here every host is a path on this one server.
        return Reply.json(Json.obj("Status", "OK")).header("Set-Cookie", LOGIN_COOKIE + "=" + cookie + "; Path=/");
    }

    /**
     * POST grant_type=cookie&cookie=... or grant_type=refresh_token&refresh_token=... (plus
     * client_id, client_secret, not checked). Answers {access_token, refresh_token, expires_in,
     * x_mailru_vid} (the key parseAuthInfo reads), or 400 {error, error_description}.
     */
    Reply token(Call call) {
        String grant = call.param("grant_type");
        String uid = null;
        Session session = null;
        if ("cookie".equals(grant)) {
            uid = mStore.uidForLoginCookie(cookieValue(call.param("cookie")));
        } else if ("refresh_token".equals(grant)) {
            session = mStore.refresh(call.param("refresh_token"));
            uid = session == null ? null : session.uid;
        } else {
            return oauthError("unsupported_grant_type", "grant_type must be cookie or refresh_token");
        }
        User user = mStore.user(uid);
        if (user == null) {
            return oauthError("invalid_grant", "unknown or expired " + grant);
        }
        if (user.suspended) {
            return oauthError("invalid_grant", "SUSPEND");
        }
        if (session == null) {
            session = mStore.openSession(uid);
        }
        return Reply.json(Json.obj(
                "access_token", session.accessToken,
                "refresh_token", session.refreshToken,
                "expires_in", Session.EXPIRES_IN,
                "x_mailru_vid", session.uid));
    }

    /** The value of the login cookie inside a "a=1; Mpop=xyz; b=2" cookie string. */
    private static String cookieValue(String cookies) {
        if (cookies == null) {
            return null;
        }
        for (String piece : cookies.split(";")) {
            String[] pair = piece.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(LOGIN_COOKIE)) {
                return pair[1].trim();
            }
        }
        return null;
    }

    private static Reply oauthError(String error, String description) {
        return Reply.json(400, Json.obj("error", error, "error_description", description));
    }
}
