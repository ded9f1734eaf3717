/*
 * Base data model for a downloadable resource: its kind, archive state, pricing and lock state,
 * plus where its archive lives locally and remotely. Subclasses supply the storage paths and
 * rebuild themselves from a Parcel through baseCreateFromParcel, which reads the same 16 values in
 * the same order writeToParcel writes them. Identity rests on id, versionCode and packageName
 * only, and the static helpers combine getValueType and getLockState to decide whether an item
 * counts as free, unlocked or crowned.
 */
package com.bravonex.baselib.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravonex.app.resources.DownloadableResource;

import java.util.Arrays;

@SuppressWarnings("unused, WeakerAccess")
public abstract class BaseResourcesInfo implements Parcelable, DownloadableResource {
	public int resourceKind;

    public static final int RESOURCE_KIND_STICKER = 1;
    public static final int RESOURCE_KIND_BACKGROUND = 2;
    public static final int RESOURCE_KIND_FACESTICKER = 3;
    public static final int RESOURCE_KIND_FILTER = 4;
    public static final int RESOURCE_KIND_MUSIC = 5;
    public static final int RESOURCE_KIND_POSTER = 6;
    public static final int RESOURCE_KIND_CARD3D = 7;
    public static final int RESOURCE_KIND_WOW_ACTIVITY = 8;
    public static final int RESOURCE_GRID_PACK = 9;
    public static final int RESOURCE_KIND_LAYOUT = 10;
    public static final int RESOURCE_KIND_FONT = 11;

    public static final int RESOURCE_TYPE_COMMON = 1;
    public static final int RESOURCE_TYPE_NEW = 2;
    public static final int RESOURCE_TYPE_HOT = 3;
    public static final int RESOURCE_TYPE_DISCOUNT = 4;

    public static final int RESOURCE_STATE_NULL = -1;
    public static final int RESOURCE_STATE_NEED_DOWNLOAD = 1;
    public static final int RESOURCE_STATE_OK = 2;
    public static final int RESOURCE_STATE_NATIVE_EXISTS = 3;
    public static final int RESOURCE_STATE_OUT_OF_DATE = 4;
    public static final int RESOURCE_STATE_BROKEN = 5;
    /**
     * Starts at RESOURCE_STATE_NULL (-1) until setArchiveInfo or a parcel sets one of the state
     * constants above.
     */
    public int archieveState = RESOURCE_STATE_NULL;


    public static final int VALUETYPE_COMMON = 0;
    public static final int VALUETYPE_PAID = 1;
    public static final int VALUETYPE_PREMIUM = 2;
    public static final int VALUETYPE_SECRET = 3;
    public static final int VALUETYPE_FREE = 4;
    public static final int VALUETYPE_TRIAL = 5;

    public static final int RESOURCE_LOCKED_NULL = 1;

    public static final int RESOURCE_LOCKED_WITH_AD = 2;

    public static final int RESOURCE_LOCKED_WITH_MONEY = 3;

    public static final int RESOURCE_LOCKED_AD_UNLOCKED = 4;

    public static final int RESOURCE_LOCKED_MONEY_UNLOCKED = 5;

    public static final int RESOURCE_LOCKED_WITH_EVENT = 6;

    public static final int RESOURCE_LOCKED_EVENT_UNLOCKED = 7;

    public static final int RESOURCE_LOCKED_PREMIUM_UNLOCKED = 9;

    //type
    public int type = RESOURCE_TYPE_COMMON;

    /**
     * Defaults to RESOURCE_LOCKED_NULL; parcels and toString go through getLockState and
     * setLockState.
     */
    private int lockState = RESOURCE_LOCKED_NULL;
    
    public String id;

	//Version code of the current resource
    public int versionCode;

	//Package name of the current resource
    public String packageName;

	//Current resource zip package location
    public String archivesPath;

	//Address of the current resource pack address
    public String archivesUrl;

    public int archivesSize;

	//The zip package obtains files in the directory
    public String[] archivesContent;

    public String logoUrl;
    public String author;

    public int nativeIconId;

    public boolean isMaterial;

    /**
     * Ends up -1 after construction; isFreeResource treats -1 as free, so an item whose value type
     * is never set counts as free.
     */
    private int valueType;

    public String product_id;

    public String price;

    public String localPrice;

    public String points;

    public int remainSeconds;

    public long downLoadTime;

    public abstract String getDecompressedPath();

    public abstract String getSavePath();

    /**
     * Only the kind is taken here; every other field keeps its default until set, parsed or
     * parcelled.
     */
    public BaseResourcesInfo(int resourceKind) {
        valueType = 0;
        this.resourceKind = resourceKind;
        valueType = -1;
    }

    /**
     * Restores the fields writeToParcel sends, in the identical order; archivesSize, logoUrl,
     * author, nativeIconId, isMaterial and downLoadTime are not in the parcel and keep their
     * defaults.
     */
    protected void baseCreateFromParcel(Parcel in) {
        resourceKind = in.readInt();
        archieveState = in.readInt();
        type = in.readInt();
        id = in.readString();
        versionCode = in.readInt();
        packageName = in.readString();
        archivesPath = in.readString();
        archivesUrl = in.readString();
        archivesContent = in.createStringArray();
        setValueType(in.readInt());
        price = in.readString();
        product_id = in.readString();
        localPrice = in.readString();
        points = in.readString();
        remainSeconds = in.readInt();
        setLockState(in.readInt());
    }

    /**
     * Two infos are equal when they share runtime class, versionCode, id and packageName, with a
     * null id or package name matching only null; the same id at version 3 and at version 4 are
     * different items.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseResourcesInfo that = (BaseResourcesInfo) o;

        if (versionCode != that.versionCode) return false;
        if(id != null ? !id.equals(that.id) : that.id != null) return false;
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;

    }

    /**
     * Combines the same three fields as equals: id null, versionCode 5 and packageName null give
     * (0 * 31 + 5) * 31 + 0 = 155.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + versionCode;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }

    /**
     * Writes through getValueType, so a stored VALUETYPE_COMMON (0) is sent, and arrives, as
     * VALUETYPE_PREMIUM (2).
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(resourceKind);
        parcel.writeInt(archieveState);
        parcel.writeInt(type);
        parcel.writeString(id);
        parcel.writeInt(versionCode);
        parcel.writeString(packageName);
        parcel.writeString(archivesPath);
        parcel.writeString(archivesUrl);
        parcel.writeStringArray(archivesContent);
        parcel.writeInt(getValueType());
        parcel.writeString(price);
        parcel.writeString(product_id);
        parcel.writeString(localPrice);
        parcel.writeString(points);
        parcel.writeInt(remainSeconds);
        parcel.writeInt(getLockState());
    }

    @Override
    public String toString() {
        return "BaseResourcesInfo{" +
                "archieveState=" + archieveState +
                ", type=" + type +
                ", lockState=" + getLockState() +
                ", id='" + id + '\'' +
                ", versionCode=" + versionCode +
                ", packageName='" + packageName + '\'' +
                ", archivesPath='" + archivesPath + '\'' +
                ", archivesUrl='" + archivesUrl + '\'' +
                ", archivesSize=" + archivesSize +
                ", archivesContent=" + Arrays.toString(archivesContent) +
                ", logoUrl='" + logoUrl + '\'' +
                ", author='" + author + '\'' +
                ", nativeIconId=" + nativeIconId +
                ", isMaterial=" + isMaterial +
                ", valueType=" + getValueType() +
                ", product_id='" + product_id + '\'' +
                ", price='" + price + '\'' +
                ", localPrice='" + localPrice + '\'' +
                ", points='" + points + '\'' +
                ", remainSeconds='" + remainSeconds + '\'' +
                ", downLoadTime=" + downLoadTime +
                ", resourceKind=" + resourceKind +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    /**
     * Maps VALUETYPE_COMMON to VALUETYPE_PREMIUM and stores that mapping, so after the first call
     * the field no longer holds 0; any other value, including -1, is returned unchanged.
     */
    public int getValueType() {
        if(valueType == VALUETYPE_COMMON){
            valueType = VALUETYPE_PREMIUM;
        }
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public static boolean isFreeUnlockedResource(BaseResourcesInfo info) {
        return isFreeUnlockResource(info.getValueType(), info.getLockState());
    }

    /**
     * True for VALUETYPE_FREE, for an archive state of RESOURCE_STATE_NATIVE_EXISTS, or for the
     * unset value type -1, whatever the lock state.
     */
    public static boolean isFreeResource(BaseResourcesInfo info) {
        return info.getValueType() == VALUETYPE_FREE ||  info.archieveState == BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS|| info.getValueType() == -1;
    }

    /**
     * Returns true for a null item and for any item that is neither free by isFreeResource nor
     * free-unlocked by isFreeUnlockedResource; each free item gives false.
     */
    public static boolean filterResourceItem(BaseResourcesInfo e) {
        if (e == null) {
            return true;
        }
        boolean result;
        if (BaseResourcesInfo.isFreeResource(e)) {
            result = false;
        } else if (BaseResourcesInfo.isFreeUnlockedResource(e)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Sets the archive state and the local path together; the path lands in archivesPath.
     */
    public void setArchiveInfo(int archiveState, String unzipPath) {
        this.archieveState = archiveState;
        this.archivesPath = unzipPath;
    }

    /**
     * Crowned when the lock state is WITH_MONEY (3), PREMIUM_UNLOCKED (9) or MONEY_UNLOCKED (5),
     * or when ResourceStateUtils.isProductType accepts the item; that last check runs only if the
     * lock checks fail.
     */
    public static boolean needToShowCrownIcon(BaseResourcesInfo e) {
        boolean result;
        if (e.getLockState() == BaseResourcesInfo.RESOURCE_LOCKED_WITH_MONEY
                || e.getLockState() == BaseResourcesInfo.RESOURCE_LOCKED_PREMIUM_UNLOCKED
                || e.getLockState() == BaseResourcesInfo.RESOURCE_LOCKED_MONEY_UNLOCKED
                || ResourceStateUtils.isProductType(e)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isFreeMaterial(BaseResourcesInfo baseResourcesInfo) {
        return baseResourcesInfo.getValueType() == VALUETYPE_COMMON || baseResourcesInfo.getValueType() == VALUETYPE_FREE;
    }

    /**
     * Overload on a raw value type: only VALUETYPE_FREE counts, without the archive-state or -1
     * cases of the instance version.
     */
    public static boolean isFreeResource(int valueType) {
        return valueType == VALUETYPE_FREE;
    }

    /**
     * Requires valueType exactly VALUETYPE_COMMON and a lock state among seven of the eight
     * defined constants, all but RESOURCE_LOCKED_WITH_MONEY; so (0, 2) gives true while (0, 3),
     * (2, 2) or an undefined lock such as 8 give false.
     */
    public static boolean isFreeUnlockResource(int valueType, int lockState) {
        return valueType == VALUETYPE_COMMON && (lockState == BaseResourcesInfo.RESOURCE_LOCKED_AD_UNLOCKED
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_EVENT_UNLOCKED
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_NULL
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_WITH_AD
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_WITH_EVENT
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_MONEY_UNLOCKED
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_PREMIUM_UNLOCKED);
    }

}
