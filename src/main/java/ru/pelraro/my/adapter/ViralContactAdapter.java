package ru.pelraro.my.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanberen.hlplib.Utils;
import com.seppius.i18n.plurals.PluralResources;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.ViralContact;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.StringFilter;

public class ViralContactAdapter extends PeopleAdapterAbs<ViralContact> {
    private final Context mContext;

    public ViralContactAdapter(Context context, List<ViralContact> list) {
        // Per the parent constructors, this means not sortable and with lazy loading support.
        super(false, true, list);
        mContext = context;
    }

    /**
     * This method should return char used to split ViewType in user roster - every letter has own.
     * Feel free to return '\0' to disable splitting - in this case there will be one view type
     *
     * @param item user object
     * @return a letter type used to separate roster; 0 if not set
     */
    @Override
    protected char getFirstLetterOfName(ViralContact item) {
        // Null or empty names yield 0. The first character is used as is, so letter case is kept.
        return !TextUtils.isEmpty(item.name) ? item.name.charAt(0) : 0;
    }

    @Override
    protected void sortPersons(List<ViralContact> list) {
        Collections.sort(list, new Comparator<ViralContact>() {
            @Override
            public int compare(ViralContact lhs, ViralContact rhs) {
                return Utils.compareStrings(lhs.name, rhs.name);
            }
        });
    }

    /**
     * a method, that sets person full name on roster
     *
     * @param p              the person object
     * @param personPosition the person position in list, required for lazy loading
     * @param fullName       view to put a value
     */
    @Override
    protected void setFullName(ViralContact p, int personPosition, TextView fullName) {
        fullName.setText(p.name);
    }

    @Override
    protected boolean isOnline(ViralContact item, int position) {
        // Contacts have no presence or visit data, so they are always shown offline with a zero
        // visit time.
        return false;
    }

    @Override
    protected long getLastVisitTime(ViralContact item, int position) {
        return 0L;
    }

    @Override
    protected CharSequence getInfo(ViralContact item, int position) {
        if (item.isSelected) { //display chosen
            // The cast depends on the flag. primaryContact must be a Phone when isPhonePrimary is
            // set and a String otherwise, or this throws ClassCastException.
            if (item.isPhonePrimary) {
                return ((Phone) item.primaryContact).getHumanFormat();
            } else {
                return (String) item.primaryContact;
            }
        } else { //display the number of phones and emails
            return getContactCountString(mContext, item);
        }
    }

    /**
     * this method must set person avatar on roster
     *
     * @param p              the person object
     * @param personPosition the person position in list, required for lazy loading
     * @param picture        view to put a value
     */
    @Override
    protected void setAvatar(ViralContact p, int personPosition, AvatarImageView picture) {
        // The default avatar is set first, so it remains when no thumbnail loads.
        picture.setDefaultAvatar(false, true, User.AVATAR_MIDDLE);
        ImageUtils.loadThumbnail(picture, p.avatar, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * this method must check if filter matches to person
     *
     * @param p      the person object
     * @param filter the filter string
     * @return true if filter matches, false otherwise
     */
    @Override
    protected boolean filterPerson(ViralContact p, StringFilter filter) {
        return filter.filter(p.name);
    }

    /**
     * Phones come first, joined to emails by the localized "and". For example, 2 phones and 1
     * email give the phones plural, then "and", then the emails plural in lower case. With no
     * phones and no emails the result is empty. Both lists must be non-null.
     */
    private static CharSequence getContactCountString(Context context, ViralContact contact) {
        StringBuilder sb = new StringBuilder();
        PluralResources pluralRes = PluralsHelper.getInstance().getPluralResources();
        int phones = contact.phones.size();
        int emails = contact.emails.size();
        if (phones > 0) {
            sb.append(pluralRes.getQuantityString(R.plurals.phones, phones, phones));
            if (emails > 0) {
                sb.append(" ").append(context.getString(R.string.and)).append(" ");
                // The email part is lowercased only when it follows the phones part.
                sb.append(pluralRes.getQuantityString(R.plurals.emails, emails, emails).toLowerCase());
            }
        } else if (emails > 0) {
            sb.append(pluralRes.getQuantityString(R.plurals.emails, emails, emails));
        }
        return sb;
    }

    @Override
    protected FriendshipStatus getFriendshipStatus(ViralContact item, int position) {
        return FriendshipStatus.NONE;
    }
}
