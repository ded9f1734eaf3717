/*
 * Holds process-wide editor state in static fields and answers mode questions from it. Most
 * helpers compare editMode with fixed mode numbers, and several also ask the ImageContainer
 * singleton whether batch processing, video grid or meme layout is active. isLayoutTestEnabled and
 * isFeatureAvailable add remote config and app preferences to that answer. Values last for the
 * life of the process until some caller overwrites them.
 */
package com.bravonex.app.common;

import android.graphics.Bitmap;

import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.prefs.AppPrefs;

public class EditorConfig {

    public static boolean sGuideline;
    public static boolean is_request_grid;
    /**
     * -1 matches none of the cases in getMimeType, which maps it to image/jpeg.
     */
    public static int s_output_format = -1;
    public static Boolean sThreadFlag;
    /**
     * ARGB_8888 uses four bytes per pixel, so a 720 by 1280 bitmap takes 3,686,400 bytes.
     */
    public static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    public static long sFrameDelayMs = 500L;
    public static int sMaxCount = 5;
    public static int sThumbnailCount = 5;
    public static int gridSize = 0;
    public static boolean sBackgroundRemoved = false;
    public static boolean sBackgroundRemovedActivity = false;
    public static int itemContentIndex = 0;
    public static boolean s_is_display_add_page = false;
    public static boolean is_add_page_enabled = false;
    /**
     * 720 by 1280 is a 9:16 portrait frame, and the preview fields start at the same size.
     */
    public static int sOutputWidth = 720;
    public static int sOutputHeight = 1280;
    public static int previewWidth = 720;
    public static int previewHeight = 1280;
    // current edit mode, see getModeSuffix for the known values
    public static int editMode = 0;
    public static boolean ad_is_shown = false;
    public static int preImageClickTime = 0;
    public static boolean s_page_lock_tag = false;
    public static boolean sToolTipsShown = false;
    public static boolean sEditPageBlur = false;
    public static boolean s_image_text_editing = false;
    public static boolean sVideoThumbnailMode = false;
    public static int s_camera_stitch_item_index = 0;
    public static boolean s_fit_mode = true;
    public static boolean s_ink_change_bk = false;
    public static boolean s_ink_unsplash_bk = false;
    public static boolean s_ink_stock_bk = false;
    public static int s_layout_count = 0;
    public static int s_border_width = 0;
    private static boolean sProcessing = false;
    private static String sTempSdCardPath = "";
    public static int animationItemPosition = 0;
    public static String sStickerNameKey = "get_sticker_name";
    public static int modeGrid = 0;
    /**
     * isVideoMode, isImageMode, isMemeMode and isMemeWithVideo read these non-final fields, while
     * the other mode checks compare editMode with literal numbers, so reassigning a field changes
     * only the first group.
     */
    public static int MODE_NONE = -1;
    public static int MODE_FREE = 1;
    public static int MODE_WIDE = 2;
    public static int MODE_HIGH = 3;
    public static int MODE_TEMPLATE = 4;
    public static int MODE_SINGLE = 5;
    public static int MODE_VIDEO = 6;
    public static int MODE_CAMERA_SELFIE = 7;
    public static int MODE_VIDEO_SINGLE_EDIT = 9;
    public static int MODE_PATTERN = 14;
    public static int MODE_MEME = 15;
    public static int modeInvalid = -1;
    // false while a change is in progress that undo does not cover
    public static boolean isUndoEnabled = true;
    private static boolean sRestoring = false;
    private static byte sSourceType = 0;

    /** Cleared when the result page starts a new edit. */
    public static boolean isVideoMode = false;

    /**
     * Reads editMode, not the isVideoMode field above: with editMode 6 or 9 it returns true even
     * while that field is false.
     */
    public static boolean isVideoMode() {
        int mode = editMode;
        return mode == MODE_VIDEO || mode == MODE_VIDEO_SINGLE_EDIT;
    }

    public static boolean isFreeLayoutMode() {
        int mode = editMode;
        // Modes 11, 18 and 20 have no named constant here; in getModeSuffix 18 falls to the
        // default suffix and 20 gives "_CUSTOM_GRID". Mode 5 also counts as image mode.
        return mode == 1 || mode == 5 || mode == 11 || mode == 18 || mode == 20 || mode == 14 || mode == 15;
    }

    /** A single photo is edited (mode 5), not laid out with others. */
    public static boolean isImageMode() {
        return editMode == MODE_SINGLE;
    }

    public static boolean isMemeMode() {
        return editMode == MODE_MEME;
    }

    public static boolean isGridLikeMode() {
        int mode = editMode;
        // editMode starts at 0, so before any mode is set this returns true unless ImageContainer
        // reports batch processing.
        return (mode == 0 || mode == 5 || mode == 20) && !ImageContainer.getInstance().isBatchProcessingMode();
    }

    public static boolean isLayoutTestEnabled() {
        int mode = editMode;
        // For mode 0, support depends on video grid being off; with layout test group 3, editMode
        // 4 gives true, while editMode 6 gives false whatever the group.
        boolean modeSupported = mode != 0
                ? mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 14 || mode == 20
                : !ImageContainer.getInstance().isVideoGridMode();
        return RemoteConfigUtils.getLayoutTestGroup() == 3 && modeSupported;
    }

    public static boolean isFeatureAvailable() {
        // Only a stored switch value of 1 defers to remote config; any other value makes the
        // feature available.
        if (AppPrefs.getInstance().getFeatureSwitch() == 1) {
            return RemoteConfigUtils.isFeatureEnabled();
        }
        return true;
    }

    public static boolean isMemeWithVideo() {
        if (editMode == MODE_MEME) {
            ImageParams[] images = ImageContainer.getInstance().getImages();
            // Only the first image decides; a null or empty array yields false.
            if (images != null && images.length > 0 && images[0].isVideo) {
                return true;
            }
        }
        return false;
    }

    public static void setTempSdCardPath(String path) {
        sTempSdCardPath = path;
    }

    public static String getTempSdCardPath() {
        // Reads the field once, so the null check and the return see the same value; a null stored
        // through setTempSdCardPath comes back as an empty string.
        String path = sTempSdCardPath;
        if (path != null) {
            return path;
        }
        return "";
    }

    public static void setRestoring(boolean restoring) {
        sRestoring = restoring;
    }

    public static boolean isRestoring() {
        return sRestoring;
    }

    public static boolean isMemeLayoutMode() {
        return ImageContainer.getInstance().getMemeLayoutMode() == 1;
    }

    public static String getOuterSpaceTag() {
        // Video grid mode gets its own tag, so callers that key values by the tag keep the two
        // modes apart.
        return ImageContainer.getInstance().isVideoGridMode() ? "OUTER_SPACE_VODEO_GRID" : "OUTER_SPACE";
    }

    public static String getInnerSpaceTag() {
        return ImageContainer.getInstance().isVideoGridMode() ? "INNER_SPACE_VODEO_GRID" : "INNER_SPACE";
    }

    /**
     * In video grid mode the spacing and corner defaults are all zero; otherwise outer and inner
     * spacing start at 0.64 and the corner at 1.45.
     */
    public static float getVertexOuterSpace() {
        return ImageContainer.getInstance().isVideoGridMode() ? 0.0F : 0.64F;
    }

    public static float getVertexInnerSpace() {
        return ImageContainer.getInstance().isVideoGridMode() ? 0.0F : 0.64F;
    }

    public static float getDefaultCornerValue() {
        return ImageContainer.getInstance().isVideoGridMode() ? 0.0F : 1.45F;
    }

    public static boolean isProcessing() {
        return sProcessing;
    }

    public static void setProcessing(boolean processing) {
        sProcessing = processing;
    }

    public static void setSourceType(byte sourceType) {
        sSourceType = sourceType;
    }

    public static String getMimeType(int format) {
        // Only 1, 3 and 10 have their own type: 1 gives image/png, 3 image/gif, 10 video/mp4, and
        // any other value, such as 0, 2 or -1, gives image/jpeg.
        if (format != 1) {
            if (format != 3) {
                if (format != 10) {
                    return "image/jpeg";
                }
                return "video/mp4";
            }
            return "image/gif";
        }
        return "image/png";
    }

    public static String getModeSuffix(int mode) {
        String suffix;
        // 14, 15 and 20 are checked before the switch; any other mode outside 0 to 11, such as 18,
        // gives "_default".
        if (mode != 14) {
            if (mode != 15) {
                if (mode != 20) {
                    switch (mode) {
                        case 0:
                            suffix = "_GRID";
                            break;
                        case 1:
                            suffix = "_FREE";
                            break;
                        case 2:
                            suffix = "_WIDE";
                            break;
                        case 3:
                            suffix = "_HIGH";
                            break;
                        case 4:
                            suffix = "_TEMPLATE";
                            break;
                        case 5:
                            suffix = "_SINGLE";
                            break;
                        case 6:
                            suffix = "_VIDEO";
                            break;
                        case 7:
                            suffix = "_CAMERASELFIE";
                            break;
                        case 8:
                            suffix = "_MOVIE";
                            break;
                        case 9:
                            suffix = "_VIDEOSINGLEEDIT";
                            break;
                        case 10:
                            suffix = "_CAMERASINGLEEDIT";
                            break;
                        case 11:
                            suffix = "_SOCIAL";
                            break;
                        default:
                            suffix = "_default";
                            break;
                    }
                } else {
                    suffix = "_CUSTOM_GRID";
                }
            } else {
                suffix = "_MEME";
            }
        } else {
            suffix = "_PATTERN";
        }
        return suffix;
    }

    /** The package name of the pack a store screen asked the editor's panel to open; "" for none. */
    private static String sourceTag = "";

    public static void setSourceTag(String tag) {
        // A null tag is stored as an empty string, and nothing else assigns the field, so
        // getSourceTag never returns null.
        sourceTag = tag == null ? "" : tag;
    }

    public static String getSourceTag() {
        return sourceTag;
    }
}
