// Stand-in for the star rating view of the maker's ad SDK
// (ru.pelraro.android.mytarget.nativeads.views; not here). Written for this project from its
// caller (FSPromoView): five small stars over the platform's rating bar, for showing only.
package ru.pelraro.android.mytarget.nativeads.views;

import android.content.Context;
import android.widget.RatingBar;

public class StarsRatingView extends RatingBar {

    public StarsRatingView(Context context) {
        super(context, null, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        setIsIndicator(true);
    }
}
