/*
 * Orders users by the initial of their first non-empty name so that Cyrillic initials from А to Я
 * come first, Latin A to Z next, and users whose initial falls in neither range come last.
 * getFirstLetterOfName builds the initial through getName's fallback chain and maps anything out
 * of range to one fixed marker character, which compare sorts to the end.
 */
package ru.pelraro.my.fragment.friends;

import android.text.TextUtils;

import java.util.Comparator;

import ru.pelraro.my.remote.model.User;

public class FriendsComparator implements Comparator<User> {

    @Override
    public int compare(User friend1, User friend2) {
        char c1 = getFirstLetterOfName(friend1);
        char c2 = getFirstLetterOfName(friend2);
        // Two marker initials compare equal, so users without a usable letter keep no defined
        // order among themselves.
        if (c1 == (char) 42 && c2 == (char) 42) {
            return 0;
        } else if (c2 == (char) 42) {
            return -1;
        } else if (c1 == (char) 42) {
            return 1;
        } else {
            if ((isRussianLetter(c1) && isRussianLetter(c2)) || (isEnglishLetter(c1) && isEnglishLetter(c2))) {
                // Within one alphabet the code point difference orders them, e.g. 'B' - 'A' = 1
                // puts A first.
                return c1 - c2;
            } else {
                // Mixed alphabets: whichever user has the Cyrillic initial sorts first.
                if (isRussianLetter(c1)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }

    public static char getFirstLetterOfName(User member) {
        String name = getName(member);

        // getName returns null when every field is empty; isEmpty treats that like an empty
        // string, so the marker is returned.
        if (!TextUtils.isEmpty(name)) {
            char letter = Character.toUpperCase(name.charAt(0));
            if (isValidRange(letter)) {
                return letter;
            }
        }
        return (char) 42;
    }

    protected static String getName(User member) {

        // Fallback order is first name, last name, full name, nick, then email.
        String name = member.firstName;
        if (TextUtils.isEmpty(name)) {
            name = member.lastName;
            if (TextUtils.isEmpty(name)) {
                name = member.fullName;
                if (TextUtils.isEmpty(name)) {
                    name = member.nick;
                    if (TextUtils.isEmpty(name)) {
                        name = member.email;
                    }
                }
            }
        }
        return name;
    }

    protected static boolean isEnglishLetter(char c) {
        return (c >= 'A') && (c <= 'Z');
    }

    protected static boolean isRussianLetter(char c) {
        return (c >= 'А') && (c <= 'Я');
    }

    protected static boolean isValidRange(char c) {
        return (((c >= 'А') && (c <= 'Я')) || ((c >= 'A') && (c <= 'Z')));
    }
}
