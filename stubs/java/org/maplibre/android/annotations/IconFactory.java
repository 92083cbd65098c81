/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
    private static final IconFactory INSTANCE = new IconFactory();
    private IconFactory() {}
    public static IconFactory getInstance(Context context) { return INSTANCE; }
    public Icon fromBitmap(Bitmap bitmap) { return new Icon(bitmap); }
}
