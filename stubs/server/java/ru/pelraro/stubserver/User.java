// Stand-in for the app's servers (test replacement server): an account.
package ru.pelraro.stubserver;

import java.util.LinkedHashSet;
import java.util.Set;

/** A user: login data, profile fields the app's parser reads, and friends (by uid). */
public class User {
    public final String uid;
    public final String login;
    public String password;
    public String firstName;
    public String lastName;
    /** 0 male, 1 female, as the parser reads "sex". */
    public int sex;
    public boolean verified = true;
    /** Answered as error_description SUSPEND by the token endpoint. */
    public boolean suspended;
    public boolean createdMy;
    /** Seconds; set by users.setOnline. */
    public long lastOnline;
    /** Push token and push flags (a bit per kind of push) from mobile.register. */
    public String pushToken;
    public String pushFlags;
    /** Counters the menu shows (counters_xml): new guests and new notices. */
    public int newGuests;
    public int newNotices;
    /** Mail account disabled: methods that act for the user answer error 108. */
    public boolean mrimDisabled;
    public final Set<String> friends = new LinkedHashSet<>();
    /** Birthday "dd.MM.yyyy" (null: not given) and home place (a Geo id, 0: not given). */
    public String birthday;
    public int placeId;
    /** A community (CommunitiesApi): its "friends" are its subscribers. */
    public boolean community;
    public int categoryId;
    /** Games played (GamesApi catalog ids), the last played first. */
    public final java.util.List<Integer> apps = new java.util.ArrayList<>();

    public User(String uid, String login, String password, String firstName, String lastName) {
        this.uid = uid;
        this.login = login;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public boolean isOnline() {
        return System.currentTimeMillis() / 1000 - lastOnline < 15 * 60;
    }
}
