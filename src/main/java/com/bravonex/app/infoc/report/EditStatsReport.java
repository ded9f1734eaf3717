/*
 * Builds one analytics event for an edit or share action, which toString renders as
 * ampersand-joined key=value pairs. The static create reads the given ShareInfo and global editor
 * state such as EditorConfig, ImageContainer and ImageLibConfig, then calls the constructor. The
 * constructor reads more state itself, including the ShareSession singleton for ad state, share
 * count, stay time and the interstitial flag. send is the entry point: it ignores a null ShareInfo
 * and otherwise builds the report and calls the inherited send. The static cachedPageType, when
 * non-zero, replaces the mode-derived page type for every later report.
 */
package com.bravonex.app.infoc.report;

import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.cloud.share.newshare.ShareSession;
import com.bravonex.app.common.DeviceInfo;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.newhome.model.NewMainPageContent;
import com.bravonex.app.release.FragmentTextTemplate;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.stat.event.BaseReport;
import com.bravonex.baselib.unsplash.UnsplashConfig;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.imagelib.config.ImageLibConfig;

public class EditStatsReport extends BaseReport {

    /**
     * Shared by every report; 0 means unset, in which case the page type comes from
     * EditorConfig.editMode.
     */
    private static byte cachedPageType;
    private final byte pageType;
    private final byte format;
    private final byte source;
    private final byte act;
    private final int filter;
    private final int reserved;
    private final int wowStyle;
    private final int editFunction;
    private final byte share;
    private final byte editYesNo;
    private final int filterBarChange;
    private final int eyefaceBarChange;
    private final byte eyefaceBarYesNo;
    private final byte instafit;
    private final byte unsplashCount;
    private final byte textIdCount;
    private final byte swipeCount;
    private final byte videoCount;
    private final byte photoCount;
    private final String more;
    private final String shareLabel;
    private final byte face;
    private final String posterId;
    private final byte faceCount;
    private final byte selfie;
    private final byte ratio;
    private final byte toolSource;
    private byte shareState;
    private byte shareIcon;
    private String contentId;
    private byte adState;
    private byte shareCount;
    private short stayTime;
    private byte interstitial;

    /**
     * Every value is captured here, so a report reflects global state when it is built, not when
     * it is sent. For acts outside the list checked at the end, the constructor also calls
     * markSaved on the share session.
     */
    public EditStatsReport(byte pageType, byte format,
            byte source, byte act,
            int filter, int reserved, int wowStyle,
            int editFunction, byte share, byte editYesNo,
            int filterBarChange, int eyefaceBarChange,
            byte eyefaceBarYesNo, byte instafit,
            byte swipeCount, byte videoCount, byte photoCount, String more,
            String shareLabel,
            byte face, String posterId, byte faceCount,
            byte selfie, byte ratio) {
        super();
        this.pageType = pageType;
        this.format = format;
        this.source = source;
        this.act = act;

        this.filter = filter;
        this.reserved = reserved;
        this.wowStyle = wowStyle;
        this.editFunction = editFunction;
        this.share = share;
        this.editYesNo = editYesNo;
        this.filterBarChange = filterBarChange;
        this.eyefaceBarChange = eyefaceBarChange;
        this.eyefaceBarYesNo = eyefaceBarYesNo;
        this.instafit = instafit;
        this.unsplashCount = countUnsplashImages();
        // The number of text ids in the shared text-template list, narrowed to byte.
        this.textIdCount = (byte) (FragmentTextTemplate.Companion.getTextIdList().size());
        this.swipeCount = swipeCount;
        this.videoCount = videoCount;
        this.photoCount = photoCount;
        this.more = more;
        this.shareLabel = shareLabel;
        this.face = face;
        this.posterId = posterId;
        this.faceCount = faceCount;
        this.selfie = selfie;
        this.ratio = ratio;
        // getToolSource reads this.pageType, so this call must stay after the pageType assignment.
        this.toolSource = getToolSource();
        this.contentId = getMainPageContentId();

        // Cancelled and still active gives 2, cancelled and inactive gives 1, and not cancelled
        // gives 3.
        if (ShareSession.getInstance().isCancelled()) {
            if (ShareSession.getInstance().isActive()) {
                adState = 2;
            } else {
                adState = 1;
            }
        } else {
            adState = 3;
        }

        // The session step is offset by 2, e.g. step 0 is reported as 2.
        shareCount = (byte)(ShareSession.getInstance().getStep() + 2);
        // Elapsed time is clamped to at least zero and turned into whole seconds, e.g. 4500 ms
        // becomes 4; the seconds are capped at 32000 before the short cast so long sessions do
        // not wrap, and the check below resets any negative result to zero.
        stayTime = (short) Math.min(Math.max(ShareSession.getInstance().getElapsedMillis(), 0) / 1000, 32000);
        if (stayTime < 0) {
            stayTime = 0;
        }
        stayTime = (short) Math.min(stayTime, 32000);

        interstitial = ShareSession.getInstance().isFinished() ? (byte)1 : 2;

        // Acts 50 and 61 report a stay time of 0, and the other listed acts keep the computed
        // value. Any act outside the list, e.g. 2, marks the share session as saved.
        if ((this.act == 1 || this.act == 3 || this.act == 40 || this.act == 41 || this.act == 42
                || this.act == 50 || this.act == 61 || this.act == 64 || this.act == 67)) {
            if (this.act == 50 || this.act == 61) {
                stayTime = 0;
            }
        } else {
            ShareSession.getInstance().markSaved();
        }
    }

    /**
     * Byte fields print as signed decimals, and poster_style is always sent as 0.
     */
    @Override
    public String toString() {
        return "pagetype=" + pageType
                + "&format=" + format
                + "&source=" + source
                + "&act=" + act
                + "&filter=" + filter
                + "&wow_style=" + wowStyle
                + "&edit_function=" + editFunction
                + "&share=" + share
                + "&edit_y_n=" + editYesNo
                + "&filter_bar_change=" + filterBarChange
                + "&eyeface_bar_change=" + eyefaceBarChange
                + "&eyeface_bar_y_n=" + eyefaceBarYesNo
                + "&instafit=" + instafit
                + "&unsplash_nb=" + unsplashCount
                + "&text_id_count=" + textIdCount
                + "&swipe_nb=" + swipeCount
                + "&video_nb=" + videoCount
                + "&photo_nb=" + photoCount
                + "&more=" + more
                + "&share_label=" + shareLabel
                + "&face=" + face
                + "&poster_style=0"
                + "&poster_id=" + posterId
                + "&face_nb=" + faceCount
                + "&selfie=" + selfie
                + "&ratio=" + ratio
                + "&ad=" + adState
                + "&share_nb=" + shareCount
                + "&staytime=" + stayTime
                + "&interstitial=" + interstitial
                + "&tool_source=" + toolSource
                + "&share_state=" + shareState
                + "&share_icon=" + shareIcon
                + "&content_id=" + contentId
                ;
    }

    /**
     * Shorthand for send with an empty more and shareLabel.
     */
    public static void send(byte act, ShareInfo shareInfo) {
        send(act, shareInfo, "", "");
    }

    public static void send(byte act, ShareInfo shareInfo, String more,
            String shareLabel) {
        // A null ShareInfo sends nothing; past this check create cannot return null.
        if (shareInfo == null) {
            return;
        }

        create(act, shareInfo, more, shareLabel).send();
    }

    /**
     * Returns null only for a null ShareInfo. Several report fields come from ShareInfo getters
     * under different names, e.g. edit_y_n from isWatermarked, edit_function from getSourceType,
     * instafit from getRetryCount and eyeface_bar_y_n from getQuality.
     */
    public static EditStatsReport create(byte act, ShareInfo shareInfo,
            String more,
            String shareLabel) {
        if (shareInfo == null) {
            return null;
        }

        byte format = resolveSourceType(shareInfo);

        int editYesNo = shareInfo.isWatermarked() ? 1 : 0;
        int editFunction = shareInfo.getSourceType();
        byte instafit = (byte) shareInfo.getRetryCount();
        byte share = shareInfo.getStatus();
        byte eyefaceBarYesNo = shareInfo.getQuality();

        // The page type is resolved first because the filter and poster id below depend on it.
        byte pageType = getCachedPageType();
        byte editSource = getEditSource();

        int videoCount = 0;
        int photoCount = 0;
        // Images whose hasExtra is true count as videos and the rest as photos; both counts are
        // later narrowed to byte.
        ImageParams[] images = ImageContainer.getInstance().getImages();
        if (images != null && images.length > 0) {
            for (ImageParams img : images) {
                if (img.hasExtra()) {
                    videoCount++;
                } else {
                    photoCount++;
                }
            }
        }

        int filter = getImageLibValue(pageType);
        int wowStyle = getImageLibCount(false);
        String posterId = getTemplateId(pageType);
        int filterBarChange = ImageLibConfig.filterBarChangeCount;
        int reserved = 0;

        int eyefaceBarChange = getDurationOrDefault(shareInfo);
        // The ShareInfo progress is reported as swipe_nb only for acts 4 through 20 inclusive,
        // otherwise as 0.
        int swipeCount = act >= 4 && act <= 20 ? shareInfo.getProgress() : 0;

        int ratio = getProportionCode();
        byte selfie = 0;
        byte faceCount = 0;
        return new EditStatsReport(
                pageType,
                format,
                editSource,
                act,

                filter,
                reserved,
                wowStyle,
                editFunction,
                share,
                (byte) editYesNo,
                filterBarChange,
                eyefaceBarChange,
                eyefaceBarYesNo,
                instafit,
                (byte) swipeCount,
                (byte) videoCount,
                (byte) photoCount,
                more,
                shareLabel,
                (byte) 0,
                posterId,
                faceCount,
                selfie,
                (byte) ratio
        );
    }

    /**
     * Setting 0 makes getCachedPageType fall back to the edit-mode mapping again.
     */
    public static void setCachedPageType(byte type) {
        cachedPageType = type;
    }

    /**
     * modeGrid 300 yields 44 (300 & 0xff), and values from 128 to 255 become negative bytes, e.g.
     * 200 gives -56. A zero or negative mode gives 0.
     */
    private static byte getEditSource() {
        if (EditorConfig.modeGrid > 0) {
            //ensure mode grid is a byte
            return (byte)(EditorConfig.modeGrid & 0xff);
        }

        return 0;
    }

    public static byte getCachedPageType() {
        return cachedPageType != 0 ? cachedPageType : resolvePageType();
    }

    /**
     * Maps the editor mode to a page type code. Modes 0 and 20 both give 5 when a video was chosen
     * for single edit and 4 otherwise, mode 5 gives 21 in batch processing and 5 otherwise, and
     * any unlisted mode gives 0.
     */
    private static byte resolvePageType() {
        switch (EditorConfig.editMode) {
        case 0:
            if (ImageContainer.getInstance().isChooseVideoOnSingleEdit()) {
                return 5;
            }
            return 4;

        case 6:
            return 6;

        case 1:
            return 7;

        case 2:
        case 3:
            return 9;

        case 4:
            return 8;

        case 11:
            return 11;

        case 14:
            return 12;

        case 15:
            return 13;

        case 5:
            return ImageContainer.getInstance().isBatchProcessingMode() ? (byte)21 : 5;

        case 20:
            if (ImageContainer.getInstance().isChooseVideoOnSingleEdit()) {
                return 5;
            }
            return 4;

        case 18:
            return 17;

        default:
            return 0;

        }
    }

    /**
     * Only page types 1 and 3 report a filter id, each from its own slot in ImageLibConfig. The id
     * is used only when that slot's source and filter are set and the filter type is non-zero;
     * otherwise the result is 0.
     */
    private static int getImageLibValue(byte pageType) {
        switch (pageType) {
        case 3:
            return ImageLibConfig.secondaryFilterSource != null
                    && ImageLibConfig.secondaryFilter != null
                    && ImageLibConfig.secondaryFilter.getFilterType() != 0
                    ? ImageLibConfig.secondaryFilter.getFilterId() : 0;

        case 1:
            return ImageLibConfig.primaryFilterSource != null
                    && ImageLibConfig.primaryFilter != null
                    && ImageLibConfig.primaryFilter.getFilterType() != 0
                    ? ImageLibConfig.primaryFilter.getFilterId() : 0;

        default:
            return 0;
        }
    }

    /**
     * Counted only in edit modes 7 and 10. Counts of 10000 or more are reported as 999 unless
     * add999 is true, which returns the raw count: 12345 gives 999 with false and 12345 with true.
     */
    public static int getImageLibCount(boolean add999) {
        if (EditorConfig.editMode == 7
                || EditorConfig.editMode == 10) {
            return ImageLibConfig.styleCount >= 10000 && !add999 ? 999 : ImageLibConfig.styleCount;
        }

        return 0;
    }

    /**
     * Only page type 8 reports the current template id; every other type sends the string 0.
     */
    private static String getTemplateId(byte pageType) {
        return pageType == 8 ? String.valueOf(
                TemplateUtils.getCurrentTemplateId()) : "0";
    }

    /**
     * Non-zero only in edit modes 7 and 10, matching getImageLibCount.
     */
    public static int getStyleLevel() {
        if (EditorConfig.editMode == 7
                || EditorConfig.editMode == 10) {
            return ImageLibConfig.styleLevel;
        }

        return 0;
    }

    /**
     * A max size of exactly 500, or a null ShareInfo, is reported as 9999; any other value passes
     * through.
     */
    private static int getDurationOrDefault(ShareInfo shareInfo) {
        int duration = shareInfo != null ? shareInfo.getMaxSize() : 500;
        return duration == 500 ? 9999 : duration;
    }

    /**
     * GIF is checked before video, so a ShareInfo flagged as both reports 3.
     */
    private static byte resolveSourceType(ShareInfo shareInfo) {
        if (shareInfo == null) {
            return 0;
        }

        if (shareInfo.isGif()) {
            return 3;
        }

        if (shareInfo.isVideo()) {
            return 1;
        }

        return 2;
    }

    /**
     * Modes 1 and 20 report 17 for proportion 0, where mapProportion would give 1. Otherwise the
     * combined conditions admit only modes 0 and 5, plus mode 10 with a non-zero proportion; every
     * other case gives 0.
     */
    private static int getProportionCode() {
        if (EditorConfig.editMode == 1
                || EditorConfig.editMode == 20) {
            if (ImageContainer.getInstance().getProportion() == 0) {
                return 17;
            }
            return mapProportion();
        }

        if (EditorConfig.editMode != 7
                && (EditorConfig.editMode != 10
                || ImageContainer.getInstance().getProportion() != 0)
                && isSingleEditMode()) {
            return mapProportion();
        }

        return 0;
    }

    private static boolean isSingleEditMode() {
        return EditorConfig.editMode == 0
                || EditorConfig.editMode == 5
                || EditorConfig.editMode == 7
                || EditorConfig.editMode == 10;
    }


    /**
     * Example: proportion 0 is treated as 3 and reported as 1, and -2 as 2 and reported as 20.
     * Values other than -2 and 0 through 20, such as -1 or 21, give 0.
     */
    private static int mapProportion() {
        int proportion = ImageContainer.getInstance().getProportion();
        // -2 and 0 are reported with the codes of proportions 2 and 3
        if (proportion == -2) {
            proportion = 2;
        } else if (proportion == 0) {
            proportion = 3;
        }
        switch (proportion) {
        case 1:
            return 17;
        case 2:
            return 20;
        case 3:
            return 1;
        case 4:
            return 2;
        case 5:
            return 3;
        case 6:
            return 4;
        case 7:
            return 10;
        case 8:
            return 11;
        case 9:
            return 18;
        case 10:
            return 15;
        case 11:
            return 5;
        case 12:
            return 12;
        case 13:
            return 9;
        case 14:
            return 7;
        case 15:
            return 14;
        case 16:
            return 6;
        case 17:
            return 13;
        case 18:
            return 19;
        case 19:
            return 8;
        case 20:
            return 16;

        default:
            return 0;
        }
    }

    /**
     * Missing main-page content is reported as an empty content id.
     */
    private String getMainPageContentId() {
        NewMainPageContent mainPageContent = ImageContainer.getInstance()
                .getNewMainPageContent();
        return mainPageContent != null ? mainPageContent.getContentId() : "";
    }

    /**
     * A device value of -1 falls back to the page-type mapping; any other value, including 0, is
     * used as is.
     */
    private byte getToolSource() {
        byte deviceToolSource = DeviceInfo.getToolSource();
        return deviceToolSource == -1 ? toToolSource(pageType) : deviceToolSource;
    }

    /**
     * Counts images whose name contains the Unsplash download path, skipping null entries. An
     * exception is passed to the crash reporter, and the count reached so far is returned.
     */
    private byte countUnsplashImages() {
        byte count = 0;
        try {
            ImageParams[] images = ImageContainer.getInstance().getImages();
            if (images == null) {
                return count;
            }

            if (images.length > 0) {
                for (int i = 0; i < images.length; i++) {
                    if (images[i] == null) {
                        continue;
                    }

                    String name = images[i].name;
                    if (name
                            .contains(UnsplashConfig.Companion.getDownloadPath())) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.reportException(e);
        }
        return count;
    }

    /**
     * Page types 1 to 10 and 13 map to the same number; any other type, such as 11, 12 or 21,
     * gives 0.
     */
    private static byte toToolSource(int pageType) {
        byte toolSource = 0;
        switch (pageType) {
        case 1:
            toolSource = 1;
            break;

        case 2:
            toolSource = 2;
            break;

        case 3:
            toolSource = 3;
            break;

        case 4:
            toolSource = 4;
            break;

        case 5:
            toolSource = 5;
            break;

        case 6:
            toolSource = 6;
            break;

        case 7:
            toolSource = 7;
            break;

        case 8:
            toolSource = 8;
            break;

        case 9:
            toolSource = 9;
            break;

        case 10:
            toolSource = 10;
            break;

        case 13:
            toolSource = 13;
            break;

        default:
            break;
        }

        return toolSource;
    }

}
