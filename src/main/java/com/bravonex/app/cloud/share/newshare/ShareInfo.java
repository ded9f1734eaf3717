/*
 * Holds one shareable media item (path, media type, watermark flag, quality, size limit and
 * progress) and travels between screens as a Serializable intent extra under "share_info". A File
 * derived from the path at construction backs getUri and getFileSizeText. Video and GIF status
 * come from the media type code alone.
 */
package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.net.Uri;

import com.bravonex.app.cloud.share.newshare.sharecards.Countable;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.BitmapLoader;
import com.bravonex.cloudlib.common.UriUtils;

import java.io.File;
import java.io.Serializable;

public class ShareInfo implements Countable, Serializable {
    /**
     * Fixed so that instances written into intent extras are read back as the same class version.
     */
    private static final long serialVersionUID = -1216559863831843010L;

    private String path;
    private boolean watermarked = false;
    private boolean preloaded;
    private int sourceType = 0;
    private byte quality = 0;
    /**
     * Only the no-argument constructor keeps 500; the other constructors store the maxSize passed
     * in, and the two-argument one passes 0.
     */
    private int maxSize = 500;
    private int mediaType;

    private byte status = 0;

    private int retryCount = 0;

    private int progress = 0;

    private String label;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    private File file;

    /**
     * The isGif argument is not stored; isGif() answers from mediaType alone.
     */
    public ShareInfo(String path, int mediaType, boolean isGif, boolean watermarked, int sourceType, byte quality, int maxSize, boolean preloaded) {
        this.path = path;
        this.mediaType = mediaType;
        this.watermarked = watermarked;
        this.sourceType = sourceType;
        this.quality = quality;
        this.maxSize = maxSize;
        this.preloaded = preloaded;
        // file stays null for a null path, so getFileSizeText then returns an empty string and
        // getUri passes null to UriUtils.fromFile.
        if (this.path != null) {
            file = new File(this.path);
        }
    }

    public ShareInfo(String path, int mediaType) {
        this(path, mediaType, false, false, 0, (byte) 0, 0);
    }

    public ShareInfo(String path, int mediaType, boolean isGif, boolean watermarked, int sourceType, byte quality, int maxSize) {
        this(path, mediaType, isGif, watermarked, sourceType, quality, maxSize, false);
    }

    /**
     * Leaves path and file null and mediaType 0, so isVideo and isGif both return false.
     */
    public ShareInfo() {
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return EditorConfig.getMimeType(mediaType);
    }

    public Uri getUri() {
        return UriUtils.fromFile(file);
    }

    public boolean isVideo() {
        return mediaType == 10;
    }

    public boolean isGif() {
        return mediaType == 3;
    }

    @Override
    public int count() {
        return 0;
    }

    public boolean isWatermarked() {
        return watermarked;
    }

    public int getSourceType() {
        return sourceType;
    }

    public byte getQuality() {
        return quality;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public static ShareInfo fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        final Serializable shareObj = intent.getSerializableExtra("share_info");
        // Returns null both when the extra is missing and when it holds another type.
        if (shareObj != null && shareObj instanceof ShareInfo) {
            return (ShareInfo) shareObj;
        }

        return null;
    }

    public String getFileSizeText() {
        // A file that no longer exists is formatted as a size of 0 instead of failing.
        if (file != null)
            return BitmapLoader.formatFileSize((file.exists()) ? file.length() : 0);
        return "";
    }

    public int getRetryCount() {
        return retryCount;
    }

    public byte getStatus() {
        return status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPreloaded() {
        return preloaded;
    }
}
