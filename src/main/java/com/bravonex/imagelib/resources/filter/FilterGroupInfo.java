/*
 * Describes one filter group that comes from one of three sources: built into the app, parsed from
 * a JSON object, or a store entry placeholder. The source is recorded in dataType, set by
 * whichever constructor or parser built the group. Name, icon and name-background lookups branch
 * on that source. Download, delete and insert calls are handed to the FilterResourceManager
 * singleton, and FilterFileUtils derives paths from packageName and versionCode. The group also
 * holds its filter array and the selected filter, and it round-trips through a Parcel, so
 * writeToParcel and CREATOR must write and read fields in the same order.
 */
package com.bravonex.imagelib.resources.filter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bravonex.app.resources.CompositeResource;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.stat.event.LockStateMapper;
import com.bravonex.baselib.util.PriceFormatter;
import com.bravonex.imagelib.filter.FilterDetailDialog;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FilterGroupInfo extends BaseResourcesInfo implements CompositeResource {
    /**
     * Highest algorithm level that isSupport accepts; a group whose filter_math is larger reports
     * itself as unsupported.
     */
    public static final int FILTER_BASE_MATH = 1;
    public int nateiveNameId;
    public int nativeBackgroundId;
    public int filter_math;
    public int backgroundColor;
    public int barBgcolor;
    public String name;
    public String bannerUrl;
    /**
     * One URL per preview image, built in parseJsonForFilterGroupInfo; it stays null when the JSON
     * has no usable preview block.
     */
    public String[] previewUrl;
    /**
     * Marked transient, yet writeToParcel and CREATOR still carry this array and selFilterInfo
     * explicitly.
     */
    protected transient IFilterInfo[] mFilterInfoArray;
    private transient IFilterInfo selFilterInfo;
    /**
     * Source code of the group. The no-arg constructor leaves it at 0 until parsing or unparceling
     * sets it, and while it is 0 the name, color and icon lookups fall through to their defaults.
     */
    private int dataType;
    private static final int DATA_TYPE_LOCAL = 1;
    private static final int DATA_TYPE_CLOUD = 2;
    private static final int DATA_TYPE_STOREENTRY = 3;
    public static final int ID_STORE = -1;

    @Override
    public int getMaterialType() {
        return 3;
    }

    @Override
    public String getResourceDisplayName() {
        // Uses the application context, so the result follows the same source rules as
        // getNameText.
        return getNameText(TheApplication.getAppContext());
    }

    @Override
    public boolean isDownloadedToLocal() {
        FilterResourceManager manager = FilterResourceManager.getInstance();
        return manager.isDownloaded(this);
    }

    @Override
    public boolean isNewResource() {
        return type == RESOURCE_TYPE_NEW;
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return true;
    }

    @Override
    public boolean deleteResourceInfo() {
        FilterResourceManager manager = FilterResourceManager.getInstance();
        return manager.delete(this);
    }

    @Override
    public boolean addLocalResourceInfo() {
        FilterResourceManager manager = FilterResourceManager.getInstance();
        return manager.insert(this);
    }

    @Override
    public String getResourceDownloadPath() {
        return FilterFileUtils.getGroupDir(packageName, versionCode);
    }

    @Override
    public String getResourceBannerUrl() {
        return bannerUrl;
    }

    /**
     * The mode argument is ignored; the state depends only on whether FilterFileUtils finds the
     * archive.
     */
    @Override
    public int confirmArchiveValid(boolean mode) {
        return FilterFileUtils.isArchiveDownloaded(this) ? RESOURCE_STATE_OK : RESOURCE_STATE_NEED_DOWNLOAD;
    }

    @Override
    public String getDecompressedPath() {
        return FilterFileUtils.getGroupDir(packageName, versionCode);
    }

    /**
     * Builds a sibling of the decompressed directory: its parent folder joined with the name that
     * StoragePaths.getSaveName derives from the same path.
     */
    @Override
    public String getSavePath() {
        File f = new File(getDecompressedPath());
        return f.getParent() + File.separator + StoragePaths.getSaveName(getDecompressedPath());
    }

    public String getFragmentTag() {
        return "filterGroupDetailDialog";
    }

    /**
     * Appends this class's fields after the base-class data. CREATOR reads them back in exactly
     * this order, so any added field must go into both at the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(nateiveNameId);
        out.writeInt(nativeIconId);
        out.writeInt(nativeBackgroundId);
        out.writeString(name);
        out.writeString(logoUrl);
        out.writeInt(backgroundColor);
        out.writeInt(filter_math);
        out.writeString(bannerUrl);
        out.writeParcelable(selFilterInfo, flags);
        out.writeParcelableArray(mFilterInfoArray, flags);
        out.writeStringArray(previewUrl);
        out.writeInt(dataType);
        out.writeInt(barBgcolor);
    }


    public FilterGroupInfo() {
        super(RESOURCE_KIND_FILTER);
    }

    /**
     * Builds a built-in group. The package id serves as both id and packageName, and archieveState
     * 3 makes isInstall true without any download.
     */
    public FilterGroupInfo(int nameId, int iconId, int bkColor, IFilterInfo[] infos, int packageId) {
        super(RESOURCE_KIND_FILTER);
        this.id = String.valueOf(packageId);
        this.nateiveNameId = nameId;
        this.nativeIconId = iconId;
        this.nativeBackgroundId = bkColor;
        this.mFilterInfoArray = infos;
        this.packageName = this.id;
        archieveState = 3;
        dataType = DATA_TYPE_LOCAL;
    }

    /**
     * Store entry placeholder: only id and the name resource are set, so it has no filters, icon
     * or package name.
     */
    public FilterGroupInfo(int nameId, int packageId) {
        super(RESOURCE_KIND_FILTER);
        this.id = String.valueOf(packageId);
        this.nateiveNameId = nameId;
        dataType = DATA_TYPE_STOREENTRY;
    }

    /**
     * Maps a JSON object onto info, or onto a new group when info is null, through
     * FilterGroupBean. Returns null when the object is null, when Gson rejects it, or when the
     * preview prefix cannot be decoded. In that last case a passed-in info keeps the fields
     * already copied into it.
     */
    public static FilterGroupInfo parseJsonForFilterGroupInfo(JSONObject jsnobject, FilterGroupInfo info, boolean forceUpdate) {
        if (jsnobject == null) {
            return null;
        }
        FilterGroupBean jsonBean = null;
        try {
            jsonBean = new Gson().fromJson(jsnobject.toString(), FilterGroupBean.class);
            if (info == null) {
                info = new FilterGroupInfo();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (jsonBean == null || info == null) {
            return null;
        }

        info.id = String.valueOf(jsonBean.getId());
        info.name = jsonBean.getName();
        info.logoUrl = TextUtils.isEmpty(jsonBean.getIcon()) ? null : jsonBean.getIcon();
        info.bannerUrl = TextUtils.isEmpty(jsonBean.getBanner()) ? null : jsonBean.getBanner();
        info.packageName = jsonBean.getPkgName();
        info.archivesUrl = TextUtils.isEmpty(jsonBean.getPath()) ? null : jsonBean.getPath();
        info.versionCode = jsonBean.getVersion();
        info.archivesSize = jsonBean.getPkg_size();
        info.price = String.valueOf(jsonBean.getPrice());
        info.localPrice = PriceFormatter.format(info.price);
        // Zero points become an empty string; any other value is cast to int before formatting.
        info.points = jsonBean.getPoints() == 0 ? "" : String.valueOf((int)jsonBean.getPoints());
        info.product_id = jsonBean.getProduct_id();
        info.setValueType(jsonBean.getType());
        if (jsonBean.getIs_new() > 0) {
            info.type = RESOURCE_TYPE_NEW;
        } else {
            info.type = RESOURCE_TYPE_COMMON;
        }

        // A group marked local is treated as present (state 3) and its lock state is left alone.
        // Otherwise a product-type group gets lock state 3, a group with value type 0 gets 2, and
        // any other group keeps its current lock state.
        if (jsonBean.getIs_local() > 0) {
            info.archieveState = 3;
        } else {
            if (ResourceStateUtils.isProductType(info)) {
                info.setLockState(3);
            } else if (info.getValueType() == 0) {
                info.setLockState(2);
            }
        }

        info.filter_math = jsonBean.getAlgorithm();
        info.dataType = DATA_TYPE_CLOUD;
        // This fallback is kept when the bar color is absent or Color.parseColor rejects it.
        info.barBgcolor = 0xFFFFFF;
        if (!TextUtils.isEmpty(jsonBean.getBarBgcolor())) {
            try {
                info.barBgcolor = Color.parseColor(jsonBean.getBarBgcolor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (jsonBean.getPreview() != null) {
            // A missing or unparsable preview color falls back to the same 0xFFFFFF value.
            try {
                info.backgroundColor = Color.parseColor(jsonBean.getPreview().getBgcolor());
            } catch (Exception e) {
                info.backgroundColor = 0xFFFFFF;
            }

            int count = jsonBean.getPreview().getCount();
            String prefix = jsonBean.getPreview().getBase_url();
            // Preview files are numbered from 1 and zero-padded to two digits up to 9. For
            // example, prefix p/ with count 12 gives p/01.png through p/09.png, then p/10.png to
            // p/12.png.
            if (count > 0 && !TextUtils.isEmpty(prefix)) {
                String base_url;
                try {
                    base_url = URLDecoder.decode(prefix, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }

                info.previewUrl = new String[count];
                for (int i = 0; i < count; i++) {
                    String fmt;
                    if (i < 9) {
                        fmt = "%s%02d.png";
                    } else {
                        fmt = "%s%d.png";
                    }
                    info.previewUrl[i] = String.format(Locale.US, fmt, base_url, i + 1);
                }
            }
        }

        return info;
    }

    /**
     * Built-in and store entries resolve the string resource nateiveNameId, cloud groups return
     * the parsed name, and a group with no source set yields null.
     */
    public String getNameText(Context context) {
        if (isLocal()) {
            return context.getResources().getString(nateiveNameId);
        } else if (isCloudData()){
            return name;
        } else if (isStoreEntry()) {
            return context.getResources().getString(nateiveNameId);
        }
        return null;
    }

    public String getPkgName() {
        return packageName;
    }

    /**
     * Only built-in and cloud groups have a color; store entries and groups with no source get 0.
     */
    public int getNameBgColor(Context context) {
        if (isLocal()) {
            return context.getResources().getColor(nativeBackgroundId);
        } else if (isCloudData()){
            return barBgcolor;
        }

        return 0;
    }

    /**
     * Returns a fixed-size list backed by the array: set writes through, and add or remove throws.
     * Returns null when no filters are loaded.
     */
    public List<IFilterInfo> getFilterInfoList() {
        if (mFilterInfoArray != null)
            return Arrays.asList(mFilterInfoArray);
        return null;
    }

    public void setSelFilterInfo(IFilterInfo info) {
        selFilterInfo = info;
    }

    public IFilterInfo getSelFilterInfo() {
        return selFilterInfo;
    }

    /**
     * Matches by category with ==, returning the first index whose category equals the
     * selection's. With no selection, no array or no match it returns 0, the same result as a
     * match at the first slot.
     */
    public int getSelFilterNum() {
        int defaultSel = 0;
        if (selFilterInfo != null && mFilterInfoArray != null) {
            for (int i = 0, n = mFilterInfoArray.length; i < n; ++i) {
                if (mFilterInfoArray[i].getCategory() == selFilterInfo.getCategory()) {
                    return i;
                }
            }
        }
        return defaultSel;
    }


    /**
     * The array must be set and index must lie within it, or this throws.
     */
    public IFilterInfo getSelFilterByIndex(int index) {
        return mFilterInfoArray[index];
    }

    public void setId(long id) {
        this.id = String.valueOf(id);
    }

    /**
     * Parses the string id; a null or non-numeric id throws NumberFormatException.
     */
    public long getId() {
        return Long.valueOf(id);
    }

    public boolean isStoreEntry() {
        return dataType == DATA_TYPE_STOREENTRY;
    }

    public boolean isLocal() {
        return dataType == DATA_TYPE_LOCAL;
    }

    public boolean isCloudData() {
        return dataType == DATA_TYPE_CLOUD;
    }

    /**
     * Returns an Integer resource id for built-in groups and a String URL for cloud groups, so
     * callers must check the type; any other source gives null.
     */
    public Object getIconRes() {
        if (isLocal()) {
            return nativeIconId;
        }
        else if (isCloudData()){
            return logoUrl;
        }
        return null;
    }

    public void setFilterInfoArray(IFilterInfo[] mFilterInfoArray) {
        this.mFilterInfoArray = mFilterInfoArray;
    }

    /**
     * -1 means no array is set, which keeps it distinct from an empty array's 0.
     */
    public int getFilterInfoCount() {
        int result = -1;
        if (this.mFilterInfoArray != null) {
            result = mFilterInfoArray.length;
        }
        return result;
    }

    public boolean isNew() {
        return this.type == RESOURCE_TYPE_NEW;
    }

    /**
     * States 2 and 3 both count as installed; parseGroupArray sets 2 when it finds an archive, and
     * built-in groups use 3.
     */
    public boolean isInstall() {
        return this.archieveState == 3 || this.archieveState == 2;
    }

    public boolean isSupport() {
        return filter_math <= FILTER_BASE_MATH;
    }

    public boolean isPreviewAvailable() {
        return previewUrl != null && previewUrl.length > 0;
    }

    /**
     * Without a connection only the no-network dialog appears. Otherwise the detail dialog,
     * created with this group's mapped lock state, is added under getFragmentTag; a null dialog
     * shows nothing.
     */
    public void onDlgShow(FragmentActivity activity) {
        if(!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNoNetworkDialog(activity);
            return;
        }
        DialogFragment dlg = FilterDetailDialog.createDialog(activity, this, LockStateMapper.lockStateOf(this));
        if(dlg != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(dlg, getFragmentTag())
                    .commit(); /* or AlertDialog.Builder.show() / ViewPropertyAnimatorCompat.start() by context */
        }
    }

    /**
     * Rebuilds a group in the order writeToParcel wrote it, starting with the base-class fields.
     */
    public static final Creator<FilterGroupInfo> CREATOR = new Creator<FilterGroupInfo>() {
        @Override
        public FilterGroupInfo createFromParcel(Parcel in) {
            FilterGroupInfo info = new FilterGroupInfo();
            info.baseCreateFromParcel(in);
            info.nateiveNameId = in.readInt();
            info.nativeIconId = in.readInt();
            info.nativeBackgroundId = in.readInt();
            info.name = in.readString();
            info.logoUrl = in.readString();
            info.backgroundColor = in.readInt();
            info.filter_math = in.readInt();
            info.bannerUrl = in.readString();
            info.selFilterInfo = in.readParcelable(IFilterInfo.class.getClassLoader());
            // The array comes back typed as Parcelable[], so it is copied into an IFilterInfo[];
            // Arrays.copyOf throws ArrayStoreException for an element that is not an IFilterInfo.
            // A null array leaves mFilterInfoArray null.
            Parcelable[] p = in.readParcelableArray(IFilterInfo.class.getClassLoader());
            if (p != null) {
                info.mFilterInfoArray = Arrays.copyOf(p, p.length, IFilterInfo[].class);
            }

            info.previewUrl = in.createStringArray();
            info.dataType = in.readInt();
            info.barBgcolor = in.readInt();
            return info;
        }

        @Override
        public FilterGroupInfo[] newArray(int size) {
            return new FilterGroupInfo[size];
        }
    };
}
