// Stand-in for the Avocarrot ad SDK's Image, a picture of a loaded native ad. The stand-in never
// loads one.
package com.avocarrot.sdk.nativeassets.model;

import android.graphics.drawable.Drawable;

public interface Image {

    int getWidth();

    int getHeight();

    Drawable getDrawable();
}
