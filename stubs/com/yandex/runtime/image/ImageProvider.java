package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for Yandex MapKit's ImageProvider, written from the app's callers: an image for a map
 * object.
 */
public abstract class ImageProvider {

    public static ImageProvider fromResource(final Context context, final int resourceId) {
        return new ImageProvider() {
            @Override
            public Drawable getImage(Context shownIn) {
                return context.getResources().getDrawable(resourceId);
            }
        };
    }

    /**
     * The image, for a view in the given context.
     */
    public abstract Drawable getImage(Context shownIn);
}
