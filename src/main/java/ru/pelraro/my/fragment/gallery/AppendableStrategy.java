/*
 * Marks a fixed-album strategy as able to load more photos; subclasses supply the request.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;

public abstract class AppendableStrategy extends FixedAlbumStrategy {

    protected AppendableStrategy(GalleryFragment fragment, Bundle params) {
        super(fragment, params);
    }

    @Override
    public boolean isAppendingSupported() {
        return true;
    }
}
