/*
 * Parcelable description of a filter that reports its type, display name, category, icon and
 * bitmap, for local and cloud filters alike.
 */
package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

public interface IFilterInfo extends Parcelable {
    public int getType();
    public String getName(Context context);
    public int getCategory();
    public Drawable getIcon(Context context);
    public Bitmap getBitmap(Context context);
}
