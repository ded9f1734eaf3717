/*
 * Represents one downloadable background package: its server metadata, preview image URLs, content
 * file names and on-disk state. parseJson4Bg maps a server entry through BgBean into these fields,
 * sets the lock state, and builds numbered preview and content names. When the archive state is
 * -1, it also checks the package folder through BackgroundResourceHelper. The Parcelable pair
 * writes and reads the extra fields in the same order, after the base class's fields. onDlgShow
 * opens a preview dialog whose download callback registers the package with
 * BackgroundResourceManager and returns it to the host activity as its result.
 */
package com.bravonex.app.resources.background;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.bravonex.app.resources.CompositeResource;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RegionHelper;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.resources.background.ResourceDataInfo;
import com.bravonex.baselib.stat.event.LockStateMapper;
import com.bravonex.baselib.util.PriceFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class BeiJingResourcesInfo extends BaseResourcesInfo implements CompositeResource {

    public String bannerUrl;
    public HashMap<String, String> displayNameMap = new HashMap<>();
    public String[] previewUrl;
    public int bgType;//0 重复  1 平铺
    private String displayName;
    /**
     * Loaded from the archive path in setArchiveInfo, and carried across parcels as Gson JSON
     * text.
     */
    private ResourceDataInfo mDataInfo;

    public static final int BACKGROUND_PIC_TYPE_REPEAT = 0;
    public static final int BACKGROUND_PIC_TYPE_FULL_FRAME = 1;

    public BeiJingResourcesInfo() {
        super(RESOURCE_KIND_BACKGROUND);
    }

    /**
     * Builds a built-in background shown with a drawable icon. Archive state 3 is the same value
     * parseJson4Bg gives packages flagged as local.
     */
    public BeiJingResourcesInfo(String id, String packageName, int iconResId) {
        super(RESOURCE_KIND_BACKGROUND);
        this.id = id;
        this.packageName = packageName;
        this.nativeIconId = iconResId;
        this.archieveState = 3;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR must read the fields after the base class in exactly this order; a new field has
        // to go at the same position in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(logoUrl);
        dest.writeString(bannerUrl);
        dest.writeMap(displayNameMap);
        dest.writeStringArray(previewUrl);
        dest.writeString(displayName);
        dest.writeInt(bgType);
        // A null mDataInfo is written as the text "null", which Gson reads back as null.
        dest.writeString(new Gson().toJson(mDataInfo));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BeiJingResourcesInfo> CREATOR = new Parcelable.Creator<BeiJingResourcesInfo>() {
        @Override
        public BeiJingResourcesInfo createFromParcel(Parcel source) {
            BeiJingResourcesInfo info = new BeiJingResourcesInfo();
            info.baseCreateFromParcel(source);
            info.logoUrl = source.readString();
            info.bannerUrl = source.readString();
            // Reads back the map written by writeMap, using the HashMap class's loader for the
            // stored values.
            info.displayNameMap = source.readHashMap(HashMap.class.getClassLoader());
            info.previewUrl = source.createStringArray();
            info.displayName = source.readString();
            info.bgType = source.readInt();
            info.mDataInfo = new Gson().fromJson(source.readString(), ResourceDataInfo.class);
            return info;
        }

        @Override
        public BeiJingResourcesInfo[] newArray(int size) {
            return new BeiJingResourcesInfo[size];
        }
    };

    /**
     * Returns null for null input, a Gson failure, or a preview base URL that cannot be decoded.
     * When info is passed in, its fields are overwritten in place and the same object is returned.
     */
    public static BeiJingResourcesInfo parseJson4Bg(JSONObject jsonObject, BeiJingResourcesInfo info, boolean isNewList) {
        if (jsonObject == null) {
            return null;
        } else {
            BgBean bgBean = null;

            try {
                bgBean = new Gson().fromJson(jsonObject.toString(), BgBean.class);
                // info is created only after Gson succeeds, so a failed parse of a new entry
                // leaves both null and the method returns null.
                if (info == null) {
                    info = new BeiJingResourcesInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bgBean != null && info != null) {
                info.id = String.valueOf(bgBean.getId());
                info.versionCode = bgBean.getVersion();
                info.packageName = bgBean.getPkgName();
                info.archivesUrl = TextUtils.isEmpty(bgBean.getPath()) ? null : bgBean.getPath();
                info.price = String.valueOf(bgBean.getPrice());
                info.localPrice = PriceFormatter.format(info.price);
                // Zero points become an empty string; other values are truncated, so 12.7 becomes
                // "12".
                info.points = bgBean.getPoints() == 0.0F ? "" : String.valueOf((int) bgBean.getPoints());
                info.product_id = bgBean.getProduct_id();
                info.setValueType(bgBean.getType());
                info.bgType = bgBean.getBgType();
                info.logoUrl = TextUtils.isEmpty(bgBean.getIcon()) ? null : bgBean.getIcon();
                info.bannerUrl = TextUtils.isEmpty(bgBean.getBanner()) ? null : bgBean.getBanner();
                info.archivesSize = bgBean.getPkg_size();
                info.displayName = bgBean.getName();
                // is_new of 1 sets type 2, which the list code treats as new; other values leave
                // type as it was.
                if (bgBean.getIs_new() == 1) {
                    info.type = 2;
                }

                // A local package only gets archive state 3 and keeps its lock state. Otherwise a
                // product-type package gets lock state 3, and value type 0 gets lock state 2.
                if (bgBean.getIs_local() == 1) {
                    info.archieveState = 3;
                } else if (ResourceStateUtils.isProductType(info)) {
                    info.setLockState(3);
                } else if (info.getValueType() == 0) {
                    info.setLockState(2);
                }

                int previewCount;
                if (bgBean.getPreview() != null) {
                    previewCount = bgBean.getPreview().getCount();
                    String urlBase = bgBean.getPreview().getBase_url();
                    String urlPrefix = bgBean.getFile_prefix();
                    // Names are built only when the count is positive and a base URL exists;
                    // otherwise archivesContent and previewUrl keep their earlier values.
                    if (previewCount > 0 && !TextUtils.isEmpty(urlBase)) {
                        try {
                            urlBase = URLDecoder.decode(urlBase, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            return null;
                        }

                        info.archivesContent = new String[previewCount];
                        info.previewUrl = new String[previewCount];

                        for (int i = 0; i < previewCount; ++i) {
                            String nameFormat;
                            // The first nine files are zero-padded to two digits and later ones
                            // use plain numbers. Prefix "bg_" with count 11 gives bg_01.png
                            // through bg_09.png, then bg_10.png and bg_11.png.
                            if (i < 9) {
                                nameFormat = "%s%02d.png";
                            } else {
                                nameFormat = "%s%d.png";
                            }
                            info.previewUrl[i] = String.format(Locale.US, nameFormat, urlBase, i + 1);
                            // Content names use the file prefix rather than the preview base, and
                            // checkArchive looks for these names in the package folder and its
                            // thumbnail subfolder.
                            info.archivesContent[i] = String.format(Locale.US, nameFormat, urlPrefix, i + 1);
                        }
                    }

                }

                String packageDir = null;
                // Only an archive state of -1 triggers the disk check; local packages, set to 3
                // above, skip it.
                if (info.archieveState == -1) {
                    packageDir = BackgroundResourceHelper.getPackageDir(info.packageName);
                    info.archieveState = BackgroundResourceHelper.checkArchive(info.versionCode, packageDir, info.archivesContent);
                }
                // The path is set only when the disk check just ran, since packageDir stays null
                // otherwise.
                if (packageDir != null && info.archieveState == 2) {
                    info.archivesPath = packageDir;
                }
                return info;
            } else {
                return null;
            }
        }
    }

    /**
     * When no server name is cached, looks in the map by the lowercased country code of the app
     * locale, then "en", then "default". Country "DE" with keys "en" and "default" gives the "en"
     * value. A null result is stored too, so the lookup repeats on the next call.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(displayName)) {
            String displayNameKey = RegionHelper.getLocale().getCountry().toLowerCase();
            if (displayNameKey == null || !displayNameMap.containsKey(displayNameKey)) {
                displayNameKey = "en";
            }
            if (!displayNameMap.containsKey(displayNameKey)) {
                displayNameKey = "default";
            }
            displayName = displayNameMap.get(displayNameKey);
        }
        return displayName;
    }

    @Override
    public String getDecompressedPath() {
        return null;
    }

    @Override
    public int getMaterialType() {
        return 2;
    }

    @Override
    public String getSavePath() {
        return null;
    }


    /**
     * Picks a uniformly random content file name. archivesContent must be non-null and non-empty,
     * because nextInt(0) throws.
     */
    public String getRandomOne() {
        int length = archivesContent.length;
        Random random = new Random();
        int index = random.nextInt(length);
        return archivesContent[index];
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return true;
    }

    public boolean isPreviewAvailable() {
        return previewUrl != null && previewUrl.length > 0;
    }

    /**
     * Without a network, only a package in archive state 2 opens the dialog; any other package
     * shows the no-network dialog instead.
     */
    public void onDlgShow(final FragmentActivity hostActivity) {
        if (archieveState != 2 &&
                !NetworkUtils.isNetworkConnected(hostActivity)) {
            NetworkUtils.showNoNetworkDialog(hostActivity);
        } else {
            BaseResourcesAdapter adapter = new BaseResourcesAdapter(hostActivity);
            // The adapter holds only this package, so the dialog previews just this one item.
            adapter.setItems(new BeiJingResourcesInfo[]{this});
            int state = LockStateMapper.lockStateOf(this);
            final DetailPreviewDlgFragment dlgFragment = DetailPreviewDlgFragment.newInstance(this, (byte) state, 3, adapter, null, null);
            dlgFragment.setDetailListener(new BaseDetailDialog.ResourceListener() {

                @Override
                public void onResourceDownloaded(BaseResourcesInfo info, String archivePath) {
                    // A null path means no archive was produced, so the host activity stays open.
                    if (archivePath == null) {
                        return;
                    }
                    if (hostActivity == null || hostActivity.isFinishing()) {
                        return;
                    }
                    if (info instanceof BeiJingResourcesInfo) {
                        // The package is marked ready and registered with the manager before the
                        // dialog closes, so it counts as local the next time lists are rebuilt.
                        info.archieveState = 2;
                        info.archivesPath = archivePath;
                        BackgroundResourceManager.getInstance().addResource((BeiJingResourcesInfo) info);
                        if (dlgFragment != null) {
                            dlgFragment.dismissAllowingStateLoss();
                        }
                    }

                    // The info is returned as a parcel extra, so the receiver gets a copy rebuilt
                    // through CREATOR.
                    if (info != null) {
                        Intent intent = new Intent();
                        intent.putExtra("extra_resource_info", info);
                        hostActivity.setResult(Activity.RESULT_OK, intent);
                    } else {
                        hostActivity.setResult(Activity.RESULT_CANCELED);
                    }

                    hostActivity.finish();
                }

                @Override
                public void onResourceClick(BaseResourcesInfo info) {
                    if (hostActivity == null || hostActivity.isFinishing()) {
                        return;
                    }
                    hostActivity.setResult(Activity.RESULT_CANCELED);
                    hostActivity.finish();
                }
            });
            DialogUtils.showDialog(hostActivity.getSupportFragmentManager(), dlgFragment, getFragmentTag());
        }
    }

    public String getFragmentTag() {
        return DetailPreviewDlgFragment.TAG;
    }

    @Override
    public boolean isDownloadedToLocal() {
        return BackgroundResourceManager.getInstance().isDownloaded(this);
    }

    @Override
    public boolean isNewResource() {
        return type == 2;
    }

    @Override
    public boolean deleteResourceInfo() {
        return BackgroundResourceManager.getInstance().removeResource(this);
    }

    @Override
    public boolean addLocalResourceInfo() {
        return BackgroundResourceManager.getInstance().addResource(this);
    }

    @Override
    public String getResourceDisplayName() {
        return getDisplayName();
    }

    @Override
    public String getResourceDownloadPath() {
        return BackgroundResourceHelper.getPackageDir(packageName);
    }

    @Override
    public String getResourceBannerUrl() {
        return bannerUrl;
    }

    @Override
    public int confirmArchiveValid(boolean allowThreadWaiting) {
        // Rechecks the package folder on every call, using the current version and content names,
        // and returns checkArchive's code: 1, 2, 4 or 5.
        return BackgroundResourceHelper.checkArchive(versionCode, getResourceDownloadPath(), archivesContent);
    }

    @Override
    public void setArchiveInfo(int state, String path) {
        super.setArchiveInfo(state, path);
        // Reloads the data info from the new path right after the base class stores the state and
        // path.
        mDataInfo = ResourceDataInfo.load(path);
    }
}
