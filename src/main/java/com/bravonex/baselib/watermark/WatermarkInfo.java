package com.bravonex.baselib.watermark;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A watermark of the list: its id (2000/2001 name, 4000s social, 5000s logo, others resource),
 * the icon shown in the list, the drawable it draws, its size as a part of the canvas's shorter
 * side, and the pixel box a logo is fitted to. a(), b(), c() and d() read the first four.
 */
public class WatermarkInfo implements Parcelable {
    private final int id;
    private final int iconResId;
    private int resourceId;
    private final float scale;
    private int width;
    private int height;

    public WatermarkInfo(int id, int iconResId, int resourceId, float scale) {
        this.id = id;
        this.iconResId = iconResId;
        this.resourceId = resourceId;
        this.scale = scale;
    }

    protected WatermarkInfo(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readFloat());
        width = in.readInt();
        height = in.readInt();
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public float getScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(iconResId);
        dest.writeInt(resourceId);
        dest.writeFloat(scale);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WatermarkInfo> CREATOR = new Creator<WatermarkInfo>() {
        @Override
        public WatermarkInfo createFromParcel(Parcel in) {
            return new WatermarkInfo(in);
        }

        @Override
        public WatermarkInfo[] newArray(int size) {
            return new WatermarkInfo[size];
        }
    };
}
