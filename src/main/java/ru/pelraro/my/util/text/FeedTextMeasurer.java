/*
 * Prepares a feed event's user text for display. The text is cut to a character cap chosen by the
 * device's screen-size class, and a text size is picked that grows as the shown text gets shorter
 * relative to that cap. Results go into the event's measuredUserText and measuredTextSize fields.
 */
package ru.pelraro.my.util.text;

import android.content.res.Configuration;
import android.text.TextUtils;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.model.FeedEvent;

public final class FeedTextMeasurer {
    private FeedTextMeasurer() {
    }

    public static void measure(FeedEvent event) {
        // Null or empty text clears the measured text and takes the smallest size, 16.
        if (TextUtils.isEmpty(event.userText)) {
            event.measuredUserText = null;
            event.measuredTextSize = 16;
            return;
        }
        int screenLayoutSize = MyWorldApp.getInstance().getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits. Because the size constants rise from small to xlarge,
        // the >= checks pick the largest matching tier, and an undefined size falls through to
        // 200.
        screenLayoutSize &= Configuration.SCREENLAYOUT_SIZE_MASK;
        int length;
        if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            length = 500;
        } else {
            if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                length = 400;
            } else {
                if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    length = 300;
                } else {
                    length = 200;
                }
            }
        }

        // Cut text gains an ellipsis, so the shown length becomes cap + 3 and the ratio below
        // slightly exceeds 1.
        if (event.userText.length() > length) {
            event.measuredUserText = event.userText.substring(0, length) + "...";
        } else {
            event.measuredUserText = event.userText;
        }
        // For example, on a normal screen (cap 300) a 90-character text gives 0.3, which is above
        // .2 but not .4, so the size is 22.
        double percent = ((float) event.measuredUserText.length()) / length;
        if (percent > .8) {
            event.measuredTextSize = 16;
        } else if (percent > .6) {
            event.measuredTextSize = 17;
        } else if (percent > .4) {
            event.measuredTextSize = 19;
        } else if (percent > .2) {
            event.measuredTextSize = 22;
        } else {
            event.measuredTextSize = 26;
        }
    }
}
