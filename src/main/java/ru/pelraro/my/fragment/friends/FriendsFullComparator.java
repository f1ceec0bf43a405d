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

            boolean bothLeftStartsWithRussian = isRussianLetter(firstLetterLeft);
            boolean bothRightStartsWithRussian = isRussianLetter(firstLetterRight);
            boolean bothLeftStartsWithEnglish = isEnglishLetter(firstLetterLeft);
            boolean bothRightStartsWithEnglish = isEnglishLetter(firstLetterRight);

            if ((bothLeftStartsWithRussian && bothRightStartsWithRussian)  ||
                    (bothLeftStartsWithEnglish && bothRightStartsWithEnglish)) {
                return nameLeft.compareToIgnoreCase(nameRight);
            } else if (bothLeftStartsWithRussian) {
                return -1;
            } else if (bothRightStartsWithRussian) {
                return 1;
            }
        }
        return nameLeft.compareToIgnoreCase(nameRight);
    }
}
