/*
 * Plain holder for the tokens, user id and timing values of one authorization.
 */
package ru.pelraro.my.remote.model;

public class AuthorizationInfo {
    public String accessToken;

    public String refreshToken;
    public int expireIn;
    public String uid;
    public long authTimestamp;
}
