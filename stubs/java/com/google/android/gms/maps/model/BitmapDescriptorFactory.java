// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps, not served
// by any registry here). Written for this project from its callers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
