/*
 * Shows phone contacts in the shared user-list layout. The info line lists all phones on one line
 * and all emails on the next. Search also matches phone numbers, but only for queries that contain
 * digits.
 */
package ru.pelraro.my.adapter;

import java.util.List;

import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.ProtoUser;
import ru.pelraro.my.util.StringFilter;

public class ContactsAdapter extends UserAdapterAbs<ProtoUser> {
    public ContactsAdapter(List<ProtoUser> users) {
        super(true, users);
    }

    /**
     * Removes every non-digit, e.g. "+7 (912) 00" becomes "791200".
     */
    private static String numbersOnly(String str) {
        return str.replaceAll("\\D+", "");
    }

    @Override
    protected CharSequence getInfo(ProtoUser person, int position) {
        StringBuilder info = new StringBuilder();

        // A non-null but empty phone list still adds the line break, leaving the email line
        // second.
        if (person.phones != null) {
            for (Phone phone : person.phones) {
                info.append(phone.getHumanFormat());
                info.append(" ");
            }
            info.append("\n");
        }

        if (person.emails != null) {
            for (String email : person.emails) {
                info.append(email);
                info.append(" ");
            }
        }

        return info;
    }

    @Override
    protected boolean filterPerson(ProtoUser person, StringFilter filter) {
        if (super.filterPerson(person, filter)) {
            return true;
        }

        // A letters-only query such as "ann" has no digits and skips the phone check, so letters
        // never match a number; a query with digits is matched against each phone's server format.
        if (person.phones != null && !numbersOnly(filter.toString()).isEmpty()) {
            for (Phone phone : person.phones) {
                if (filter.filter(phone.getServerFormat())) {
                    return true;
                }
            }
        }

        return false;
    }
}
