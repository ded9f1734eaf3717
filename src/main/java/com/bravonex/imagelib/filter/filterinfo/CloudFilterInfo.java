package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;

import com.bravonex.imagelib.resources.filter.FilterFileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Filter described by a downloaded folder of files. Only the fields written in writeToParcel
 * survive a parcel round trip; the offsets and entries come back at their defaults.
 */
public class CloudFilterInfo implements IFilterInfo {
    public int code;
    public int type;
    public int group;
    public String name;
    public String folder;
    public String fileName;
    public double offsetX;
    public double offsetY;
    public double offsetZ;
    public Bundle extras;
    public String tag;
    public List<HashMap<String, String>> entries;

    public CloudFilterInfo() {
        entries = new ArrayList<>();
    }

    /**
     * Field order must match createFromParcel exactly, since the parcel has no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeInt(this.type);
        dest.writeInt(group);
        dest.writeString(this.name);
        dest.writeString(this.folder);
        dest.writeString(fileName);
        dest.writeBundle(this.extras);
        dest.writeString(this.tag);
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String getName(Context context) {
        return this.name;
    }

    @Override
    public Drawable getIcon(Context context) {
        // Icon path is the group directory plus fileName with no separator added, so the directory
        // must end with one.
        String thumbPath = FilterFileUtils.getGroupDir(folder, group) + fileName;
        try (FileInputStream fis = new FileInputStream(thumbPath)) {
            // The stream is closed once the drawable has been read.
            return Drawable.createFromStream(fis, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Bitmap getBitmap(Context context) {
        return null;
    }

    public InputStream openFile(Context context, String fileName) {
        String path = FilterFileUtils.getGroupDir(folder, group) + fileName;
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Plain concatenation; a null fileName yields a path ending in "null".
     */
    public String resolvePath(String fileName) {
        return FilterFileUtils.getGroupDir(folder, group) + fileName;
    }

    @Override
    public int getCategory() {
        return mapCode(code);
    }

    // Maps a cloud filter code to its category id; unknown codes pass through unchanged
    private int mapCode(int code) {
        int i = 1003;
        switch (code) {
            case 10001:
                i = 800;
                return i;
            case 10002:
                i = 801;
                return i;
            case 10003:
                i = 802;
                return i;
            case 10004:
                i = 803;
                return i;
            case 10005:
                i = 805;
                return i;
            case 10006:
                i = 806;
                return i;
            case 10007:
                i = 807;
                return i;
            case 10008:
                i = 808;
                return i;
            case 10010:
                i = 700;
                return i;
            case 10011:
                i = 701;
                return i;
            case 10012:
                i = 702;
                return i;
            case 10013:
                i = 703;
                return i;
            case 10014:
                i = 704;
                return i;
            case 10015:
                i = 705;
                return i;
            case 10016:
                i = 706;
                return i;
            case 10017:
                i = 707;
                return i;
            case 10018:
                i = 600;
                return i;
            case 10019:
                i = 601;
                return i;
            case 10020:
                i = 602;
                return i;
            case 10021:
                i = 603;
                return i;
            case 10022:
                i = 604;
                return i;
            case 10023:
                i = 605;
                return i;
            case 10024:
                i = 606;
                return i;
            case 10025:
                i = 1000;
                return i;
            case 10026:
                i = 1001;
                return i;
            case 10027:
                i = 1002;
                return i;
            case 10028:
                return i;
            case 10029:
                i = 1004;
                return i;
            case 10030:
                i = 1005;
                return i;
            case 10031:
                i = 1006;
                return i;
            case 10032:
                i = 1007;
                return i;
            case 10033:
                i = 1008;
                return i;
            case 10034:
                i = 1009;
                return i;
            case 10035:
                i = 1100;
                return i;
            case 10036:
                i = 1101;
                return i;
            case 10037:
                i = 1102;
                return i;
            case 10038:
                i = 1103;
                return i;
            case 10039:
                i = 1104;
                return i;
            case 10040:
                i = 1105;
                return i;
            case 10041:
                i = 1106;
                return i;
            case 10042:
                i = 1107;
                return i;
            case 10043:
                i = 1108;
                return i;
            case 10044:
                i = 1109;
                return i;
            default:
                i = code;
                return i;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IFilterInfo> CREATOR = new Creator<IFilterInfo>() {

        // Reads in the same order that writeToParcel writes.
        public IFilterInfo createFromParcel(Parcel source) {
            CloudFilterInfo info = new CloudFilterInfo();

            info.code = source.readInt();
            info.type = source.readInt();
            info.group = source.readInt();
            info.name = source.readString();
            info.folder = source.readString();
            info.fileName = source.readString();
            info.extras = source.readBundle();
            info.tag = source.readString();

            return info;
        }

        public IFilterInfo[] newArray(int size) {
            return new CloudFilterInfo[size];
        }

    };
}
