/*
 * Holds the photo and video editor's shared session state in one lazily created instance: the
 * picked images and their per-cell parameters, the layout key, background choices, spacing and
 * corner radius, template data, video music and transitions, and text and sticker items. Most
 * members are plain getters and setters that screens use to pass state to each other. reset()
 * returns most fields to start values for a new collage, and it reads EditorConfig.editMode,
 * isBatchProcessingMode and imageCountTemplate, so those must be set first. Two separate snapshot
 * pairs, videoSingleDateDoSave/videoSingleDateRestore and backupVideoInfo/rollbackToVideoInfo,
 * save and restore background and spacing. Music paths are accepted when they lie under the app
 * storage root or were registered earlier.
 */
package com.bravonex.app.release;

import android.text.TextUtils;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.newhome.model.NewMainPageContent;
import com.bravonex.app.release.filter.interp.ValueInterpolatorHost;
import com.bravonex.app.release.model3.CustomLayoutInfo;
import com.bravonex.app.release.text.TextModes;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.config.ConfigParser;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.config.SetWrapper;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.cloudlib.template.CustomLayoutItem;
import com.bravonex.cloudlib.template.TemplateDetail;
import com.bravonex.cloudlib.template.TextTemplateItem;
import com.bravonex.imagelib.core.state.FilterState;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.videolib.christmas.TransitionType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import de.greenrobot.event.EventBus;
import kotlin.Pair;

/**
 * The constructor is private, so getInstance is the way to reach the one shared object, and every
 * caller sees the same field values.
 */
public class ImageContainer {
    public static final int CNT_TWINKLE_IMAGE = 3;
    /**
     * Fallback layout package key. getLayoutPackageIndex returns it when the field is null, and
     * reset() writes it into both layoutPackageIndex and layoutIndexSaved.
     */
    public static final String DEFAULT_LAYOUT_PKG_INDEX = "DEFAULT_LAYOUT_PKG";
    public static final String DEFAULT_CUSTOM_LAYOUT_PKG_INDEX = "DEFAULT_CUSTOM_LAYOUT_PKG_INDEX";

    private int bgIndex;
    private boolean monitorCrash;
    private int videoTimeFrameInterval;
    private float[] customRatio;
    private boolean multiSelect;
    private String parent;
    private boolean isReset;
    private String folderPath;
    private int scroll_x;
    private int imageCount;
    /**
     * Returned by getCurrentPhotoMVType and set by setPhotoMVType. reset() does not touch it, so a
     * chosen transition carries over to the next session.
     */
    private TransitionType transitionType = TransitionType.OFF;
    private TransitionType[] transitionTypes = null;
    private IFilterInfo filterInfo = null;
    private FilterGroupInfo groupInfo = null;
    /**
     * DEFAULT_ALPHA_PROGRESS is a compile-time constant, so its later declaration is already 100
     * when this initializer runs.
     */
    private int alphaProgress = DEFAULT_ALPHA_PROGRESS;
    private boolean isMulTransition;
    private boolean isbgBlur;
    /**
     * Default video blur size. Neither reset() nor videoDataReset changes it.
     */
    private int blurSize = 15;
    private boolean isVideoGridMode;
    private boolean isMemeMode;
    private String videoGridDecorationPath;
    private int videoGridDecorationOffsetX;
    private int videoGridDecorationOffsetY;

    /**
     * Per-cell image parameters. Loops over this array skip null entries. Its length also steers
     * other getters: a length of 1 makes getInner_space return 0, and more than 15 makes
     * getRandomMode return true.
     */
    private ImageParams[] mImages;
    private ImageParams[] mBackUpImages;

    private String[] imagePaths;
    private int layoutIndex; // 图片布局mode
    /**
     * Written by videoSingleDateDoSave from layoutPackageIndex and read back into
     * layoutPackageIndex, not into layoutIndex, by videoSingleDateRestore.
     */
    private String layoutIndexSaved = null; // 缓存图片布局mode

    private int bgType = 1;
    private int bgShapeIndex = 0;
    private int bgPattenIndex0 = 1;
    private int bgPattenIndex1 = 0;
    private String bgPath = null;
    private String bgPathSrc = null;
    private boolean isBgRepeat;
    private boolean isFullFrameBg;

    private boolean mIsBgChooseImage;

    private boolean mIsNoBg = false;
    /**
     * The same start color is written in the constructor, in reset(), in videoSingleDataReset and
     * into bgColorSaved. Change all of them together, or a reset and a restore will disagree.
     */
    private int bgColor = 0xffffffec;
    private int bgId = 0;

    /**
     * The fields from here through bgColorSaved, together with bgTypeSaved, bgIndexSaved,
     * outer_spaceSaved, corner_radiousSaved and layoutIndexSaved, form the snapshot that
     * videoSingleDateDoSave writes and videoSingleDateRestore reads.
     */
    private int bgShapeIndexSaved = 0;
    private int bgPattenIndex0Saved = 1;
    private int bgPattenIndex1Saved = 0;
    private boolean mIsNoBgSaved = false;
    private int bgColorSaved = 0xffffffec;

    /**
     * Smallest cell side of the current layout. setMinPrecent uses half of it as the ceiling for
     * both the inner and outer spacing.
     */
    private float minPrecent = 100;
    private float inner_space = 0.64f; // 图片当前内间距的比值
    private float outer_space = 0.64f; // 图片当前外间距的比值
    private float corner_radious = 0.f; // 图片当前圆角的大小
    private int frameStyle; // the border tool's frame over the outer spacing (0 none)

    /**
     * Filled only by copyOuter_space, and left untouched by reset(), so it keeps the last copied
     * value across sessions.
     */
    private float outer_space_cp = 0.f; // 图片当前外间距的比值copy版

    /**
     * up_space and down_space are also handed out as bytes scaled by 100 through
     * getUp_spaceUnit100 and getDown_spaceUnit100.
     */
    private float up_space = 0.f;
    private float down_space = 0.f;

    private int bgIndexSaved;

    private float outer_spaceSaved; // 图片外间距
    private float corner_radiousSaved; // 图片当前圆角的大小

    private List<Integer> bgTypeList;
    private float x_inner;
    private float y_inner;

    private float inner_spaceSaved; // 保存的内间距
    private boolean isFitVideoEdit;

    /**
     * Starts true, but reset() sets it to false. getRandomMode ignores it once more than 15 images
     * are loaded.
     */
    private boolean randomMode = true;
    private boolean borderChanged = false;
    private List<ShapePath> savedItems;
    private boolean hasPicBorder;
    /**
     * Set and read as a whole. reset() nulls it together with modeStack and savedItems.
     */
    private SetWrapper<String> randomIndexList;
    private boolean layoutResized = false;
    private Stack<Integer> modeStack;
    private String entryStr;
    private TemplateDetail templateContainer;

    private List<TemplateDetail.TemplateOffsetItem> gridOffsetList;
    private List<List<String>> gridPoints;
    private List<Float> gridScaleList;
    private List<Float> gridRotateList;

    private boolean isSupportScale = false;
    private boolean isSupportLayout = false;

    private List<Doodle> doodleList = null;
    /**
     * doodleWidth and doodleHeight are written as a pair by setDoodleSize. reset() clears
     * doodleList but leaves these sizes.
     */
    private int doodleWidth; // the doodle layer's size its kept strokes were drawn at
    private int doodleHeight;
    private List<String> maskImages = null;
    private List<String> stickerImages = null;
    private List<Map<String, Float>> stikerPos = null;


    private boolean isFreeFull = false;
    private boolean nativeTemplateError = false;
    private boolean isSupportBackground;
    private int gridMode = 0;
    private int selectSwitchMode;
    /**
     * Indexed by image position. isDoFilter treats a null entry, or an index at or past the end,
     * as "no filter".
     */
    private List<TemplateDetail.TemplateTextItem> filterInfos;
    private boolean enterWithGridOnlyOneImage = false;
    /**
     * In-memory meme layout mode. A stored pref of -1 means nothing has been persisted yet, and
     * any other stored value overrides this field in getMemeLayoutMode.
     */
    private int memeLayoutMode = 1;

    private boolean isPaidBg = false;
    private String videoMusicInfo;

    /**
     * The shakeSaved fields down to shakeSavedBgPath are a separate snapshot set only through
     * their setters. reset() does not clear them.
     */
    private String shakeSavedLayoutIndex;
    private int shakeSavedSingleMode;
    private List<ShapePath> shakeSavedItems;
    private int shakeSavedPattenIndex0;
    private int shakeSavedPattenIndex1;
    private boolean shakeSavedRandomMode;
    private int shakeSavedBgColorPos;
    private String shakeSavedWords;
    private float shakeSavedOutSpace;
    private boolean proportionMode = false;
    private float scale;
    private int proportion;
    private boolean shakeSavedBgRepeat;
    private int blurProgress;
    private int bitmapOrientitation;
    private int shakeSavedBgType;
    private String shakeSavedBgPath;
    private int currentImageCount;
    private String currentTemplateName;

    private boolean isWatermarkMode;

    private boolean addCloudPhoto;
    private boolean isCutOut;
    private boolean isChooseVideoOnSingleEdit;
    private boolean isSupportFBAndTwitterRatio;

    private int mImageSelectorTabIndex;
    private List<CustomLayoutInfo> customLayoutInfo;
    private List<CustomLayoutItem> customGridModel;

    private int lastFxApplyEffect;

    private int lastBokehApplyEffect;

    private String pointsStrings;

    /**
     * Null is allowed here. getLayoutPackageIndex maps it back to the default key.
     */
    private String layoutPackageIndex = DEFAULT_LAYOUT_PKG_INDEX;


    private String videoMusicPath;
    private int videoMusicStartTime;
    private boolean videoMusicOff;
    private int bgTypeSaved;
    private boolean videoSingleOnceSaved;

    /**
     * Read by resetImageCount as the image limit when EditorConfig.editMode is 4.
     */
    private int imageCountTemplate;
    private int pattenIndex;
    private boolean isBatchProcessingMode;

    private GridItemInfo selectedLayout;
    private HashMap<Integer, ArrayList<GridItemInfo>> previewLayoutList;
    private NewMainPageContent newMainPageContent;

    private String applyCustomLayoutPackageIndex;

    /**
     * Pairs a package id with its decoder. getGridTemplateDecoder hands out the decoder only for a
     * matching id.
     */
    private Pair<String, ValueInterpolatorHost> applyGridTemplateDecoder;

    private ImageParams singleImage;

    private boolean isVideoGridSequentialPlay = false;

    /**
     * Starts at EditorConfig.modeInvalid. reset() does not set it back.
     */
    private int patternLayoutId = EditorConfig.modeInvalid;

    private StickerItem patternStickerItem = null;

    public List<CustomLayoutItem> getCustomGridModel() {
        return customGridModel;
    }

    public void setCustomGridModel(List<CustomLayoutItem> customGridModel) {
        this.customGridModel = customGridModel;
    }

    public List<CustomLayoutInfo> getCustomLayoutInfo() {
        return customLayoutInfo;
    }

    public void setCustomLayoutInfo(List<CustomLayoutInfo> customLayoutInfo) {
        this.customLayoutInfo = customLayoutInfo;
    }

    public void setWatermarkMode(boolean isSet){
        isWatermarkMode = isSet;
    }

    public boolean isWatermarkMode(){
        return isWatermarkMode;
    }

    /**
     * Canonical paths of music files accepted from outside the app folder. The list is created on
     * the first successful add and never trimmed in this class.
     */
    private List<String> list_authorised_musicInfo = null;
    /**
     * Skips null or missing files. It stores the canonical form so that different spellings of one
     * file match later in isAuthorisedMusic, and it adds a path at most once; a second add of the
     * same file returns at the duplicate check.
     */
    public void addAuthorisedMusicInfo(String apkLinkPath){
        if(apkLinkPath == null){
            return;
        }
        if(!(new File(apkLinkPath).exists())){
            return;
        }
        if(list_authorised_musicInfo == null){
            list_authorised_musicInfo = new ArrayList<>();
        }
        String canonicalPath = apkLinkPath;
        // If canonicalization throws, the raw path is stored instead. A later lookup of that file
        // then matches only if it falls back to the same raw string.
        try{
            canonicalPath = new File(apkLinkPath).getCanonicalPath();
        }catch (Exception e){
            canonicalPath = apkLinkPath;
        }
        // Linear duplicate scan using equals on the canonical strings. Null entries are skipped
        // rather than compared.
        for (String it: list_authorised_musicInfo){
            if(it == null){
                continue;
            }
            if(it.equals(canonicalPath)){
                return;
            }
        }
        list_authorised_musicInfo.add(canonicalPath);
    }

    /**
     * Passes only for authorised files whose path contains either marker substring. The match is
     * case-sensitive.
     */
    public boolean isAPPMusic(final String filePath){
        if(!isAuthorisedMusic(filePath)){
            return false;
        }
        // isAuthorisedMusic returns true for null, so this check is what makes a null path return
        // false here.
        if(filePath == null){
            return false;
        }
        return filePath.contains("LovePhotoGrid") || filePath.contains("love_photo_grid");
    }

    /**
     * A null path counts as authorised. An existing file whose canonical path starts with the
     * canonical storage root is accepted at once. Otherwise the path is looked up in the
     * registered list.
     */
    public boolean isAuthorisedMusic(final String filePath){
        if(filePath == null){
            return true;
        }
        String fPath = filePath;
        try{
            File musicFile = new File(filePath);
            File appSDFile = new File(StoragePaths.getRootDir());
            // A missing music file or a missing storage root returns false right away, so even a
            // registered path is rejected when either does not exist.
            if(!musicFile.exists() || !appSDFile.exists()){
                return false;
            }
            // fPath becomes canonical here. If this or the root lookup throws, the catch below
            // keeps the raw path and the list check runs with it.
            fPath = musicFile.getCanonicalPath();
            // Both sides are canonical paths, so relative segments and links resolve before the
            // prefix test.
            if(fPath.startsWith(appSDFile.getCanonicalPath())){
                return true;
            }
        }catch (Exception e){

        }
        //应用 其他第三方
        if(list_authorised_musicInfo != null && list_authorised_musicInfo.size() > 0){
            // Exact string comparison against the canonical paths stored by
            // addAuthorisedMusicInfo.
            for (String it: list_authorised_musicInfo){
                if(it == null){
                    continue;
                }
                if(it.equals(fPath)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Snapshot slots for backupVideoInfo and rollbackToVideoInfo. They are separate from the
     * ...Saved fields used by the video-single save and restore.
     */
    private int videoBackupBgType;
    private String videoBackupBgPath;
    private boolean videoBackupBgRepeat;
    private int videoBackupBgColor;
    private int videoBackupShapeIndex;
    private int videoBackupBgPattenIndex0;
    private int videoBackupBgPattenIndex1;
    private float videoBackupOuterSpace;
    private float videoBackupCornerRadius;
    /**
     * Copies nine background and spacing values through their getters. Inner spacing, bgIndex and
     * the layout key are not part of this snapshot.
     */
    public void backupVideoInfo(){
        videoBackupBgType = getBgType() ;
        videoBackupBgPath = getBgPath() ;
        videoBackupBgRepeat = isBgRepeat() ;
        videoBackupBgColor = getBgColor() ;
        videoBackupShapeIndex = getBgShapeIndex() ;
        videoBackupBgPattenIndex0 = getBgPattenIndex0();
        videoBackupBgPattenIndex1 = getBgPattenIndex1();
        videoBackupOuterSpace = getOuter_space();
        videoBackupCornerRadius = getCorner_radious();
    }

    /**
     * Restores through the setters, so setCorner_radious posts a CornerRadiusEvent on every
     * rollback. Calling this before any backupVideoInfo writes the int defaults, a null path and 0
     * spacing.
     */
    public void rollbackToVideoInfo(){
        setBgType(videoBackupBgType);
        setBgPath(videoBackupBgPath);
        setBgRepeat(videoBackupBgRepeat);
        setBgColor(videoBackupBgColor);
        setBgShapeIndex(videoBackupShapeIndex);
        setBgPattenIndex0(videoBackupBgPattenIndex0);
        setBgPattenIndex1(videoBackupBgPattenIndex1);
        setOuter_space(videoBackupOuterSpace);
        setCorner_radious(videoBackupCornerRadius);
    }

    private float videoplayratio = 0;

    public void setVideoPlayRatio(float ratio)
    {
        videoplayratio = ratio;
    }

    public float getVideoPlayRatio()
    {
        return videoplayratio;
    }

    public int getScroll_x() {
        return this.scroll_x;
    }

    public void setScroll_x(int x) {
        this.scroll_x = x;
    }

    /**
     * Example: with three entries [x, null, y], index 1 gives false, index 2 gives true and index
     * 5 gives false.
     */
    public boolean isDoFilter(int index) {
        if (filterInfos == null) {
            return false;
        }
        if (index >= filterInfos.size()) {
            return false;
        }
        return filterInfos.get(index) != null;
    }

    public boolean isSupportScale() {
        return isSupportScale;
    }

    public void setSupportScale(boolean isSupportScale) {
        this.isSupportScale = isSupportScale;
    }

    public boolean isSupportLayout() {
        return isSupportLayout;
    }

    public void setSupportLayout(boolean isSupportLayout) {
        this.isSupportLayout = isSupportLayout;
    }

    public List<List<String>> getGridPoints() {
        return gridPoints;
    }

    public void setGridPoints(List<List<String>> gridPoints) {
        this.gridPoints = gridPoints;
    }

    public List<Float> getGridScaleList() {
        return gridScaleList;
    }

    public void setGridScaleList(List<Float> gridScaleList) {
        this.gridScaleList = gridScaleList;
    }

    public List<Float> getGridRotateList() {
        return gridRotateList;
    }

    public void setGridRotateList(List<Float> gridRotateList) {
        this.gridRotateList = gridRotateList;
    }

    public List<TemplateDetail.TemplateOffsetItem> getGridOffsetList() {
        return gridOffsetList;
    }

    public void setGridOffsetList(List<TemplateDetail.TemplateOffsetItem> gridOffsetList) {
        this.gridOffsetList = gridOffsetList;
    }

    public List<Doodle> getDoodleList() {
        return doodleList;
    }

    public void setDoodleList(List<Doodle> doodleList) {
        this.doodleList = doodleList;
    }

    public int getDoodleWidth() {
        return doodleWidth;
    }

    public int getDoodleHeight() {
        return doodleHeight;
    }

    public void setDoodleSize(int width, int height) {
        doodleWidth = width;
        doodleHeight = height;
    }

    public List<String> getMaskImages() {
        return maskImages;
    }

    public void setMaskImages(List<String> maskImages) {
        this.maskImages = maskImages;
    }

    public List<TemplateDetail.TemplateTextItem> getFilterInfo() {
        return filterInfos;
    }

    public void setFilterInfo(List<TemplateDetail.TemplateTextItem> filterInfo) {
        this.filterInfos = filterInfo;
    }

    public List<String> getStickerImages() {
        return stickerImages;
    }

    public void setStickerImages(List<String> stickerImages) {
        this.stickerImages = stickerImages;
    }

    public List<Map<String, Float>> getStikerPos() {
        return stikerPos;
    }

    public void setStikerPos(List<Map<String, Float>> stikerPos) {
        this.stikerPos = stikerPos;
    }

    public boolean isFreeFull() {
        return isFreeFull;
    }

    public void setFreeFull(boolean isFreeFull) {
        this.isFreeFull = isFreeFull;
    }

    public boolean isReset() {
        return isReset;
    }

    public void setReset(boolean isReset) {
        this.isReset = isReset;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getProportion() {
        return this.proportion;
    }

    public void setProportion(int proportion) {
        this.proportion = proportion;
    }

    public boolean getProportionMode() {
        return proportionMode;
    }

    public void setProportionMode(boolean enable) {
        proportionMode = enable;
    }

    /**
     * Overlay items such as text and stickers. setItems drops null entries, and recycleItems
     * releases every item and nulls the list.
     */
    private List<BaseItem> items;
    public List<BaseItem> getItems(){
        return items;
    }
    /**
     * Removes nulls from the caller's own list and then stores that same list by reference. It
     * walks backwards so a removal does not shift entries not yet checked. Example: [a, null, b]
     * becomes [a, b] with one crash report.
     */
    public void setItems(List<BaseItem> list){
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; --i) {
                if (list.get(i) == null) {
                    list.remove(i);
                    CrashReporter.reportException(new Throwable("found null item"));
                }
            }
        }
        this.items = list;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgPattenIndex0() {
        return bgPattenIndex0;
    }

    public void setBgPattenIndex0(int bgPattenIndex0) {
        this.bgPattenIndex0 = bgPattenIndex0;
    }

    public int getBgPattenIndex1() {
        return bgPattenIndex1;
    }

    public void setBgPattenIndex1(int bgPattenIndex1) {
        this.bgPattenIndex1 = bgPattenIndex1;
    }

    public int getBgShapeIndex() {
        return bgShapeIndex;
    }

    public void setBgShapeIndex(int bgShapeIndex) {
        this.bgShapeIndex = bgShapeIndex;
    }

    public boolean isNoBg() {
        return mIsNoBg;
    }

    public void setIsNoBg(boolean isNoBg) {
        mIsNoBg = isNoBg;
    }

    /**
     * Ids up to 6 clear the paid flag. Higher ids leave the flag as it was, so the caller must set
     * it with setIsPaidBackground.
     */
    public void setBackgroundId(int id) {
        bgId = id;
        if (bgId <= 6) {
            setIsPaidBackground(false);
        }
    }

    public void setIsPaidBackground(boolean isPaid) {
        isPaidBg = isPaid;
    }

    public boolean isPaidBg() {
        return isPaidBg;
    }

    public int getBackgroundId() {
        return bgId;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * runs the private constructor once.
     */
    private static class InstanceHolder {
        static final ImageContainer INSTANCE = new ImageContainer();
    }

    public static ImageContainer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Some start values here differ from reset(): multiSelect and isFitVideoEdit start true here
     * but reset() sets both to false.
     */
    private ImageContainer() {
        bgType = 1;
        bgIndex = 0;
        parent = "main_page";
        multiSelect = true;

        videoTimeFrameInterval = 0;
        videoMusicInfo = null;
        videoMusicPath = null;
        videoMusicStartTime = 0;
        videoMusicOff = false;
        videoSingleOnceSaved = false;
        bgIndexSaved=0;
        bgShapeIndexSaved = 0;
        bgPattenIndex0Saved = 1;
        bgPattenIndex1Saved = 0;
        mIsNoBgSaved = false;
        bgColorSaved = 0xffffffec;

        outer_spaceSaved = 0;
        corner_radiousSaved = 0;
        isFitVideoEdit = true;
        scale = 1;
        proportion = 0;
        proportionMode = false;

        memeLayoutMode = 1;
        isPaidBg = false;
    }

    /**
     * Recycles each non-null item, then empties and drops the list, so getItems returns null until
     * setItems is called.
     */
    public void recycleItems(){
        if(items != null){
            for (BaseItem item : items) {
                if(item != null){
                    item.recycle();
                }
            }
            items.clear();
            items = null;
        }
    }

    /**
     * Prepares a new collage session. Several fields survive it: the shakeSaved snapshot, the
     * video backup slots, the text background map, the meme mode, the batch flag,
     * imageCountTemplate and the cloud-photo flag.
     */
    public void reset() {
        isReset = true;
        EditorActivity.pendingContinue = false; // a new collage, even after a trim that ended without its editor
        EditorActivity.pendingAdd = EditorActivity.ADD_NONE; // nor an add-photo picker left open
        mBackUpImages = null; // with the collage it backed up
        FragmentTextTemplate.Companion.getTextIdList().clear(); // the text templates of the edit report's text_id_count

        // The image array is dropped only in edit modes 4 and 5. In other modes the array stays,
        // and resetImages further down clears each entry's state instead.
        if ((EditorConfig.editMode == 5) || (EditorConfig.editMode == 4)) {
            mImages = null;
        }
        folderPath = null;
        // The count depends on EditorConfig.editMode, isBatchProcessingMode and
        // imageCountTemplate, none of which this method changes, so their current values decide
        // it.
        resetImageCount();
        scroll_x = 0;
        imagePaths = null;
        layoutIndex = 0;
        layoutPackageIndex = DEFAULT_LAYOUT_PKG_INDEX;
        bgPath = null;
        bgPathSrc = null;
        isBgRepeat = false;
        isFullFrameBg = false;
        isSupportScale = false;
        isSupportLayout = false;
        gridPoints = null;
        maskImages = null;
        stickerImages = null;
        stikerPos = null;
        customRatio = null;
        multiSelect = false;
        parent = "main_page";
        bgType = 1;
        bgTypeList = null;
        bgIndex = 0;
        bgShapeIndex = 0;
        bgPattenIndex0 = 1;
        bgPattenIndex1 = 0;
        mIsNoBg = false;
        mIsBgChooseImage = false;
        bgColor = 0xffffffec;
        bgId = 0;
        minPrecent = 100;
        inner_space = 0.64f;
        outer_space = 0.64f;
        corner_radious = 0f;
        frameStyle = 0;
        scale = 1;
        proportion = 0;
        proportionMode = false;
        gridMode = 0;
        selectSwitchMode = 0;
        filterInfos = null;

        // In modes 4 and 5, mImages was nulled above, so this call returns without doing anything.
        resetImages();

        recycleItems();
        videoDataReset();
        isVideoGridMode = false; // each EditorActivity sets it again from its picks
        isVideoGridSequentialPlay = false;
        videoSingleOnceSaved = false;
        // bgType was set to 1 above, so the saved background type also becomes 1.
        bgTypeSaved = bgType;
        bgIndexSaved=0;
        bgShapeIndexSaved = 0;
        bgPattenIndex0Saved = 1;
        bgPattenIndex1Saved = 0;
        mIsNoBgSaved = false;
        bgColorSaved = 0xffffffec;

        outer_spaceSaved = 0;
        inner_spaceSaved = 0;
        up_space = 0;
        down_space = 0;
        corner_radiousSaved = 0;
        isFitVideoEdit = false;

        // Here the saved layout key becomes the default package key, while the constructor leaves
        // it null.
        layoutIndexSaved = DEFAULT_LAYOUT_PKG_INDEX;
        randomMode = false;
        savedItems = null;
        hasPicBorder = true;
        randomIndexList = null;
        layoutResized = false;
        modeStack = null;
        templateContainer = null;
        doodleList = null;

        nativeTemplateError = false;
        borderChanged = false;
        // Also resets the shared filter manager singleton, so filter state from the previous
        // session does not leak into the new one.
        FilterManager.INSTANCE.reset();

        //blur
        blurProgress = 50;

        isChooseVideoOnSingleEdit = false;

        isSupportFBAndTwitterRatio = false;//Facebook 与 Twitter 比例
        resetVideoGridWatermarkParameter();
        setLastFxApplyEffect(0);
        setLastBokehApplyEffect(0);
        setGenericIdFunc(0);
        setGenericId("");
        setSelectedLayout(null);
        setPreviewLayoutList(null);
        setNewMainPageContent(null);
        // Same default that checkHistoryTextItem writes before it scans items.
        textHistoryItem = 2;

    }

    public void setBgIndex(int index) {
        bgIndex = index;
    }

    public int getBgIndex() {
        return bgIndex;
    }

    public String[] getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(String[] imagePaths) {
        this.imagePaths = imagePaths;
    }

    public void setImageCount(int count) {
        Logger.debug("setImageCount "+count);
        imageCount = count;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setFolderPath(String path) {
        this.folderPath = path;
    }

    public String getFolderPath() {
        return this.folderPath;
    }

    /**
     * Reports each null entry to the crash reporter but keeps it. The array itself is stored as
     * given, nulls included.
     */
    public void setImages(ImageParams[] images) {
        if (images != null && images.length > 0){
            try{
                for (int i=0;i<images.length;++i){
                    if (images[i] == null){
                        CrashReporter.reportException(new Throwable("images-list has null item, pos = "+i));
                    }
                }
            }catch (Exception e){
                CrashReporter.reportException(e);
            }
        }
        this.mImages = images;
    }

    public ImageParams[] getImages() {
        return mImages;
    }

    /**
     * Returns 0 rather than failing when no images are set.
     */
    public int getImagesCount() {
        return mImages!= null?mImages.length:0;
    }

    public void setBackUpImages(ImageParams[] backUpImages){
        this.mBackUpImages = backUpImages;
    }

    public ImageParams[] getBackUpImages(){
        return mBackUpImages;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getParent() {
        return this.parent;
    }

    public float getMinPrecent() {
        return minPrecent;
    }

    /** The smallest cell side of a new layout; spacing set for wider cells is cut to it. */
    public void setMinPrecent(float precent) {
        this.minPrecent = precent;
        // Lowers spacing and never raises it. Example: precent 1.0 gives a limit of 0.5, so an
        // outer space of 0.64 becomes 0.5, while 0.3 stays 0.3.
        if (getOuter_space() > precent / 2) {
            setOuter_space(precent / 2);
        }
        if (getInner_space() > precent / 2) {
            setInner_space(precent / 2);
        }
    }

    /**
     * Returns 0 for a single image or in batch mode without changing the stored inner_space, so
     * the stored value comes back once more images are loaded.
     */
    public float getInner_space() {
        if ((mImages != null && mImages.length == 1)
                || ImageContainer.getInstance().isBatchProcessingMode()) {
            return 0;
        }
        return inner_space;
    }

    public void setInner_space(float space) {
        inner_space = space;
    }

    public float getOuter_space() {
        return outer_space;
    }

    public void setOuter_space(float space) {
        outer_space = space;
    }

    public int getFrameStyle() {
        return frameStyle;
    }

    public void setFrameStyle(int style) {
        frameStyle = style;
    }

    public float getUp_space() {
        return up_space;
    }

    public void setUp_space(float up_space) {
        this.up_space = up_space;
    }

    /**
     * The byte cast holds values up to 1.27. For example, 0.25 becomes 25.
     */
    public byte getUp_spaceUnit100(){
        return (byte)(up_space * 100);
    }

    public byte getDown_spaceUnit100(){
        return (byte)(down_space * 100);
    }

    public float getDown_space() {
        return down_space;
    }

    public void setDown_space(float down_space) {
        this.down_space = down_space;
    }

    public void copyOuter_space(){
        outer_space_cp = outer_space;
    }

    public float getOuter_space_cp() {
        return outer_space_cp;
    }

    public float getCorner_radious() {
        return corner_radious;
    }

    //加入圆角底片变更推送
    public static class CornerRadiusEvent{
        public float radius;
    }
    /**
     * Each call posts a new event on the default EventBus, even when the radius is unchanged.
     * Direct field writes elsewhere in this class, such as the video-single reset and restore,
     * post nothing.
     */
    public void setCorner_radious(float radius) {
        this.corner_radious = radius;
        CornerRadiusEvent event = new CornerRadiusEvent();
        event.radius = radius;
        EventBus.getDefault().post(event);
    }

    public int getGridMode(){
        return gridMode;
    }

    public void setGridMode(int gridMode){
        this.gridMode = gridMode;
    }


    public int getSelectSwitchMode(){
        return selectSwitchMode;
    }

    public void setSelectSwitchMode(int selectSwitchMode){
        this.selectSwitchMode = selectSwitchMode;
    }


    private List<TextTemplateItem> textItems;

    public List<TextTemplateItem> getTextItems() {
        return textItems;
    }

    public void setTextItems(List<TextTemplateItem> textItems) {
        this.textItems = textItems;
    }

    public float[] getCustomRatio() {
        return customRatio;
    }

    public void setCustomRatio(float[] ratio) {
        this.customRatio = ratio;
    }

    // 视频
    public void setTransitionTypeArray(TransitionType[] array) {
        transitionTypes = array;
    }

    public TransitionType[] getTransitionTypeArray() {
        return transitionTypes;
    }

    // 视频多段MV
    public TransitionType getCurrentPhotoMVType() {
        return transitionType;
    }

    public boolean isMulTransition() {
        return isMulTransition;
    }

    public void setVideoFilterInfo(IFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public IFilterInfo getVideoFilterInfo() {
        return filterInfo;
    }

    public void setVideoGroupInfo(FilterGroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public FilterGroupInfo getVideoGroupInfo() {
        return groupInfo;
    }

    public void setVideoAlphaProgress(int alphaProgress) {
        this.alphaProgress = alphaProgress;
    }

    public int getVideoAlphaProgress() {
        return alphaProgress;
    }

    public void setPhotoMVType(TransitionType type) {
        this.transitionType = type;
    }

    public void setVideoBGBlur(boolean isBlur) {
        isbgBlur = isBlur;
    }

    public boolean isVideoBGBlur() {
        return isbgBlur;
    }

    public void setVideoBlurSize(int blurSize) {
        this.blurSize = blurSize;
    }

    public int getVideoBlurSize() {
        return blurSize;
    }

    /**
     * Calls the full ImageParams.reset on each non-null entry. resetImagesWithoutMirror and
     * resetImagesForVideo below use resetTransform and clearAll instead.
     */
    public void resetImages() {
        if (mImages == null) {
            return;
        }
        for (ImageParams image : mImages) {
            if (image != null) {
                image.reset();
            }
        }
    }

    public void resetImagesWithoutMirror() {
        if (mImages == null) {
            return;
        }
        for (ImageParams image : mImages) {
            if (image != null) {
                image.resetTransform();
            }
        }
    }

    public void resetImagesForVideo() {
        if (mImages == null) {
            return;
        }
        for (ImageParams image : mImages) {
            if (image != null) {
                image.clearAll();
            }
        }
    }

    /**
     * Picks the image limit for the current edit mode, stores it and returns it. Modes not listed
     * keep the starting value of 9. Example: mode 5 with batch processing on gives 10, and with it
     * off gives 1.
     */
    public int resetImageCount() {
        imageCount = 9;
        switch (EditorConfig.editMode) {
            case 0:
                imageCount = 15;
                break;
            case 1:
                imageCount = 15;
                break;
            case 2:
                imageCount = 9;
                break;
            case 3:
                imageCount = 9;
                break;
            case 4:
                // Uses whatever imageCountTemplate holds, which is 0 if it was never set.
                imageCount = imageCountTemplate;
                break;
            case 5:
                imageCount = isBatchProcessingMode ? 10 : 1;
                break;
            case 6:
                imageCount = 50;
                break;
            case 8:
            case 11:
            case 15:
            case 18:
                imageCount = 1;
                break;
            case 20:
                imageCount = 15;
                break;
        }
        return imageCount;
    }

    /**
     * Clears the background and spacing for a single video. It leaves bgType, bgPath and
     * layoutPackageIndex as they are. Spacing and radius are written straight to the fields, so no
     * CornerRadiusEvent is posted.
     */
    public void videoSingleDataReset() {
        bgIndex = 0;
        bgShapeIndex = 0;
        bgPattenIndex0 = 1;
        bgPattenIndex1 = 0;
        mIsNoBg = false;
        bgColor = 0xffffffec;

        outer_space = 0;
        corner_radious = 0;

        layoutIndex = 0;
    }

    /**
     * Restores from the ...Saved fields, which hold the constructor or reset() values unless
     * videoSingleDateDoSave ran first. layoutIndex and inner_space are not restored.
     */
    public void videoSingleDateRestore() {
        bgType = bgTypeSaved;
        bgIndex = bgIndexSaved;
        bgShapeIndex = bgShapeIndexSaved;
        bgPattenIndex0 = bgPattenIndex0Saved;
        bgPattenIndex1 = bgPattenIndex1Saved;
        outer_space = outer_spaceSaved;
        mIsNoBg = mIsNoBgSaved;
        bgColor = bgColorSaved;
        corner_radious = corner_radiousSaved;
        layoutPackageIndex = layoutIndexSaved;
    }

    /**
     * Call this before videoSingleDataReset so that videoSingleDateRestore can bring back the
     * user's choices.
     */
    public void videoSingleDateDoSave() {
        bgTypeSaved = bgType;
        bgIndexSaved = bgIndex;
        bgShapeIndexSaved = bgShapeIndex;
        bgPattenIndex0Saved = bgPattenIndex0;
        bgPattenIndex1Saved = bgPattenIndex1;
        mIsNoBgSaved = mIsNoBg;
        bgColorSaved = bgColor;
        outer_spaceSaved = outer_space;
        corner_radiousSaved = corner_radious;

        layoutIndexSaved = layoutPackageIndex;
    }

    /**
     * Clears the frame interval and all music fields in one step. reset() calls it.
     */
    public void videoDataReset() {
        videoTimeFrameInterval = 0;
        videoMusicPath = null;
        videoMusicStartTime = 0;
        videoMusicOff = false;
        videoMusicInfo = null;
    }

    public int getVideoTimeFrameInterval() {
        return videoTimeFrameInterval;
    }

    public void setVideoTimeFrameInterval(int interval) {
        this.videoTimeFrameInterval = interval;
    }

    public String getVideoMusicInfo() {
        return videoMusicInfo;
    }

    public void setVideoMusicInfo(String musicInfo) {
        this.videoMusicInfo = musicInfo;
    }

    public String getVideoMusicPath() {
        return videoMusicPath;
    }

    public void setVideoMusicPath(String musicPath) {
        this.videoMusicPath = musicPath;
    }

    public int getVideoMusicStartTime() {
        return videoMusicStartTime;
    }

    public void setVideoMusicStartTime(int startTime) {
        this.videoMusicStartTime = startTime;
    }

    public boolean getVideoMusicOff() {
        return videoMusicOff;
    }

    public void setVideoMusicOff(boolean musicOff) {
        this.videoMusicOff = musicOff;
    }

    public ImageParams getSingleImage() {
        return singleImage;
    }

    public void setSingleImage(ImageParams singleImage) {
        this.singleImage = singleImage;
    }

    public boolean getVideoSingleOnceSaved(){
        return videoSingleOnceSaved;
    }

    public void setVideoSingleOnceSaved(boolean videoSingleOnceSaved) {
        this.videoSingleOnceSaved = videoSingleOnceSaved;
    }

    public int getImageCountTemplate(){
        return imageCountTemplate;
    }

    public void setImageCountTemplate(int imageCountTemplate) {
        this.imageCountTemplate = imageCountTemplate;
    }

    public int getPattenIndex() {
        return pattenIndex;
    }

    public void setPattenIndex(int pattenIndex) {
        this.pattenIndex = pattenIndex;
    }

    public boolean isFitVideoEdit() {
        return isFitVideoEdit;
    }

    public void setFitVideoEdit(boolean fitVideoEdit) {
        isFitVideoEdit = fitVideoEdit;
    }

    /**
     * Example: 16 images return true even if randomMode was set to false. With 15 or fewer images,
     * the stored flag is returned.
     */
    public boolean getRandomMode() {
        if (mImages != null && mImages.length > 15) {
            return true;
        }
        return randomMode;
    }

    public void setRandomMode(boolean randomMode){
        this.randomMode = randomMode;
    }

    public List<ShapePath> getSavedItems() {
        return savedItems;
    }

    public void setSavedItems(List<ShapePath> items) {
        savedItems = items;
    }

    public String getLayoutIndexSaved() {
        return layoutIndexSaved;
    }

    public void setLayoutIndexSaved(String layoutIndex) {
        layoutIndexSaved = layoutIndex;
    }

    public void setPicBorder(boolean hasBorder) {
        hasPicBorder = hasBorder;
    }

    public boolean isPicBorder(){
        return hasPicBorder;
    }

    public Stack<Integer> getModeStack() {
        return modeStack;
    }

    public void setModeStack(Stack<Integer> modeStack) {
        this.modeStack = modeStack;
    }

    public TemplateDetail getTemplateContainer() {
        return templateContainer;
    }

    public void setTemplateContainer(TemplateDetail templateContainer) {
        this.templateContainer = templateContainer;
    }

    public SetWrapper<String> getRandomIndexList() {
        return randomIndexList;
    }

    public void setRandomIndexList(SetWrapper<String> randomIndexList) {
        this.randomIndexList = randomIndexList;
    }

    public boolean isLayoutResized() {
        return layoutResized;
    }

    public void setLayoutResized(boolean layoutResized) {
        this.layoutResized = layoutResized;
    }

    public boolean isNativeTemplateError() {
        return nativeTemplateError;
    }

    public void setNativeTemplateError(boolean nativeTemplateError) {
        this.nativeTemplateError = nativeTemplateError;
    }

    public String getEntryStr() {
        return entryStr;
    }

    public void setEntryStr(String entryStr) {
        this.entryStr = entryStr;
    }

    public boolean isBorderChanged() {
        return borderChanged;
    }

    public void setBorderChanged(boolean borderChanged) {
        this.borderChanged = borderChanged;
    }

    public String getPointsStrings() {
        return pointsStrings;
    }

    public void setPointsStrings(String pointsStrings) {
        this.pointsStrings = pointsStrings;
    }

    public float getOuter_spaceSaved() {
        return outer_spaceSaved;
    }

    public void setOuter_spaceSaved(float outer_spaceSaved) {
        this.outer_spaceSaved = outer_spaceSaved;
    }

    public float getCorner_radiousSaved() {
        return corner_radiousSaved;
    }

    public void setCorner_radiousSaved(float corner_radiousSaved) {
        this.corner_radiousSaved = corner_radiousSaved;
    }

    public float getInner_spaceSaved() {
        return inner_spaceSaved;
    }

    public void setInner_spaceSaved(float inner_space) {
        this.inner_spaceSaved = inner_space;
    }

    public float getX_inner() {
        return x_inner;
    }

    public void setX_inner(float x_inner) {
        this.x_inner = x_inner;
    }

    public float getY_inner() {
        return y_inner;
    }

    public void setY_inner(float y_inner) {
        this.y_inner = y_inner;
    }

    /**
     * Clears the group only on images whose group is the same object as the given one (reference
     * equality) and that have no custom name. Each cleared image also gets a fresh FilterState.
     */
    public void resetImageGlobalFilter(FilterGroupInfo circulateFilterGroup) {
        if (mImages == null) return;
        for (int count = 0; count < mImages.length; count++) {
            if (mImages[count] != null && mImages[count].currentGroup == circulateFilterGroup &&
                    mImages[count].getCustomName() == null) {
                mImages[count].currentGroup = null;
                mImages[count].cropParams = new FilterState();
            }
        }
    }

    public String getShakeSavedLayoutIndex() {
        return shakeSavedLayoutIndex;
    }

    public void setShakeSavedLayoutIndex(String shakeSavedLayoutIndex) {
        this.shakeSavedLayoutIndex = shakeSavedLayoutIndex;
    }

    public String getShakeSavedWords() {
        return shakeSavedWords;
    }

    public void setShakeSavedWords(String shakeSavedWords) {
        this.shakeSavedWords = shakeSavedWords;
    }

    public int getShakeSavedSingleMode() {
        return shakeSavedSingleMode;
    }

    public void setShakeSavedSingleMode(int shakeSavedSingleMode) {
        this.shakeSavedSingleMode = shakeSavedSingleMode;
    }

    public int getShakeSavedBgColorPos() {
        return this.shakeSavedBgColorPos;
    }

    public void setShakeSavedBgColorPos(int pos){
        this.shakeSavedBgColorPos = pos;
    }

    public int getShakeSavedPattenIndex0() {
        return this.shakeSavedPattenIndex0;
    }

    public void setShakeSavedPattenIndex0(int index){
        this.shakeSavedPattenIndex0 = index;
    }


    public int getShakeSavedPattenIndex1() {
        return this.shakeSavedPattenIndex1;
    }

    public void setShakeSavedPattenIndex1(int index){
        this.shakeSavedPattenIndex1 = index;
    }


    public boolean getShakeSavedRandomMode() {
        return shakeSavedRandomMode;
    }

    public void setShakeSavedRandomMode(boolean shakeSavedRandomMode) {
        this.shakeSavedRandomMode = shakeSavedRandomMode;
    }

    public List<ShapePath> getShakeSavedItems() {
        return shakeSavedItems;
    }

    public void setShakeSavedItems(List<ShapePath> shakeSavedItems) {
        this.shakeSavedItems = shakeSavedItems;
    }

    public float getShakeSavedOutSpace() {
        return shakeSavedOutSpace;
    }

    public void setShakeSavedOutSpace(float shakeSavedOutSpace) {
        this.shakeSavedOutSpace = shakeSavedOutSpace;
    }

    public void setBlurProgress(int blurProgress) {
        this.blurProgress = blurProgress;
    }

    public int getBlurProgress() {
        return blurProgress;
    }

    public int getBitmapOrientitation() {
        return bitmapOrientitation;
    }

    public void setBitmapOrientitation(int orientation) {
        this.bitmapOrientitation = orientation;
    }

    public int getBgType() {
        return bgType;
    }

    public void setBgType(int bgType) {
        this.bgType = bgType;
    }

    public int getShakeSavedBgType(){
        return shakeSavedBgType;
    }

    public void setShakeSavedBgType(int type){
        this.shakeSavedBgType = type;
    }
    public String getShakeSavedBgPath() {
        return shakeSavedBgPath;
    }

    public void setShakeSavedBgPath(String path) {
        this.shakeSavedBgPath = path;
    }

    public String getBgPath() {
        return bgPath;
    }

    public void setBgPath(String bgPath) {
        this.bgPath = bgPath;
    }

    public String getBgPathSrc() {
        return bgPathSrc;
    }

    public void setBgPathSrc(String bgPathSrc) {
        this.bgPathSrc = bgPathSrc;
    }

    public boolean isShakeSavedBgRepeat(){
        return shakeSavedBgRepeat;
    }

    public void setShakeSavedBgRepeat(boolean shakeSavedBgRepeat) {
        this.shakeSavedBgRepeat = shakeSavedBgRepeat;
    }

    public boolean isBgRepeat() {
        return this.isBgRepeat;
    }

    public boolean isFullFrameBg() {
        return this.isFullFrameBg;
    }

    public void setBgRepeat(boolean isRepeat) {
        this.isBgRepeat = isRepeat;
    }

    public void setFullFrameBg(boolean isFullFrame) {
        this.isFullFrameBg = isFullFrame;
    }

    public boolean isSupportBackground() {
        return isSupportBackground;
    }

    public void setSupportBackground(boolean isSupportBackground) {
        this.isSupportBackground = isSupportBackground;
    }

    public List<Integer> getBgTypeList(){
        return bgTypeList;
    }

    public void setBgTypeList(List<Integer> bgTypeList){
        this.bgTypeList = bgTypeList;
    }

    public boolean isMonitorCrash() {
        return monitorCrash;
    }

    public void setMonitorCrash(boolean isMonitor) {
        this.monitorCrash = isMonitor;
    }

    public boolean isVideoGridMode(){
        return this.isVideoGridMode;
    }

    public void setVideoGridMode(boolean isVideoGrid){
        this.isVideoGridMode = isVideoGrid;
    }

    //meme
    public boolean isMemeMode(){
        return this.isMemeMode;
    }

    public void setMemeMode(boolean isMemeMode){
        this.isMemeMode = isMemeMode;
    }

    /**
     * video add decoration pic or text
     */
    public void setVideoGridDecorationParameter(String imagePath,int offsetX , int offsetY){
        videoGridDecorationPath = imagePath;
        videoGridDecorationOffsetX = offsetX;
        videoGridDecorationOffsetY = offsetY;
    }

    public void resetVideoGridWatermarkParameter(){
        videoGridDecorationPath = null;
        videoGridDecorationOffsetX = 0;
        videoGridDecorationOffsetY = 0;
    }

    public String getVideoGridDecorationPath(){
        return videoGridDecorationPath;
    }

    public int getVideoGridDecorationOffsetX(){
        return videoGridDecorationOffsetX;
    }

    public int getVideoGridDecorationOffsetY(){
        return videoGridDecorationOffsetY;
    }

    /**
     * Counts the non-null entries whose hasExtra() is true. Null entries and plain images add
     * nothing.
     */
    public int getVideoCount(){
        int count = 0;
        if(mImages != null){
            for(ImageParams params : mImages){
                if(params != null && params.hasExtra()){
                    ++count;
                }
            }
        }
        return count;
    }

    public void setVideoGridSequentialPlay(boolean videoGridSequentialPlay) {
        this.isVideoGridSequentialPlay = videoGridSequentialPlay;
    }

    public boolean getVideoGridSequentialPlay() {
        return isVideoGridSequentialPlay;
    }

    public int getPatternLayoutId() {
        return patternLayoutId;
    }

    public void setPatternLayoutId(int patternLayoutId) {
        this.patternLayoutId = patternLayoutId;
    }

    public StickerItem getPatternStickerItem() {
        return patternStickerItem;
    }

    public void setPatternStickerItem(StickerItem patternStickerItem) {
        this.patternStickerItem = patternStickerItem;
    }

    /**
     * Looks at index 0 alone. A null first entry or one with an empty name gives true, and a null
     * or empty array gives false.
     */
    public boolean isDummyImage() {
        if (mImages == null || mImages.length == 0) {
            return false;
        }

        ImageParams imageParams = mImages[0];

        return imageParams == null || TextUtils.isEmpty(imageParams.name);
    }


    /**
     * A stored pref other than -1 wins and is also cached in the field. With -1, the in-memory
     * value is returned.
     */
    public int getMemeLayoutMode() {

        int memeMode = AppPrefs.getInstance().getMemeLayoutMode();

        if (memeMode != -1) {
            memeLayoutMode = memeMode;
            return memeLayoutMode;
        }

        return memeLayoutMode;
    }

    /**
     * Persists the new mode only if a mode was persisted before. The first save must come from
     * saveMemeLayoutMode.
     */
    public void setMemeLayoutMode(int memeLayoutMode) {
        this.memeLayoutMode = memeLayoutMode;
        if (isMemeLayoutEverSaved()) {
            saveMemeLayoutMode();
        }
    }

    /**
     * Returns to mode 1 only while nothing has been persisted, so a saved user choice survives.
     */
    public void resetMemeLayoutMode() {
        if (!isMemeLayoutEverSaved()) {
            memeLayoutMode = 1;
        }
    }

    public void saveMemeLayoutMode() {
        AppPrefs.getInstance().setMemeLayoutMode(memeLayoutMode);
    }

    private boolean isMemeLayoutEverSaved() {
        return AppPrefs.getInstance().getMemeLayoutMode() != -1;
    }

    public boolean isBgChooseImage() {
        return mIsBgChooseImage;
    }

    public void setBgChooseImage(boolean bgChooseImage) {
        mIsBgChooseImage = bgChooseImage;
    }

    public boolean isCutOut() {
        return isCutOut;
    }

    public void setCutOut(boolean cutOut) {
        isCutOut = cutOut;
    }

    public void setChooseVideoOnSingleEdit(boolean videoOnSingleEdit) {
        isChooseVideoOnSingleEdit = videoOnSingleEdit;
    }

    public boolean isChooseVideoOnSingleEdit(){
        return isChooseVideoOnSingleEdit;
    }

    public boolean isSupportFBAndTwitterRatio(){
        return isSupportFBAndTwitterRatio;
    }

    public void setSupportFBAndTwitterRatio(boolean supportFBAndTwitterRatio){
        isSupportFBAndTwitterRatio = supportFBAndTwitterRatio;
    }

    public int getImageSelectorTabIndex(){
        return mImageSelectorTabIndex;
    }
    public void setImageSelectorTabIndex(int index){
        mImageSelectorTabIndex = index;
    }
    // 上一次 apply 的 filter 套装
    public int getLastFxApplyEffect() {
        return lastFxApplyEffect;
    }

    public void setLastFxApplyEffect(int lastFxApplyEffect) {
        this.lastFxApplyEffect = lastFxApplyEffect;
    }


    // 上一次 apply 的 Bokeh 效果
    public int getLastBokehApplyEffect() {
        return lastBokehApplyEffect;
    }

    public void setLastBokehApplyEffect(int lastBokehApplyEffect) {
        this.lastBokehApplyEffect = lastBokehApplyEffect;
    }

    private static final int DEFAULT_ALPHA_PROGRESS = 100;

    /**
     * Text Background
     */
    public static class TextItemBackgroundInfo {
        /**
         * The constructor assigns every field, so these initial values are replaced on creation.
         */
        public int id = -1;
        public int kind = 1;
        public String text;
        public String fontName;
        public boolean enabled = false;
        public boolean visible = true;
        public int alignment;

        public TextItemBackgroundInfo(int id, int kind, String text, String fontName, boolean enabled, boolean visible, int alignment) {
            this.id = id;
            this.kind = kind;
            this.text = text;
            this.fontName = fontName;
            this.enabled = enabled;
            this.visible = visible;
            this.alignment = alignment;
        }
    }

    /**
     * Keyed by text item id, and putting an id again replaces its entry. reset() does not clear
     * this map; clearTextItemBackgroundInfo does.
     */
    private Map<Integer, TextItemBackgroundInfo> mTextItemBackgroundInfos = new HashMap<>();

    public TextItemBackgroundInfo getTextItemBackgroundInfo(int id) {
        return mTextItemBackgroundInfos.get(id);
    }

    public void setTextItemBackgroundInfo(int id, int kind, String text, String fontName, boolean enabled, boolean visible, int alignment) {
        mTextItemBackgroundInfos.put(id, new TextItemBackgroundInfo(id, kind, text, fontName, enabled, visible, alignment));
    }

    public void clearTextItemBackgroundInfo() {
        mTextItemBackgroundInfos.clear();
    }

    /**
     * reset() sets this to an empty string, not null, and sets genericIdFunc to 0.
     */
    private String genericId;

    public String getGenericId() {
        return genericId;
    }

    public void setGenericId(String genericId) {
        this.genericId = genericId;
    }

    private int genericIdFunc;

    public int getGenericIdFunc() {
        return genericIdFunc;
    }

    public void setGenericIdFunc(int genericIdFunc) {
        this.genericIdFunc = genericIdFunc;
    }

    public String getLayoutPackageIndex() {
        return layoutPackageIndex == null ? DEFAULT_LAYOUT_PKG_INDEX : layoutPackageIndex;
    }

    public void setLayoutPackageIndex(String layoutPackageIndex) {
        this.layoutPackageIndex = layoutPackageIndex;
    }

    public int getCurrentImageCount() {
        return currentImageCount;
    }

    public void setCurrentImageCount(int currentImageCount) {
        this.currentImageCount = currentImageCount;
    }

    public String getCurrentTemplateName() {
        return currentTemplateName;
    }

    public void setCurrentTemplateName(String currentTemplateName) {
        this.currentTemplateName = currentTemplateName;
    }

    /**
     * A one-way flag: this class has no way to clear it, and reset() does not touch it.
     */
    public void setAddCloudPhoto() {
        addCloudPhoto = true;
    }

    public boolean hasAddCloudPhoto() {
        return addCloudPhoto;
    }

    /**
     * True only when the remote flag is on, the edit mode is 0 or 5, multi-select is on and the
     * layout-select dialog setting allows it.
     */
    public boolean isEnableImageSelectWithLayout(){
        return RemoteConfigUtils.isPickPhoto712Enabled()
                && (EditorConfig.editMode == 0
                || EditorConfig.editMode == 5)
                && isMultiSelect()
                && DialogUtils.isLayoutSelectEnabled();
    }

    public void setApplyGridTemplateDecoder(Pair<String, ValueInterpolatorHost> pair) {
        this.applyGridTemplateDecoder = pair;
    }

    /**
     * Returns null when no pair is stored or its id differs from packageId. The stored pair stays
     * in place after a lookup.
     */
    public ValueInterpolatorHost getGridTemplateDecoder(String packageId) {

        if (applyGridTemplateDecoder == null) {
            return null;
        } else if (ConfigParser.equalsSafe(applyGridTemplateDecoder.getFirst(), packageId)) {
            return applyGridTemplateDecoder.getSecond();
        } else {
            return null;
        }
    }

    public String getApplyCustomLayoutPackageIndex() {
        return applyCustomLayoutPackageIndex;
    }

    public void setApplyCustomLayoutPackageIndex(String applyCustomLayoutPackageIndex) {
        this.applyCustomLayoutPackageIndex = applyCustomLayoutPackageIndex;
    }

    public boolean isBatchProcessingMode() {
        return isBatchProcessingMode;
    }

    public void setBatchProcessingMode(boolean batchProcessingMode) {
        isBatchProcessingMode = batchProcessingMode;
    }

    public void setSelectedLayout(GridItemInfo selectedLayout) {
        this.selectedLayout = selectedLayout;

    }

    public GridItemInfo getSelectedLayout() {
        return selectedLayout;
    }

    public void setPreviewLayoutList(HashMap<Integer, ArrayList<GridItemInfo>> previewLayoutList) {
        this.previewLayoutList = previewLayoutList;
    }

    public HashMap<Integer, ArrayList<GridItemInfo>> getPreviewLayoutList() {
        return previewLayoutList;
    }

    public void setNewMainPageContent(NewMainPageContent newMainPageContent){
        this.newMainPageContent = newMainPageContent;
    }

    public NewMainPageContent getNewMainPageContent(){
        return newMainPageContent;
    }

    /**
     * Calls the full reset only on images that carry extra data, such as video clips. Plain images
     * keep their state.
     */
    public void resetVideoData(){
        if(mImages == null){
            return;
        }
        for (int i = mImages.length - 1; i >= 0; i--) {
            ImageParams image = mImages[i];
            if (image != null && image.hasExtra()) {
                image.reset();
            }
        }
    }

    /**
     * Uses 2 by default. checkHistoryTextItem sets it to 1 when a text item in mode three is
     * present.
     */
    private byte textHistoryItem = 2;

    public byte getTextHistoryItem() {
        return textHistoryItem;
    }

    public void setTextHistoryItem(byte textHistoryItem) {
        this.textHistoryItem = textHistoryItem;
    }

    public void checkHistoryTextItem(List<BaseItem> items) {
        // Sets the default first, so a null list or a list with no matching item leaves 2. The
        // loop stops at the first match.
        setTextHistoryItem((byte) 2);
        if (items == null) return;

        for (BaseItem it : items)
            if (it instanceof TextItem && ((TextItem) it).getTextMode() == TextModes.Companion.getModeThree()) {
                setTextHistoryItem((byte) 1);
                break;
            }

    }
}
