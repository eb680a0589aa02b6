package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for Yandex MapKit's ResourceImageProvider, written from the app's callers: the image of
 * a drawable resource named in the app's package.
 */
public final class ResourceImageProvider extends ImageProvider {

    private final String name;

    private ResourceImageProvider(String name) {
        this.name = name;
    }

    public static ResourceImageProvider create(String name) {
        return new ResourceImageProvider(name);
    }

    @Override
    public Drawable getImage(Context shownIn) {
        int id = shownIn.getResources().getIdentifier(name, "drawable", shownIn.getPackageName());
        return id != 0 ? shownIn.getResources().getDrawable(id) : null;
    }
}
