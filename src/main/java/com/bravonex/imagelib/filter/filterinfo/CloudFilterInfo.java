/*
 * Describes a filter whose files sit in a group directory chosen by folder and group, and answers
 * the IFilterInfo queries from public fields that callers fill in directly. The icon path,
 * openFile and resolvePath all take the group directory string and append a file name to it as-is.
 * Category ids come from a fixed lookup keyed by code.
 */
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
 * survive a parcel round trip; the value range and entries come back at their defaults.
 */
public class CloudFilterInfo implements IFilterInfo {
    /**
     * Cloud code looked up by getCategory.
     */
    public int code;
    public int type;
    /**
     * Together with folder, selects the group directory through FilterFileUtils.getGroupDir.
     */
    public int group;
    public String name;
    public String folder;
    /**
     * Name of the icon image inside the group directory, read by getIcon.
     */
    public String fileName;
    public double minValue;
    public double maxValue;
    public double defaultValue;
    /**
     * Options such as screen and mix, read by CloudFilterFactory; the constructor does not create
     * it, so it stays null until set.
     */
    public Bundle extras;
    public String tag;
    public List<HashMap<String, String>> entries;

    /**
     * Only entries is created; every other field starts at its Java default.
     */
    public CloudFilterInfo() {
        entries = new ArrayList<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly: code, type, group, name, folder,
        // fileName, extras, tag.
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
        // Directory and file name are joined with no separator added here; a missing or unreadable
        // file is printed and yields a null icon.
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
        // Cloud filters offer no bitmap, so callers get null.
        return null;
    }

    /**
     * Opens a file in the group directory, or returns null if it does not exist; the caller owns
     * the returned stream and must close it.
     */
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
     * Builds the same path as openFile without opening it, for code that loads the file itself,
     * such as the screen image in CloudFilterFactory.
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
        // 1003 is the starting value, and it is also what code 10028 returns, because that case
        // returns without reassigning.
        int category = 1003;
        switch (code) {
            // Codes 10001 to 10008 map to 800 to 808 with 804 skipped, 10010 to 10017 to 700 to
            // 707, 10018 to 10024 to 600 to 606, 10025 to 10034 to 1000 to 1009, and 10035 to
            // 10044 to 1100 to 1109.
            case 10001:
                category = 800;
                return category;
            case 10002:
                category = 801;
                return category;
            case 10003:
                category = 802;
                return category;
            case 10004:
                category = 803;
                return category;
            case 10005:
                category = 805;
                return category;
            case 10006:
                category = 806;
                return category;
            case 10007:
                category = 807;
                return category;
            case 10008:
                category = 808;
                return category;
            case 10010:
                category = 700;
                return category;
            case 10011:
                category = 701;
                return category;
            case 10012:
                category = 702;
                return category;
            case 10013:
                category = 703;
                return category;
            case 10014:
                category = 704;
                return category;
            case 10015:
                category = 705;
                return category;
            case 10016:
                category = 706;
                return category;
            case 10017:
                category = 707;
                return category;
            case 10018:
                category = 600;
                return category;
            case 10019:
                category = 601;
                return category;
            case 10020:
                category = 602;
                return category;
            case 10021:
                category = 603;
                return category;
            case 10022:
                category = 604;
                return category;
            case 10023:
                category = 605;
                return category;
            case 10024:
                category = 606;
                return category;
            case 10025:
                category = 1000;
                return category;
            case 10026:
                category = 1001;
                return category;
            case 10027:
                category = 1002;
                return category;
            case 10028:
                return category;
            case 10029:
                category = 1004;
                return category;
            case 10030:
                category = 1005;
                return category;
            case 10031:
                category = 1006;
                return category;
            case 10032:
                category = 1007;
                return category;
            case 10033:
                category = 1008;
                return category;
            case 10034:
                category = 1009;
                return category;
            case 10035:
                category = 1100;
                return category;
            case 10036:
                category = 1101;
                return category;
            case 10037:
                category = 1102;
                return category;
            case 10038:
                category = 1103;
                return category;
            case 10039:
                category = 1104;
                return category;
            case 10040:
                category = 1105;
                return category;
            case 10041:
                category = 1106;
                return category;
            case 10042:
                category = 1107;
                return category;
            case 10043:
                category = 1108;
                return category;
            case 10044:
                category = 1109;
                return category;
            // Any code without a case is returned as its own category; for example, 10009 comes
            // back as 10009.
            default:
                category = code;
                return category;
        }

    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    /**
     * Rebuilds through the no-arg constructor, so entries comes back as an empty list; the reads
     * follow the exact order of writeToParcel.
     */
    public static final Creator<IFilterInfo> CREATOR = new Creator<IFilterInfo>() {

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

        // Creates a CloudFilterInfo array and returns it through the IFilterInfo array type.
        public IFilterInfo[] newArray(int size) {
            return new CloudFilterInfo[size];
        }

    };
}
