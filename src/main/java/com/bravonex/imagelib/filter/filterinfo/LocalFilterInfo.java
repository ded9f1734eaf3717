/*
 * Describes a filter bundled with the app. Its icon and bitmap both come from the drawable
 * resource resId, and its name is either a literal string or a string resource. Values set through
 * a constructor or the public fields are returned unchanged, except for the name fallback in
 * getName.
 */
package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.TextUtils;

import com.bravonex.baselib.config.Logger;

public class LocalFilterInfo implements IFilterInfo {
    public int type;
    public int category;
    public int resId;
    public int nameResId;
    public String name;

    public LocalFilterInfo() {
    }

    public LocalFilterInfo(int type, int resId, String name, int category) {
        this.category = category;
        this.type = type;
        this.resId = resId;
        this.name = name;
    }

    /**
     * This constructor leaves name null, so getName falls back to nameResId.
     */
    public LocalFilterInfo(int type, int resId, int nameId, int category) {
        this.category = category;
        this.type = type;
        this.resId = resId;
        this.nameResId = nameId;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String getName(Context context) {
        // A non-empty literal name wins over nameResId; an empty string counts as absent.
        if (!TextUtils.isEmpty(this.name)) {
            return this.name;
        }

        // A missing string resource or a null context yields null instead of throwing.
        try {
            return context.getString(this.nameResId);
        } catch (Resources.NotFoundException e) {
            Logger.debug(" Resources.NotFoundException ");
            return null;
        } catch (NullPointerException e) {
            Logger.debug(" context NullPointerException ");
            return null;
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        Resources res = context.getResources();
        return res.getDrawable(this.resId);
    }

    @Override
    public Bitmap getBitmap(Context context) {
        // Decodes a new Bitmap from resId on every call; nothing is cached.
        return BitmapFactory.decodeResource(context.getResources(), this.resId);
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only type, resId, name and category are written, in the order createFromParcel reads
        // them; nameResId is not part of the parcel.
        dest.writeInt(type);
        dest.writeInt(resId);
        dest.writeString(this.name);
        dest.writeInt(category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IFilterInfo> CREATOR = new Creator<IFilterInfo>() {

        public IFilterInfo createFromParcel(Parcel source) {
            LocalFilterInfo filterInfo = new LocalFilterInfo();
            filterInfo.type = source.readInt();
            filterInfo.resId = source.readInt();
            filterInfo.name = source.readString();
            filterInfo.category = source.readInt();
            return filterInfo;
        }

        public IFilterInfo[] newArray(int size) {
            return new LocalFilterInfo[size];
        }

    };
}
