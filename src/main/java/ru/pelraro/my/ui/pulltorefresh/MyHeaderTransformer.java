/*
 * Plugs this package's drawables into the action-bar pull-to-refresh header: the sliding dash row
 * while refreshing and the level-driven PullDrawable while the user drags.
 */
package ru.pelraro.my.ui.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.AbcDefaultHeaderTransformer;

public class MyHeaderTransformer extends AbcDefaultHeaderTransformer {

    @Override
    protected Drawable createIndeterminateDrawable(Context context) {
        return new IndeterminateDrawable(context);
    }

    @Override
    protected Drawable createProgressDrawable(Context context) {
        return new PullDrawable(context);
    }

}
