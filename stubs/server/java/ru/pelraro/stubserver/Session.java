// Stand-in for the app's servers (test replacement server): an OAuth session.
package ru.pelraro.stubserver;

/** Tokens handed out by /oauth/token: one access token and the refresh token it came with. */
public class Session {
    public static final int EXPIRES_IN = 24 * 60 * 60;

    public final String uid;
    public final String refreshToken;
    public String accessToken;
    /** Milliseconds since the epoch. */
    public long accessExpiresAt;

    public Session(String uid, String refreshToken) {
        this.uid = uid;
        this.refreshToken = refreshToken;
    }

    public boolean isAccessValid() {
        return System.currentTimeMillis() < accessExpiresAt;
    }
}
