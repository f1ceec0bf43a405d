/*
 * Builds user-facing profile text and images: it styles names inside a SpannableStringBuilder,
 * joins age, place, job and education into " | "-separated info lines, derives an age from a
 * birthday, picks a placeholder avatar by gender and size, adds a cache key to avatar URLs, and
 * turns mentioned names into links that open ProfileActivity. All methods are static and keep no
 * state of their own. The extended info line reuses the short one as its prefix, and stored keys
 * and the current uid come from PrefUtils.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;

public class UserInfoHelper {
    @SuppressWarnings({"ConstantConditions"})
    public static void appendUserName(Context currentContext, SpannableStringBuilder sb, User user) {
        // Recording the end position before appending makes the H2 span cover only the name just
        // added and leave earlier text unstyled; a null or empty fullName appends nothing.
        int firstCharPos = sb.length();
        final String fullName = user.fullName;
        if (!TextUtils.isEmpty(fullName)) {
            sb.append(fullName);
            sb.setSpan(new TextAppearanceSpan(currentContext, R.style.TextAppearance_H2),
                    firstCharPos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Applies H2 styling to an existing range using the application context; a negative start or a
     * non-positive length leaves the text unchanged, but the end must still lie within sb.
     */
    public static void markUserName(SpannableStringBuilder sb, int posStart, int length) {
        if (posStart >= 0 && length > 0) {
            sb.setSpan(new TextAppearanceSpan(MyWorldApp.getInstance(), R.style.TextAppearance_H2),
                    posStart, posStart + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A separator is added only when something precedes it, so a person with no age or place but a
     * job yields just the company with no leading " | ".
     */
    public static String getExtendedInfo(Person user) {
        StringBuilder builder = getShortInfoBuilder(user);
        if (user.lastJob != null) {
            if (builder.length() > 0) builder.append(" | ");
            builder.append(user.lastJob.company);
        }
        if (user.lastEducation != null) {
            if (builder.length() > 0) builder.append(" | ");
            builder.append(user.lastEducation.name);
        }
        return builder.toString();
    }

    public static String getShortInfo(Person user) {
        StringBuilder builder = getShortInfoBuilder(user);
        return builder.toString();
    }

    private static StringBuilder getShortInfoBuilder(Person user) {
        StringBuilder builder = new StringBuilder();
        // Ages outside 1..149 are treated as unknown and omitted; the text comes from the years
        // plural resource so its word form matches the number.
        if (user.age > 0 && user.age < 150) {
            builder.append(PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.years, user.age, user.age));
        }
        // City wins over region, and region over country; an empty string counts as present and
        // ends the search.
        String place = null;
        if (user.city != null)
            place = user.city;
        else if (user.region != null)
            place = user.region;
        else if (user.country != null)
            place = user.country;
        if (place != null) {
            if (builder.length() > 0) builder.append(" | ");
            builder.append(place);
        }
        return builder;
    }

    /**
     * Compares only year, month and day of month, so the time of day is ignored; a birth date
     * after today yields a negative result.
     */
    public static int calculateAge(Calendar dob) {
        // Cache the current date
        Calendar today = Calendar.getInstance();
        // Get age based on year
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Check the date to see if the required anniversary has occurred yet (is dob before today).
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            // Subtract 1 if the age hasn't come yet.
            age--;
        }
        return age;
    }

    /**
     * Returns 0 for null, empty or unparsable input as well as for a real age of zero; the string
     * must match DateUtil.BIRTHDAY_FORMAT.
     */
    public static int calculateAge(String dob) {
        if (dob == null || dob.equals("")) {
            return 0;
        }
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(DateUtil.BIRTHDAY_FORMAT.parse(dob));
            return calculateAge(c);
        } catch (ParseException e) {
            DebugLog.printStackTrace(e);
        }
        return 0;
    }

    /**
     * Returns the text of the first match anywhere in text, or null when either argument is empty
     * or nothing matches; the pattern is compiled on each call and an invalid regex throws
     * PatternSyntaxException.
     */
    public static String regExSearch(String regex, String text) {
        if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(text)) {
            return null;
        }

        Pattern ptn = Pattern.compile(regex);
        Matcher matcher = ptn.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }

    /**
     * Unknown size constants fall back to the middle placeholder of the chosen gender, and
     * AVATAR_FULL uses no_image for both genders.
     */
    public static void displayDefaultAvatar(ImageView view, final boolean male, int size) {
        int avatarResId = R.drawable.no_image;
        if (male) {
            switch (size) {
                case User.AVATAR_SMALL:
                    avatarResId = R.drawable.no_photo_small;
                    break;
                case User.AVATAR_MIDDLE:
                    avatarResId = R.drawable.no_photo_middle;
                    break;
                case User.AVATAR_BIG:
                    avatarResId = R.drawable.no_photo_big;
                    break;
                case User.AVATAR_FULL:
                    avatarResId = R.drawable.no_image;
                    break;
                case User.AVATAR_FEED:
                    avatarResId = R.drawable.no_photo_feed;
                    break;
                default:
                    avatarResId = R.drawable.no_photo_middle;
                    break;
            }
        } else {
            switch (size) {
                case User.AVATAR_SMALL:
                    avatarResId = R.drawable.no_photo_female_small;
                    break;
                case User.AVATAR_MIDDLE:
                    avatarResId = R.drawable.no_photo_female_middle;
                    break;
                case User.AVATAR_BIG:
                    avatarResId = R.drawable.no_photo_female_big;
                    break;
                case User.AVATAR_FULL:
                    avatarResId = R.drawable.no_image;
                    break;
                case User.AVATAR_FEED:
                    avatarResId = R.drawable.no_photo_female_feed;
                    break;
                default:
                    avatarResId = R.drawable.no_photo_female_middle;
            }
        }

        view.setImageResource(avatarResId);
    }

    /**
     * Adds a randomKey query parameter, using the current user's own key when user.uid matches the
     * stored uid and otherwise the shared avatar key, so a new key changes the URL. url must not
     * already carry a query, and user.uid must be non-null.
     */
    public static String buildAvatarUrl(String url, User user) {
        String curUserUid = PrefUtils.getUid();
        StringBuilder sb = new StringBuilder(url);

        boolean isCurrentUser = user.uid.equals(curUserUid);

        sb.append("?randomKey=");
        if (isCurrentUser) {
            sb.append(PrefUtils.getUserAvatarRandomKey());
        } else {
            sb.append(PrefUtils.getAvatarRandomKey());
        }

        return sb.toString();
    }

    public static void findUserMentions(TextView textView, List<Person> persons) {
        if (null == textView || null == textView.getContext() || persons == null)
            return;
        final Context context = textView.getContext();

        for (final Person person : persons) {
            // Only "firstName lastName" with one space is matched, and only at its first
            // occurrence in the text; a null part becomes the text "null".
            String name = person.firstName + " " + person.lastName;
            int start = textView.getText().toString().indexOf(name);
            if (start == -1)
                continue;
            int end = start + name.length();
            // Copying the current text keeps its existing spans, so links added for earlier
            // persons survive when the text is set again.
            Spannable spannable = new SpannableStringBuilder(textView.getText());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    context.startActivity(
                            new Intent(context, ProfileActivity.class)
                                    .putExtra("user_id", person.uid));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Because super is not called, the link gets the blue_main color without the
                    // default underline.
                    ds.setColor(context.getResources().getColor(R.color.blue_main));
                }
            };
            spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
            // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }
}
