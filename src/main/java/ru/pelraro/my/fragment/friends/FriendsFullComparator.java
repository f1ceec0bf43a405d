/*
 * Orders users by the name from getName, placing users whose name is null first. Two names with a
 * Russian or an English first letter from the same group are compared case-insensitively; a
 * Russian-first name precedes any other.
 */
package ru.pelraro.my.fragment.friends;

import ru.pelraro.my.remote.model.User;

/**
 * Sorts people by name. Names starting with Russian letters come before others,
 * so English letters are sorted after the Russian.
 */
public class FriendsFullComparator extends FriendsComparator {
    @Override
    public int compare(User lhs, User rhs) {
        String nameLeft = getName(lhs);
        String nameRight = getName(rhs);

        if (nameLeft == null && nameRight == null) {
            return 0;
        } else if (nameRight == null) {
            return 1;
        } else if (nameLeft == null) {
            return -1;
        } else {
            char firstLetterLeft = getFirstLetterOfName(lhs);
            char firstLetterRight = getFirstLetterOfName(rhs);

            boolean leftStartsWithRussian = isRussianLetter(firstLetterLeft);
            boolean rightStartsWithRussian = isRussianLetter(firstLetterRight);
            boolean leftStartsWithEnglish = isEnglishLetter(firstLetterLeft);
            boolean rightStartsWithEnglish = isEnglishLetter(firstLetterRight);

            // Mixed pairs with no Russian side, such as an English-first name against one starting
            // with a digit, skip both branches and fall to the case-insensitive comparison below.
            if ((leftStartsWithRussian && rightStartsWithRussian)  ||
                    (leftStartsWithEnglish && rightStartsWithEnglish)) {
                return nameLeft.compareToIgnoreCase(nameRight);
            } else if (leftStartsWithRussian) {
                return -1;
            } else if (rightStartsWithRussian) {
                return 1;
            }
        }
        return nameLeft.compareToIgnoreCase(nameRight);
    }
}
