package com.bravonex.cloudlib.google;

/**
 * One image-search result: its thumbnail (inline bytes or a URL) and the URL of the original.
 */
public class SearchPhotoItem {
    private byte[] thumbnailData;
    private String thumbnailUrl;
    private String originalUrl;

    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    public void setThumbnailData(byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }
}
