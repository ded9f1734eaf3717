/*
 * Holds one banner item of the home feed, filled by Gson from the server's JSON, with a getter and
 * setter for each field. It adds its own fields to the id and type from
 * IndexFeatureDetailDataBase. Two banners are equal only when every one of those fields matches.
 * The hash uses just two of them.
 */
package com.bravonex.baselib.sns.data.response.indexfeature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A banner of the home feed: its images and texts, where it goes (actionContent, tab) and how it
 * shows.
 */
public class BannerFeatureDetailData extends IndexFeatureDetailDataBase {
    /**
     * Starts as an empty list, so a banner built in code or read from JSON without the key holds
     * an empty list, not null.
     */
    @Expose
    @SerializedName("images")
    private List<String> images = new ArrayList<>();
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * Boxed, so null tells a missing position apart from 0; isAd is boxed the same way.
     */
    @Expose
    @SerializedName("position")
    private Integer position;
    @Expose
    @SerializedName("actionContent")
    private String actionContent;
    @Expose
    @SerializedName("tab")
    private String tab;
    @Expose
    @SerializedName("isAd")
    private Integer isAd;
    /**
     * blockId and times are primitives, so they read 0 when the JSON leaves them out.
     */
    @Expose
    @SerializedName("blockId")
    private int blockId;
    /**
     * Keeps the JSON key's underscore, so its accessors are getBg_color and setBg_color.
     */
    @Expose
    @SerializedName("bg_color")
    private String bg_color;
    @Expose
    @SerializedName("titleColor")
    private String titleColor;
    @Expose
    @SerializedName("tailid")
    private String tailid;
    @Expose
    @SerializedName("blockType")
    private String blockType;
    @Expose
    @SerializedName("times")
    private int times;

    public List<String> getImages() { return images; }
    public void setImages(List<String> images) { this.images = images; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getPosition() { return position; }
    public void setPosition(Integer position) { this.position = position; }
    public String getActionContent() { return actionContent; }
    public void setActionContent(String actionContent) { this.actionContent = actionContent; }
    public String getTab() { return tab; }
    public void setTab(String tab) { this.tab = tab; }
    public Integer getIsAd() { return isAd; }
    public void setIsAd(Integer isAd) { this.isAd = isAd; }
    public int getBlockId() { return blockId; }
    public void setBlockId(int blockId) { this.blockId = blockId; }
    public String getBg_color() { return bg_color; }
    public void setBg_color(String bg_color) { this.bg_color = bg_color; }
    public String getTitleColor() { return titleColor; }
    public void setTitleColor(String titleColor) { this.titleColor = titleColor; }
    public String getTailid() { return tailid; }
    public void setTailid(String tailid) { this.tailid = tailid; }
    public String getBlockType() { return blockType; }
    public void setBlockType(String blockType) { this.blockType = blockType; }
    public int getTimes() { return times; }
    public void setTimes(int times) { this.times = times; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Matches on the exact class, so an instance of a subclass never equals a
        // BannerFeatureDetailData, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        BannerFeatureDetailData that = (BannerFeatureDetailData) o;
        // Primitives compare with ==; the rest, including the base class's id and type, go through
        // Objects.equals, where two nulls count as equal.
        return blockId == that.blockId && times == that.times
                && Objects.equals(getId(), that.getId()) && Objects.equals(getType(), that.getType())
                && Objects.equals(images, that.images) && Objects.equals(thumbnail, that.thumbnail)
                && Objects.equals(title, that.title) && Objects.equals(description, that.description)
                && Objects.equals(position, that.position) && Objects.equals(actionContent, that.actionContent)
                && Objects.equals(tab, that.tab) && Objects.equals(isAd, that.isAd)
                && Objects.equals(bg_color, that.bg_color) && Objects.equals(titleColor, that.titleColor)
                && Objects.equals(tailid, that.tailid) && Objects.equals(blockType, that.blockType);
    }

    @Override
    public int hashCode() {
        // Hashes only id and actionContent. Both take part in equals, so equal banners share a
        // hash. Changing either one after the banner is a HashMap key or HashSet member leaves it
        // filed under its old hash.
        return Objects.hash(getId(), actionContent);
    }
}
