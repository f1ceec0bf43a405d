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
    /** Push token from mobile.register. */
    public String pushToken;
    public final Set<String> friends = new LinkedHashSet<>();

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
