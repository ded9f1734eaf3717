/*
 * Operation banner entry that Gson parses from JSON and that Android components pass between each
 * other as a Parcelable. The parcel constructor and writeToParcel must handle the inherited fields
 * first and then startTime, endTime and buttonText. Both must use the same order and matching read
 * and write calls, or every later field is read from the wrong position. isValid combines the type
 * range, the end time and the shared ShownStateCache to decide whether an entry can still be used.
 */
package com.bravonex.baselib.sns.data.response.indexfeature

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.operation.ShownStateCache

class OfficialOperationDetailData() : BannerFeatureDetailData(), Parcelable {

    /** start time  */
    @Expose
    @SerializedName("startTime")
    var startTime: Long = 0

    /** end time  */
    @Expose
    @SerializedName("endTime")
    var endTime: Long = 0

    /** button text  */
    @Expose
    @SerializedName("button_text")
    var buttonText: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as Int
        type = parcel.readValue(Int::class.java.classLoader) as Int
        // Fills the inherited images list in place instead of assigning a new list.
        parcel.readStringList(images)
        thumbnail = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as Int
        actionContent = parcel.readString()
        tab = parcel.readString()
        isAd = parcel.readValue(Int::class.java.classLoader) as Int
        // Read with readInt, not readValue, to match the writeInt in writeToParcel.
        blockId = parcel.readInt()
        bg_color = parcel.readString()
        titleColor = parcel.readString()
        tailid = parcel.readString()
        blockType = parcel.readString()
        times = parcel.readInt()
        // The fields of this class follow the inherited ones in the parcel.
        this.startTime = parcel.readLong()
        this.endTime = parcel.readLong()
        this.buttonText = parcel.readString()
    }

    /**
     * Requires a type from 0 to 4 (the OPERATION_TYPE constants), an endTime later than the
     * current time, and an id not marked shown in ShownStateCache.
     */
    public fun isValid():Boolean {
        // endTime is compared with epoch milliseconds, so the default endTime of 0 always fails
        // this check.
        return ( type in 0..4 // type
                && (endTime > System.currentTimeMillis()) // end time
                && !ShownStateCache.INSTANCE.isShown(id) // shown
                )
    }

    /**
     * Compares the class, the superclass fields through super.equals, and buttonText; startTime
     * and endTime are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as OfficialOperationDetailData

        if (buttonText != other.buttonText) return false

        return true
    }

    /**
     * Uses only id, with null counted as 0, and actionContent.
     */
    override fun hashCode(): Int {
        var result = id ?: 0
        result = 31 * result + (actionContent?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(type)
        parcel.writeStringList(images)
        parcel.writeString(thumbnail)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeValue(position)
        parcel.writeString(actionContent)
        parcel.writeString(tab)
        parcel.writeValue(isAd)
        parcel.writeInt(blockId)
        parcel.writeString(bg_color)
        parcel.writeString(titleColor)
        parcel.writeString(tailid)
        parcel.writeString(blockType)
        parcel.writeInt(times)
        parcel.writeLong(this.startTime)
        parcel.writeLong(this.endTime)
        parcel.writeString(this.buttonText)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by its CREATOR name when it rebuilds instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<OfficialOperationDetailData> {
        override fun createFromParcel(parcel: Parcel): OfficialOperationDetailData {
            return OfficialOperationDetailData(parcel)
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<OfficialOperationDetailData?> {
            return arrayOfNulls(size)
        }

        /** personal profile  */
        const val OPERATION_TYPE_PERSONAL_PROFILE = 0
        /** hash tag  */
        const val OPERATION_TYPE_HASH_TAG = 1
        /** recommend user  */
        const val OPERATION_TYPE_RECOMMEND = 2
        /** url  */
        const val OPERATION_TYPE_URL = 3
        /** contentos official  */
        const val OPERATION_TYPE_CONTENTOS_OFFICIAL = 4
    }
}
