/*
 * Describes one sticker pack and how it is built, moved and shown. parserJson4Sticker maps a
 * server JSON object through StickerBean onto the fields, deriving price text, lock state, preview
 * URLs and archive state. Instances cross process or activity boundaries as Parcelables, with
 * field order fixed by writeToParcel and CREATOR. Download, removal and archive checks are handed
 * to StickerResourceManager and StickerUtils, and onDlgShow opens a detail dialog that returns the
 * downloaded sticker to the calling activity.
 */
package com.bravonex.app.resources.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.resources.CompositeResource;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.adapter.StickerResourcesAdapter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RegionHelper;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.stat.event.LockStateMapper;
import com.bravonex.baselib.util.PriceFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class StickerInfo extends BaseResourcesInfo implements CompositeResource{

    public String nativeName;
    /**
     * Default background color; parserJson4Sticker falls back to this same value when the preview
     * color does not parse.
     */
    public int stickerBg = 16777215;

    public HashMap<String, String> displayNameMap = new HashMap<>();

    public String bannerUrl;
    public long createTime;
    public String[] previewUrl;
    public int order;
    private String displayName;
    public int[] iconResGroup;

    @Override
    public boolean isDownloadedToLocal() {
        return StickerResourceManager.getInstance().containsItem(this);
    }

    @Override
    public String getSavePath() {
        return null;
    }

    public StickerInfo() {
        super(RESOURCE_KIND_STICKER);
    }

    /**
     * Builds a pack from local resources without JSON: archive state 3 and type 1 are set directly
     * and iconResGroup is kept.
     */
    public StickerInfo(String id, String nativeName, String packageName, int bgColor, int iconResId,
                       int[] iconResGroup) {
        super(RESOURCE_KIND_STICKER);
        this.id = id;
        this.nativeName = nativeName;
        stickerBg = bgColor;
        this.packageName = packageName;
        nativeIconId = iconResId;
        archieveState = 3;
        type = 1;
        this.iconResGroup = iconResGroup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel exactly; iconResGroup is not written, so a
        // parceled copy has it null.
        super.writeToParcel(dest, flags);

        dest.writeString(nativeName);
        dest.writeInt(nativeIconId);
        dest.writeInt(stickerBg);

        dest.writeMap(displayNameMap);
        dest.writeString(logoUrl);
        dest.writeString(bannerUrl);
        dest.writeInt(order);
        dest.writeLong(createTime);
        dest.writeStringArray(previewUrl);
        dest.writeString(displayName);
    }

    public static final Parcelable.Creator<StickerInfo> CREATOR = new Parcelable.Creator<StickerInfo>() {
        @Override
        public StickerInfo createFromParcel(Parcel in) {
            StickerInfo info = new StickerInfo();
            // baseCreateFromParcel reads what super.writeToParcel wrote and must run first so the
            // following reads line up with the writes.
            info.baseCreateFromParcel(in);

            info.nativeName = in.readString();
            info.nativeIconId = in.readInt();
            info.stickerBg = in.readInt();

            // readHashMap returns a raw map; the cast relies on the String keys and values that
            // writeMap stored.
            info.displayNameMap = (HashMap) in.readHashMap(HashMap.class.getClassLoader());
            info.logoUrl = in.readString();
            info.bannerUrl = in.readString();
            info.order = in.readInt();
            info.createTime = in.readLong();
            info.previewUrl = in.createStringArray();
            info.displayName = in.readString();

            return info;
        }

        @Override
        public StickerInfo[] newArray(int size) {
            return new StickerInfo[size];
        }
    };

    public String getDisplayName() {
        // Picks from displayNameMap by the lowercased country code of the current region, so "FR"
        // gives "fr", and falls back to "en" when that key is missing. The pick is cached in
        // displayName; if neither key exists the result is null and the lookup repeats on the next
        // call.
        if (TextUtils.isEmpty(displayName)) {
            String displayNameKey = RegionHelper.getLocale().getCountry().toLowerCase();
            if (displayNameKey == null || !displayNameMap.containsKey(displayNameKey)) {
                displayNameKey = "en";
            }
            return displayName = displayNameMap.get(displayNameKey);
        } else {
            return displayName;
        }
    }

    /**
     * Fills sticker, or a new one when it is null, from jsonObj; returns null for null input, a
     * Gson parse failure or a failed URL decode.
     */
    public static StickerInfo parserJson4Sticker(JSONObject jsonObj, StickerInfo sticker, boolean removeCache) {
        if (jsonObj == null) {
            return null;
        }

        StickerBean bean = null;
        try {
            bean = new Gson().fromJson(jsonObj.toString(), StickerBean.class);
            if (sticker == null) {
                sticker = new StickerInfo();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (bean == null || sticker == null) {
            return null;
        }

        sticker.id = bean.getId();
        sticker.versionCode = bean.getVersion();
        sticker.packageName = bean.getPkgName();
        // Empty strings become null here, as for icon and banner below, so callers need only test
        // for null.
        sticker.archivesUrl = TextUtils.isEmpty(bean.getPath()) ? null : bean.getPath();

        sticker.price = String.valueOf(bean.getPrice());
        sticker.localPrice =
                !TextUtils.isEmpty(sticker.price) && !"0".equals(sticker.price) ? String.format("USD $ %s",
                        sticker.price) : "";
        sticker.localPrice = PriceFormatter.formatPrice(sticker.price);
        // Zero points become an empty string; otherwise the value is truncated, so 12.7 becomes
        // "12".
        sticker.points = (bean.getPoints() == (float) 0) ? "" : String.valueOf((int) bean.getPoints());

        sticker.product_id = bean.getProduct_id();
        sticker.setValueType(bean.getType());

        if (1 == bean.getIs_new()) {
            sticker.type = 2;
        }
        // Order matters: an is_local pack only gets archive state 3 and no lock change; otherwise
        // a product-type pack locks as 3 and a pack of value type 0 as 2. Other packs keep their
        // lock state.
        if (1 == bean.getIs_local()) {
            sticker.archieveState = 3;
        } else if (ResourceStateUtils.isProductType(sticker)) {
            sticker.setLockState(3);
        } else if (0 == sticker.getValueType()) {
            sticker.setLockState(2);
        }
        sticker.logoUrl = TextUtils.isEmpty(bean.getIcon()) ? null : bean.getIcon();
        // A pack with a native icon resource shows that icon, so the remote logo is blanked to "".
        if (sticker.nativeIconId > 0) {
            sticker.logoUrl = "";
        }
        sticker.bannerUrl = TextUtils.isEmpty(bean.getBanner()) ? null : bean.getBanner();
        sticker.archivesSize = bean.getPkg_size();
        sticker.displayName = bean.getName();

        if (bean.getPreview() != null) {
            String bg = bean.getPreview().getBgcolor();
            try {
                // parseColor throws on a null or malformed string, and the catch falls back to the
                // field default.
                sticker.stickerBg = Color.parseColor(bg);
            } catch (Exception e) {
                sticker.stickerBg = 16777215;
            }
            int count = bean.getPreview().getCount();
            String preUrl = bean.getPreview().getBase_url();

            // Preview URLs are built only when count is positive and a base URL exists; otherwise
            // previewUrl and archivesContent keep whatever they held.
            if (count > 0 && !TextUtils.isEmpty(preUrl)) {
                try {
                    preUrl = URLDecoder.decode(preUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A decode failure discards the whole sticker rather than returning it without
                    // previews.
                    return null;
                }
                sticker.archivesContent = new String[count];
                sticker.previewUrl = new String[count];
                for (int i = 0; i < count; i++) {
                    // Numbers are one-based and zero-padded to two digits: with base "base/s_" and
                    // count 3 the URLs are "base/s_01.png" to "base/s_03.png", and archivesContent
                    // holds "s_01.png" to "s_03.png", the names after the last slash.
                    final String format = i < 9 ? "%s%02d.png" : "%s%d.png";
                    sticker.previewUrl[i] = String.format(Locale.US, format, preUrl, i + 1);
                    sticker.archivesContent[i] = sticker.previewUrl[i].substring(sticker.previewUrl[i].lastIndexOf("/") + 1);
                }
            }
        }

        sticker.archivesPath = ResourceUtils.getDownloadPath(sticker);
        // The archive is checked on disk only while the state is still -1, so an is_local pack
        // keeps its 3.
        if (-1 == sticker.archieveState) {
            sticker.archieveState = StickerUtils.getArchiveState(sticker.versionCode,
                    sticker.archivesPath, sticker.archivesContent);
        }
        return sticker;
    }

    public void onDlgShow(final FragmentActivity activity) {
        StickerResourcesAdapter adapter = new StickerResourcesAdapter(activity);
        adapter.setItems(new StickerInfo[] { this });
        // The adapter holds just this sticker, so the preview shows a single pack.
        DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment.newInstance(this, LockStateMapper.lockStateOf(this), 1, adapter, null, null);
        fragment.setDetailListener(new BaseDetailDialog.ResourceListener<StickerInfo>() {
            @Override
            public void onResourceDownloaded(StickerInfo sticker, String path) {
                if (sticker == null) {
                    return;
                }
                // Records the download first, then tags the source and, if the activity is still
                // alive, returns the sticker under "extra_resource_info" with RESULT_OK and closes
                // the activity.
                StickerResourceManager.markDownloaded(sticker, path);
                if(!TextUtils.isEmpty(sticker.packageName)){
                    EditorConfig.setSourceTag(sticker.packageName);
                }

                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_resource_info", sticker);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }

            @Override
            public void onResourceClick(StickerInfo sticker) {
             // ignore
            }
        });

        DialogUtils.showDialog(activity.getSupportFragmentManager(), fragment, getFragmentTag());
    }

    public String getFragmentTag() {
        return DetailPreviewDlgFragment.TAG;
    }

    @Override
    public boolean isNewResource() {
        // Type 2 is what parserJson4Sticker sets when is_new is 1.
        return type == 2;
    }

    /**
     * Removes the pack through the manager, which deletes its files and tells an open Sticker panel.
     */
    @Override
    public boolean deleteResourceInfo() {
        return StickerResourceManager.getInstance().removeDownloaded(this);
    }

    @Override
    public boolean addLocalResourceInfo() {
        return StickerResourceManager.getInstance().addDownloaded(this);
    }

    @Override
    public int getMaterialType() {
        return 1;
    }

    @Override
    public String getResourceDisplayName() {
        return getDisplayName();
    }

    @Override
    public String getResourceDownloadPath() {
        return StickerUtils.getStickerDir(this);
    }

    @Override
    public String getResourceBannerUrl() {
        return bannerUrl;
    }

    @Override
    public int confirmArchiveValid(boolean resetIfInValid) {
        // Recomputes the state from disk on each call without storing it in archieveState.
        return StickerUtils.getArchiveState(versionCode, getResourceDownloadPath(), archivesContent);
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return true;
    }

    @Override
    public String getDecompressedPath() {
        return null;
    }
}
