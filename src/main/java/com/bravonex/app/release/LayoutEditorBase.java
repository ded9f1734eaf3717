/*
 * Base class for a collage canvas editor that keeps the canvas background in step with the editor
 * state held in the ImageContainer singleton. It also sets the default cell spacing and turns UI
 * messages into calls on subclass hooks. Each background setter writes the new choice into
 * ImageContainer first and then redraws backgroundView, if there is one, with the same values. The
 * fields bgColor, pattenIndex0, pattenIndex1 and shapeIndex mirror that state. Blurred backgrounds
 * come from BlurHelper, seeded from the first cell's photo or bitmap. Failures go to
 * loaderHandler, which hides progress before the error or payload message is handled. Subclasses
 * provide layout binding, mode switching, offsets and refresh, and must set imageParams before the
 * background is built.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.ErrorDialogs;
import com.bravonex.app.grids.GridLayouts;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.release.drawing.animation.InterpolatorHost;
import com.bravonex.app.release.sticker.wipeout.WipeOutDelegate;
import com.bravonex.app.resources.background.BackgroundResourceHelper;
import com.bravonex.app.resources.background.BackgroundResourceList;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.common.BgColorRegistry;
import com.bravonex.baselib.common.BgItemRegistry;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.purchase.PurchaseHost;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.imagelib.blur.BlurHelper;
import com.bravonex.imagelib.filter.FilterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Subclasses supply the cell views through bindLayout and the abstract hooks. This class owns the
 * background view under those cells and the spacing and background rules shared by every layout.
 */
public abstract class LayoutEditorBase {
    /**
     * One entry per cell. Length 1 is treated as a single photo: only then can a blur background
     * show, and it also changes how applyShape and saveSpacing pick the outer spacing.
     */
    public ImageParams[] imageParams;
    /**
     * Set only when the activity implements PurchaseHost; otherwise getPurchaseState returns null.
     */
    private PurchaseHost purchaseHost;
    private GridLayouts gridLayouts;
    protected RelativeLayout rootLayout;

    protected WipeOutDelegate wipeOutDelegate;

    protected ViewGroup container;
    protected Activity activity;
    protected Handler messageHandler;

    /**
     * Never assigned in this class, so it must be set before sendError, sendPayload,
     * restoreShakeState or handler codes 700 to 703 run; each of these calls sendEmptyMessage on
     * it.
     */
    protected LoaderHandler loaderHandler;
    /**
     * These are the what codes read by messageHandler. Codes 3 and 5 have no case in its switch,
     * so such messages reach default and are dropped.
     */
    protected final int msgReload = 1;
    protected final int msgOffsets = 2;

    @Deprecated
    protected final int msgSpare3= 3;

    protected final int msgRefreshBg = 4;

    @Deprecated
    protected final int msgSpare5 = 5;

    protected final int msgUndo = 6;
    protected final int msgProgress = 7;

    protected LinearLayout bottomBar;
    protected BackgroundImageView backgroundView;
    /**
     * Recorded by addBackgroundUnder and used each time refreshBackground builds a new
     * BackgroundImageView at the canvas size.
     */
    protected int canvasWidth;
    protected int canvasHeight;

    /**
     * Mirrors ImageContainer's background colour. The pattern and resource paths store -20 here
     * alongside the pattern indexes instead of a picked colour.
     */
    protected int bgColor;
    /**
     * pattenIndex0 picks the pattern group and pattenIndex1 the item in it.
     * applyResourceBackground uses group 2 with the basic grid items and group 3 with the shape
     * grid items.
     */
    protected int pattenIndex0, pattenIndex1;
    /**
     * Whether this is 0 or non-zero decides the default outer spacing: 0.64 for 0 and 1.45
     * otherwise, in updateSpacing and applyShape.
     */
    protected int shapeIndex;
    /**
     * One renderer per cell. The first renderer's bitmap is the blur input in
     * refreshBackgroundView and holds back the blur in refreshBackground while it is null.
     */
    protected final ArrayList<CollageItemRenderer> renderers = new ArrayList<>();

    protected List<BaseItem> items = new ArrayList<>();
    protected List<Doodle> doodles = new ArrayList<>();

    protected float baseScale = 1.0f;

    protected PhotoView photoView;
    protected DoodleView doodleView;

    protected int currentIndex;
    protected int[] positions;
    protected int pageIndex;
    protected boolean isBusy;
    protected boolean isCustomized;

    protected int selectedIndex;

    /**
     * Cleared by applyLayout the first time a layout is applied.
     */
    protected boolean isInitial = true;

    /**
     * A single helper, so cancelBlur can stop the request that refreshBackgroundView started.
     */
    private BlurHelper blurHelper = new BlurHelper();

    public LayoutEditorBase(Activity activity) {
        this.activity = activity;
        if (activity instanceof PurchaseHost) {
            purchaseHost = (PurchaseHost) activity;
        }

        // The no-argument Handler binds to the Looper of the thread running this constructor, and
        // every case below runs on that thread. Building the editor on a thread with no Looper
        // throws a RuntimeException.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes from 700 up hide progress on loaderHandler before showing their dialog, so
                // the spinner never stays over an error.
                switch (msg.what) {
                    case msgUndo:
                        onReset();
                        break;
                    case msgOffsets:
                        setOffsets(msg.arg1, msg.arg2);
                        break;
                    case msgProgress:
                        onProgress(msg.arg1);
                        break;
                    case msgReload:
                        onRefresh();
                        break;
                    case msgRefreshBg:
                        onBarToggled(false, false);
                        break;
                    // 702 shows the default error and does not call the callback. 700, 701 and 703
                    // also call onResetRequested and show msg.obj, which the cast requires to be a
                    // String or null.
                    case 702:
                        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
                        ErrorDialogs.showDefaultError(LayoutEditorBase.this.activity);
                        break;
                    case 700: {
                        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
                        if (callback != null) {
                            callback.onResetRequested();
                        }
                        ErrorDialogs.showErrorMessage(LayoutEditorBase.this.activity, (String) msg.obj);
                        break;
                    }
                    case 701: {
                        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
                        if (callback != null) {
                            callback.onResetRequested();
                        }
                        ErrorDialogs.showAlert(LayoutEditorBase.this.activity, (String) msg.obj);
                        break;
                    }
                    case 703: {
                        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
                        if (callback != null) {
                            callback.onResetRequested();
                        }
                        ErrorDialogs.showInfoMessage(LayoutEditorBase.this.activity, (String) msg.obj);
                        break;
                    }

                    // 8212 calls the same hook as msgRefreshBg but with rightBar true, and 8214
                    // acts like msgProgress.
                    case 8212:
                        onBarToggled(false, true);
                        break;

                    case 8213:
                        onLoadComplete();
                        break;

                    case 8214:
                        onProgress(msg.arg1);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Callers get null when the activity does not implement PurchaseHost and must handle that.
     */
    public PurchaseState getPurchaseState() {
        if (purchaseHost != null) {
            return purchaseHost.getPurchaseState();
        }

        return null;
    }

    /**
     * Written by applyLayout. saveShakeState and saveSpacing read it, the latter to look up the
     * layout's position in gridLayouts.
     */
    private String layoutPackage;
    public String getLayoutPackage() {
        return layoutPackage;
    }
    public void setLayoutPackage(String layoutPackage) {
        this.layoutPackage = layoutPackage;
    }


    public GridLayouts getGridLayouts() {
        return gridLayouts;
    }

    public void setGridLayouts(final GridLayouts gridLayouts) {
        this.gridLayouts = gridLayouts;
    }

    public void setWipeOutDelegate(WipeOutDelegate delegate) {
        wipeOutDelegate = delegate;
    }

    public abstract void setItemSelected(int index, boolean selected);
    public abstract void bindLayout(RelativeLayout layout, View.OnTouchListener touchListener, View.OnClickListener clickListener);
    /**
     * No-op by default. messageHandler calls it for msgRefreshBg and 8212.
     */
    public void onBarToggled(boolean visible, boolean rightBar) {}

    /**
     * Returns the same package whatever isShuffle is.
     */
    public String getDefaultPackage(boolean isShuffle) {
        return "DEFAULT_LAYOUT_PKG";
    }

    protected LayoutCallback callback;
    public void setCallback(LayoutCallback callback) {
        this.callback = callback;
    }

    /**
     * Cell views carry ids 1 to n, so with three params ids 1, 2 and 3 are looked up. Views that
     * are missing or are not MaskedImageView are skipped. Nothing runs while the renderer count
     * differs from imageParams.length.
     */
    public void refreshMaskedViews() {
        if (imageParams == null || rootLayout == null || renderers.size() != imageParams.length) {
            return;
        }

        for (int i = 0; i < imageParams.length; i++) {
            View view = rootLayout.findViewById(i + 1);
            if (view instanceof MaskedImageView) {
                ((MaskedImageView)view).updateEdgeFlags();
            }
        }
    }


    /**
     * Resets per-layout state in ImageContainer (template, saved items, grid mode, saved spacing,
     * image transforms) so that the picked package starts fresh. It then records the package here
     * and in the container.
     */
    public void applyLayout(String layoutPackage, boolean isRandom) {
        isInitial = false;

        ImageContainer container = ImageContainer.getInstance();
        // This test must come before setGridMode(0) below, which overwrites the grid mode it
        // reads.
        if (EditorConfig.editMode == 5) {
            if (container.getGridMode() == 2) {
                container.setScale(1.0f);
                container.setProportion(0);
            }
        }

        container.setCurrentTemplateName(null);
        container.setRandomIndexList(null);
        container.setSavedItems(null);

        container.setLayoutResized(false);
        container.resetImagesWithoutMirror();

        container.setGridMode(0);
        container.setOuter_spaceSaved(0.0f);
        container.setInner_spaceSaved(0.0f);
        container.setCorner_radiousSaved(0.0f);
        // Only mode 4 also clears the live spacing values and drops the poster template, whose
        // cells the picked layout replaces; the other modes keep them and clear only the saved ones.
        if (EditorConfig.editMode == 4) {
            container.setOuter_space(0.0f);
            container.setInner_space(0.0f);
            container.setCorner_radious(0.0f);
            container.setTemplateContainer(null);
        }

        container.setLayoutPackageIndex(layoutPackage);
        container.setRandomMode(isRandom);

        // Only a layout picked by hand becomes the saved index. A random pick leaves the last
        // hand-picked one in place.
        if (!isRandom) {
            container.setLayoutIndexSaved(layoutPackage);
        }

        setLayoutPackage(layoutPackage);
    }

    /**
     * The flag is stored before either branch runs. In mode 6, turning it on goes through
     * applyBgColor, which calls this method again with false. That inner call only stores the
     * flag, so the recursion stops there. In other modes the view is toggled directly, and nothing
     * happens if it has not been built yet.
     */
    public void setNoBackground(boolean isNoBg) {
        ImageContainer.getInstance().setIsNoBg(isNoBg);
        if (EditorConfig.editMode == 6) {
            if (isNoBg) {
                applyBgColor(-1);
                switchMode(2);
            }
        } else {
            if (backgroundView != null) {
                backgroundView.setNoBg(isNoBg);
                backgroundView.invalidate();
            }
        }
    }


    /**
     * Lays the canvas background (ImageContainer's colour, pattern, image or blur) and the border
     * tool's frame, at the canvas's size, under the cells of frame.
     */
    protected void addBackgroundUnder(ViewGroup frame, int width, int height) {
        // Stored before refreshBackground, which builds the new view at this size.
        canvasWidth = width;
        canvasHeight = height;
        bgColor = ImageContainer.getInstance().getBgColor();
        pattenIndex0 = ImageContainer.getInstance().getBgPattenIndex0();
        pattenIndex1 = ImageContainer.getInstance().getBgPattenIndex1();
        Bitmap shownBlur = backgroundView != null ? backgroundView.blurBitmap : null; // the blur the canvas showed
        // This replaces backgroundView with a new instance, which is why the old blur bitmap is
        // captured above.
        refreshBackground();
        // Only an EditorActivity supplies a frame style; other activities leave the view's
        // default.
        if (activity instanceof EditorActivity) {
            backgroundView.frameStyle = ((EditorActivity) activity).photoView.frameStyle;
        }
        // refreshBackground blurs only a single photo; a grid's blur is made again here
        if (ImageContainer.getInstance().getBgType() == 2 && backgroundView.getLastBackgroundType() != 2) {
            refreshBackgroundView(true);
        }
        if (ImageContainer.getInstance().getBgType() == 2 && shownBlur != null && backgroundView.blurBitmap == null) {
            backgroundView.setBlurBitmap(shownBlur); // shown until the blur made again is ready
            backgroundView.setBackgroundType(2);
        }
        frame.addView(backgroundView, 0);
    }

    /**
     * Builds a fresh view and picks its type from ImageContainer. Type 1 is a colour or pattern
     * fill. Types 3, 4 and 5 are an image drawn once, tiled or full frame. Type 2 is a blur,
     * allowed only for a single real photo. The caller must add the view to a parent.
     */
    protected void refreshBackground() {
        boolean cutOut = ImageContainer.getInstance().isCutOut();
        int bgType = ImageContainer.getInstance().getBgType();
        backgroundView = new BackgroundImageView(activity, canvasWidth, canvasHeight);
        // Either cut-out or no-background hides the fill.
        backgroundView.setNoBg(cutOut || ImageContainer.getInstance().isNoBg());
        backgroundView.setShapeIndex(shapeIndex);
        backgroundView.updateFill(false, shapeIndex, bgColor, pattenIndex0, pattenIndex1); // the colour under an image too, as the save fills it


        final boolean isVideoGrid = VideoGridUtils.isEnabled();
        final boolean isChooseImage = ImageContainer.getInstance().isBgChooseImage();
        // Blur is forced on only when the video grid is enabled, the saved preference asks for it
        // and the user has not picked a background image, colour or pattern; a picked one takes priority.
        if (isVideoGrid && AppPrefs.getInstance().getBgBlurSingleVideoShow() && !isChooseImage) {
            bgType = 2;
        }



        // Type 1 skips the image lookup entirely.
        if (bgType == 1) {
            backgroundView.setBackgroundType(1);
            backgroundView.updateFill(true, shapeIndex, bgColor, pattenIndex0, pattenIndex1);
        } else {
            // If a stored image file no longer exists, both paths are cleared so later refreshes
            // stop looking for it, and the fill is drawn instead.
            String bgImage = ImageContainer.getInstance().getBgPath();
            boolean hasImage = false;

            if (bgImage != null) {
                if (BitmapLoader.getInstance().exists(bgImage)) {
                    hasImage = true;
                } else {
                    ImageContainer.getInstance().setBgPath(null);
                    ImageContainer.getInstance().setBgPathSrc(null);
                }
            }
            if (hasImage) {
                // Full frame wins over repeat. For example, fullFrame false and repeat true gives
                // type 4, tiled.
                if (ImageContainer.getInstance().isFullFrameBg()) {
                    backgroundView.setBackgroundImage(bgImage, false);
                    backgroundView.setBackgroundType(5);
                } else if (ImageContainer.getInstance().isBgRepeat()) {
                    backgroundView.setBackgroundImage(bgImage, true);
                    backgroundView.setBackgroundType(4);
                } else {
                    backgroundView.setBackgroundImage(bgImage, false);
                    backgroundView.setBackgroundType(3);
                }
            } else {
                backgroundView.setBackgroundType(1);
                backgroundView.updateFill(true, shapeIndex, bgColor, pattenIndex0, pattenIndex1);
            }

            // The image or fill chosen above stays loaded under the blur. With several cells, or a
            // dummy image, the view falls back to its last type.
            if (bgType == 2) {
                // imageParams must be non-null here whenever the blur type is stored.
                if (imageParams.length == 1 && !ImageContainer.getInstance().isDummyImage()) {
                    backgroundView.setBackgroundType(2);
                    if (activity != null) {
                        // With an active filter no blur starts here; refreshBackgroundView can
                        // blur the filtered bitmap instead. A video grid whose first renderer has
                        // no bitmap yet also returns without blurring.
                        if (!FilterManager.INSTANCE.hasActiveFilter()) {
                            if (isVideoGrid && renderers.size() > 0 && renderers.get(0) != null && renderers.get(0).bitmap == null) {
                                return;
                            }

                            // The cast requires the activity to be an EditorActivity; any other
                            // activity throws ClassCastException here.
                            final EditorActivity editor = (EditorActivity)activity;
                            editor.applyBlur(ImageContainer.getInstance().getBlurProgress(), true);
                        }
                    }
                } else {
                    backgroundView.setBackgroundType(backgroundView.getLastBackgroundType());
                }
            }
        }
    }

    /**
     * Container state is written first, so the view and updateSpacing read the new colour. An
     * OutOfMemoryError is reported as error 181 instead of being thrown.
     */
    public void applyBgColor(int color) {
        try {
            setNoBackground(false);
            ImageContainer.getInstance().setCutOut(false);
            ImageContainer.getInstance().setBgChooseImage(true); // picked: the single clip's blur no longer covers it

            bgColor = color;
            ImageContainer.getInstance().setBgType(1);
            ImageContainer.getInstance().setBgColor(color);
            ImageContainer.getInstance().setBgPath(null);
            ImageContainer.getInstance().setBgRepeat(false);
            // 3 is the id this class stores for a plain colour; the pattern branch stores 5 or 6.
            ImageContainer.getInstance().setBackgroundId(3);
            if (backgroundView != null) {
                // The undo flag is cleared only when the view exists.
                EditorConfig.isUndoEnabled = false;
                backgroundView.setBackgroundType(1);
                backgroundView.updateFill(true, shapeIndex, color, pattenIndex0, pattenIndex1);
            }

            // Runs even without a view. It may set default spacing and call switchMode(2).
            updateSpacing();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            sendError(181);
        }
    }

    /**
     * posIndex 1 means one full-frame image: type 5, no repeat. Any other value tiles: for example
     * posIndex 0 gives type 4, repeat true, fullFrame false. No OutOfMemoryError is caught here,
     * and updateSpacing runs only when the view exists.
     */
    public void applyBgImage(String bgImage, int posIndex) {
        setNoBackground(false);
        ImageContainer.getInstance().setCutOut(false);
        ImageContainer.getInstance().setBgChooseImage(true); // picked: the single clip's blur no longer covers it
        ImageContainer.getInstance().setBgPath(bgImage);
        ImageContainer.getInstance().setBgType(posIndex != 1 ? 4 : 5);
        ImageContainer.getInstance().setBgRepeat(posIndex != 1);
        ImageContainer.getInstance().setFullFrameBg(posIndex == 1);
        if (backgroundView != null) {
            EditorConfig.isUndoEnabled = false;

            if (posIndex != 1) {
                backgroundView.setBackgroundImage(bgImage, true);
                backgroundView.setBackgroundType(4);
            } else {
                backgroundView.setBackgroundImage(bgImage, false);
                backgroundView.setBackgroundType(5);
            }

            backgroundView.invalidate();
            updateSpacing();
        }
    }

    /**
     * The stored colour becomes -20 while the two indexes pick the pattern. Groups 2 and 3 set
     * background id 5 or 6; any other group leaves the id as it was. An OutOfMemoryError becomes
     * error 182.
     */
    public void applyBgPattern(int patternIndex0, int patternIndex1) {
        try {
            setNoBackground(false);
            ImageContainer.getInstance().setCutOut(false);
            ImageContainer.getInstance().setBgChooseImage(true); // picked: the single clip's blur no longer covers it
            ImageContainer.getInstance().setBgPath(null);
            ImageContainer.getInstance().setBgRepeat(false);

            pattenIndex0 = patternIndex0;
            pattenIndex1 = patternIndex1;
            bgColor = -20;

            ImageContainer.getInstance().setBgType(1);
            ImageContainer.getInstance().setBgColor(bgColor);
            ImageContainer.getInstance().setBgPattenIndex0(patternIndex0);
            ImageContainer.getInstance().setBgPattenIndex1(patternIndex1);

            if (patternIndex0 == 2) {
                ImageContainer.getInstance().setBackgroundId(5);
            } else if (patternIndex0 == 3) {
                ImageContainer.getInstance().setBackgroundId(6);
            }

            if (backgroundView != null) {
                EditorConfig.isUndoEnabled = false;
                backgroundView.updateFill(true, shapeIndex, bgColor, patternIndex0, patternIndex1);
                backgroundView.setBackgroundType(1);
                backgroundView.invalidate();
            }

            updateSpacing();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            sendError(182);
        }
    }

    /**
     * Changes the canvas shape. When the change moves between shape 0 and any other shape, the
     * outer spacing is also reset and touch is turned off through the callback. An
     * OutOfMemoryError becomes error 183.
     */
    public void applyShape(int shapePos) {
        try {
            ImageContainer.getInstance().setCutOut(false);
            setNoBackground(false);

            // True only when crossing between 0 and non-zero. For example, 0 to 3 gives true,
            // while 2 to 3 and 3 to 3 give false.
            boolean enableExpandCollapse = ((shapeIndex != shapePos) && (shapeIndex == 0 || shapePos == 0));
            shapeIndex = shapePos;
            if (backgroundView != null) {
                backgroundView.updateFill(false, shapePos, bgColor, pattenIndex0, pattenIndex1);
            }

            ImageContainer.getInstance().setBgShapeIndex(shapePos);

            // This runs before the block below, which can overwrite the outer space it just set.
            updateSpacing();

            if (enableExpandCollapse) {
                // A single photo with no outer space gets 0 or 1.45 without saving a preference.
                // Every other case gets 0.64 or 1.45 and also saves it.
                if (imageParams != null && imageParams.length == 1 && ImageContainer.getInstance().getOuter_space() <= 0.0f) {
                    if (shapePos == 0) {
                        ImageContainer.getInstance().setOuter_space(0.0f);
                    } else {
                        ImageContainer.getInstance().setOuter_space(1.45f);
                    }
                } else {
                    if (shapePos == 0) {
                        ImageContainer.getInstance().setOuter_space(0.64f);
                        saveSpacing(EditorConfig.getOuterSpaceTag(), 0.64f);
                    } else {
                        ImageContainer.getInstance().setOuter_space(1.45f);
                        saveSpacing(EditorConfig.getOuterSpaceTag(), 1.45f);
                    }
                }
                // The callback must be set whenever the shape crosses 0, or this throws
                // NullPointerException.
                callback.setTouchEnabled(false);
            } else {
                if (backgroundView != null) {
                    backgroundView.invalidate();
                }
            }
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            sendError(183);
        }
    }

    /**
     * Copies the current background into the shake slots first, so restoreShakeState can bring it
     * back. It then picks a random colour or a random downloadable background with equal odds.
     * backgroundView must exist. An OutOfMemoryError becomes error 184.
     */
    public void randomizeBackground() {
        try {

            final ImageContainer container = ImageContainer.getInstance();
            container.setCutOut(false);

            container.setShakeSavedBgType(container.getBgType());
            container.setShakeSavedBgPath(container.getBgPath());
            container.setShakeSavedBgRepeat(container.isBgRepeat());

            container.setShakeSavedBgColorPos(bgColor);
            container.setShakeSavedPattenIndex0(pattenIndex0);
            container.setShakeSavedPattenIndex1(pattenIndex1);

            setNoBackground(false);
            Random random = new Random();

            if (random.nextInt(2) == 0) {
                int[] colors = BgColorRegistry.COLORS;
                int colorIdx = random.nextInt(colors.length);

                int color = colors[colorIdx];
                // A registry entry of -1 is stored and drawn as -20.
                if (color == -1) {
                    color = -20;
                }

                bgColor = color;
                container.setBgColor(bgColor);
                container.setBackgroundId(3);

                backgroundView.setBackgroundType(1);
                // Shape 0 is passed here, not the current shapeIndex.
                backgroundView.updateFill(true, 0, bgColor, pattenIndex0, pattenIndex1);
                backgroundView.invalidate();
            } else {

                // A cached list is used at once. Otherwise the list is fetched, then applied and
                // cached on the view's thread through post. A failed fetch leaves the background
                // unchanged.
                final BackgroundResourceList list = BackgroundResourceManager.getInstance().getResourceList();
                if (list != null) {
                    applyResourceBackground(list);
                } else {
                    BackgroundResourceManager.getInstance().fetchRemote(2, 0, 20, true, BackgroundResourceList.class, new ResourceListener<BackgroundResourceList>() {
                        @Override
                        public void onSuccess(final BackgroundResourceList list) {
                            // If the view is gone when the list arrives, the list is neither
                            // applied nor cached.
                            if (backgroundView != null) {
                                backgroundView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyResourceBackground(list);
                                        BackgroundResourceManager.getInstance().setResourceList(list);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinish() {
                            // do nothing
                        }

                        @Override
                        public void onError(int code, Exception e) {
                            // do nothing
                        }
                    });
                }

            }

        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            sendError(184);
        }
    }

    /**
     * Only entries with state 2 or 3 are candidates, and one is picked at random. The two pattern
     * packages choose a random item from their grid registry; any other package chooses a random
     * file from its archive and tiles it as type 4.
     */
    private void applyResourceBackground(BackgroundResourceList list) {
        BackgroundResourceList resourceList = new BackgroundResourceList();
        Random random = new Random();
        for (BeiJingResourcesInfo info : list) {
            if (info.archieveState == 2 ||
                    info.archieveState == 3) {
                resourceList.add(info);
            }
        }
        
        // When no entry in the list has archieveState 2 or 3, or the list from the manager is
        // empty, the background is left as it was.
        if (resourceList.size() == 0) {
            return;
        }
        bgColor = -20;
        ImageContainer.getInstance().setBgColor(bgColor);
        // nextInt(size) gives an index from 0 to size minus 1. The empty case has already returned
        // above.
        BeiJingResourcesInfo info = resourceList.get(random.nextInt(resourceList.size()));
        if ("bg_p1".equals(info.packageName)) {
            int index = random.nextInt(BgItemRegistry.Companion.getBasicGridItems().length);
            pattenIndex0 = 2;
            pattenIndex1 = index;

            ImageContainer.getInstance().setBgPattenIndex0(pattenIndex0);
            ImageContainer.getInstance().setBgPattenIndex1(pattenIndex1);
            ImageContainer.getInstance().setBackgroundId(5);

            backgroundView.setBackgroundType(1);
            backgroundView.updateFill(true, 0, bgColor, pattenIndex0, pattenIndex1);
            backgroundView.invalidate();
        } else if ("bg_p2".equals(info.packageName)) {
            int index = random.nextInt(BgItemRegistry.Companion.getShapeGridItems().length);
            pattenIndex0 = 3;
            pattenIndex1 = index;

            ImageContainer.getInstance().setBgPattenIndex0(pattenIndex0);
            ImageContainer.getInstance().setBgPattenIndex1(pattenIndex1);
            ImageContainer.getInstance().setBackgroundId(6);

            backgroundView.setBackgroundType(1);
            backgroundView.updateFill(true, 0, bgColor, pattenIndex0, pattenIndex1);
            backgroundView.invalidate();
        } else {
            // archivesContent must be non-empty; nextInt(0) throws IllegalArgumentException.
            int index = random.nextInt(info.archivesContent.length);
            String packageDir = BackgroundResourceHelper.getPackageDir(info.packageName);
            String imagePath = packageDir + info.archivesContent[index];

            ImageContainer.getInstance().setBgPath(imagePath);
            try {
                // The paid flag sits in the same try, so a non-numeric id skips it and leaves the
                // earlier flag in place.
                ImageContainer.getInstance().setBackgroundId(Integer.valueOf(info.id));
                ImageContainer.getInstance().setIsPaidBackground(ResourceStateUtils.isProductType(info));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            backgroundView.setBackgroundType(4);
            backgroundView.setBackgroundImage(imagePath, true);
            backgroundView.invalidate();
        }
    }

    /**
     * Records the layout, random mode, outer space and each renderer's template for a later
     * restore. Null renderers are skipped. If no template was collected, the previously saved list
     * is kept.
     */
    protected void saveShakeState() {
        if (renderers == null || renderers.size() == 0) {
            return;
        }
        final ImageContainer container = ImageContainer.getInstance();
        container.setShakeSavedLayoutIndex(getLayoutPackage());
        container.setShakeSavedRandomMode(container.getRandomMode());
        container.setShakeSavedOutSpace(container.getOuter_space());

        final List<ShapePath> items = new ArrayList<>();
        for (CollageItemRenderer renderer : renderers) {
            if (renderer != null) {
                items.add(renderer.template);
            }
        }
        if (items.size() > 0) {
            ImageContainer.getInstance().setShakeSavedItems(items);
        }
    }

    /**
     * Saved types 3, 4 and 5 restore the image: tiled when repeat was saved, otherwise full frame
     * or drawn once depending on the current full-frame flag. Any other saved type restores the
     * colour and pattern as a type 1 fill with shape 0.
     */
    protected void restoreShakeState() {
        ImageContainer container = ImageContainer.getInstance();


        int type = container.getShakeSavedBgType();
        boolean photoBack = (type == 3 || type == 4 || type == 5);

        if (photoBack) {
            loaderHandler.sendEmptyMessage(LoaderHandler.MSG_SHOW_PROGRESS);
            backgroundView.setIsNotShape(true);
            if (ImageContainer.getInstance().isShakeSavedBgRepeat()) {
                ImageContainer.getInstance().setBgRepeat(true);
                backgroundView.setBackgroundImage(container.getShakeSavedBgPath(), true);
                backgroundView.setBackgroundType(4);
            } else {
                ImageContainer.getInstance().setBgRepeat(false);
                backgroundView.setBackgroundImage(container.getShakeSavedBgPath(), false);
                if (ImageContainer.getInstance().isFullFrameBg()) {
                    backgroundView.setBackgroundType(5);
                } else {
                    backgroundView.setBackgroundType(3);
                }
            }

            backgroundView.invalidate();
            loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        } else {
            bgColor = container.getShakeSavedBgColorPos();
            pattenIndex0 = container.getShakeSavedPattenIndex0();
            pattenIndex1 = container.getShakeSavedPattenIndex1();

            container.setBgColor(bgColor);
            container.setBgPattenIndex0(pattenIndex0);
            container.setBgPattenIndex1(pattenIndex1);

            backgroundView.setBackgroundType(1);
            backgroundView.updateFill(true, 0, bgColor, pattenIndex0, pattenIndex1);
            backgroundView.invalidate();
        }
    }

    /**
     * Acts only when both inner and outer spacing are 0, so spacing the user set is never
     * replaced. Every path except mode 4 ends in switchMode(2).
     */
    protected void updateSpacing() {
        if (ImageContainer.getInstance().getInner_space() > 0.0f ||
                ImageContainer.getInstance().getOuter_space() > 0.0f) {
            return;
        }

        switch (EditorConfig.editMode) {
            case 4:
                return;

            // In mode 5, outer space becomes 1.45 when the grid mode is 2 or the shape is
            // non-zero, and 0 otherwise.
            case 5:
                if (ImageContainer.getInstance().getGridMode() != 2 &&
                        shapeIndex == 0) {
                    ImageContainer.getInstance().setOuter_space(0.0f);
                } else {
                    ImageContainer.getInstance().setOuter_space(1.45f);
                }
                break;

            // In mode 6 without fit, nothing changes, but switchMode(2) still runs.
            case 6:
                if (ImageContainer.getInstance().isFitVideoEdit()) {
                    ImageContainer.getInstance().setOuter_space(1.45f);
                }
                break;

            case 9:
                if (ImageContainer.getInstance().isFitVideoEdit()) {
                    ImageContainer.getInstance().setOuter_space(1.45f);
                } else {
                    ImageContainer.getInstance().setOuter_space(0.0f);
                }
                break;

            case 15:
                ImageContainer.getInstance().setOuter_space(0.0f);
                break;

            // For example, shapeIndex 0 and grid mode 1 give outer 0.64 and inner 0.64, both saved
            // as preferences. Grid mode 4 leaves both at 0.
            default:
                if (ImageContainer.getInstance().getGridMode() != 4) {
                    if (shapeIndex != 0) {
                        ImageContainer.getInstance().setOuter_space(1.45f);
                        saveSpacing(EditorConfig.getOuterSpaceTag(), 1.45f);
                    } else {
                        ImageContainer.getInstance().setOuter_space(0.64f);
                        saveSpacing(EditorConfig.getOuterSpaceTag(), 0.64f);
                    }
                    ImageContainer.getInstance().setInner_space(0.64f);
                    saveSpacing(EditorConfig.getInnerSpaceTag(), 0.64f);
                }
                break;
        }
        switchMode(2);
    }

    /**
     * Skipped for a single photo at scale exactly 1.0 whose layout sits at index 0 of gridLayouts,
     * and in modes 9 and 10. Otherwise the value goes to the activity's private preferences;
     * apply() writes to disk asynchronously.
     */
    private void saveSpacing(String key, float value) {
        if (gridLayouts != null && ImageContainer.getInstance().getScale() == 1.0f) {
            if (imageParams != null && imageParams.length == 1) {
                int index = gridLayouts.indexOfPackage(getLayoutPackage());
                if (index == 0) {
                    return;
                }
            }
        }

        if (EditorConfig.editMode == 9 ||
                EditorConfig.editMode == 10) {
            return;
        }

        activity.getPreferences(Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    /**
     * Both messages go to the same handler in this order, so progress is hidden before the error
     * with its code in arg1 is handled.
     */
    public void sendError(int code) {
        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        Message msg = Message.obtain();
        msg.what = LoaderHandler.MSG_ERROR;
        msg.arg1 = code;
        loaderHandler.sendMessage(msg);
    }

    /**
     * Same order as sendError, with the string carried in obj.
     */
    public void sendPayload(int code, String data) {
        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        Message message = Message.obtain();
        message.what = LoaderHandler.MSG_PAYLOAD;
        message.arg1 = code;
        message.obj = data;
        loaderHandler.sendMessage(message);
    }

    public abstract void setCanvasSize(int width, int height);
    public abstract void switchMode(int state);
    public abstract void setOffsets(int xOffset, int yOffset);
    public abstract void onRefresh();
    public void onPreviewChanged(boolean isInPreview) {}
    public abstract void onFinishEdit();
    public abstract void onLayoutChanged();
    public void onLoadComplete() {}
    public void onReset() {}
    public void onSaveComplete() {}
    public void onTouchEnd() {}
    public void onUndoRedo() {}
    public void onProgress(int value) {}

    public void cancelBlur() {
        if (blurHelper != null) {
            blurHelper.cancel();
        }
    }

    /**
     * With done true, starts a blur at level progress / 5 + 1: progress 0 gives 1, 24 gives 5 and
     * 100 gives 21. With done false, reloads the last non-blur background from ImageContainer and
     * redraws it.
     */
    public void refreshBackgroundView(boolean done) {
        final boolean isVideoGrid = VideoGridUtils.isEnabled();
        if (done) {
            int progress = ImageContainer.getInstance().getBlurProgress();
            int level = ((progress / 5) + 1);
            // The blur source is the first cell's custom name if it has one, otherwise its name,
            // so imageParams must hold at least one entry.
            String path = imageParams[0].getCustomName() != null ? imageParams[0].getCustomName() : imageParams[0].name;

            Bitmap input = null;
            // With an active filter in modes 5, 9 or 10, the first renderer's bitmap is passed so
            // the blur matches the filtered photo. A video grid also passes it. In every other
            // case null goes along with the path.
            if (FilterManager.INSTANCE.hasActiveFilter() &&
                    (EditorConfig.editMode == 5 ||
                            EditorConfig.editMode == 10 ||
                            EditorConfig.editMode == 9)) {
                if (renderers.size() > 0) {
                    input = renderers.get(0).bitmap;
                }
            }
            else if (isVideoGrid && renderers.size() > 0) {
                input = renderers.get(0).bitmap;
            }

            blurHelper.requestBlur(path, input, level, new BlurHelper.BlurCallback() {
                @Override
                public void onBlurReady(Bitmap bitmap) {
                    // The result replaces the blur bitmap and switches the view to type 2 when
                    // BlurHelper delivers it.
                    backgroundView.setBlurBitmap(bitmap);
                    backgroundView.setBackgroundType(2);
                    backgroundView.invalidate();
                }

            });
        } else {
            // Last types other than 1, 3, 4 and 5 are only refreshed and redrawn.
            switch (backgroundView.getLastBackgroundType()) {
                case 4:
                    backgroundView.setBackgroundImage(ImageContainer.getInstance().getBgPath(), true);
                    break;
                case 3:
                    backgroundView.setBackgroundImage(ImageContainer.getInstance().getBgPath(), false);
                    break;
                case 5:
                    backgroundView.setBackgroundImage(ImageContainer.getInstance().getBgPath(), false);
                    break;
                case 1:
                    backgroundView.updateFill(true, shapeIndex, bgColor, pattenIndex0, pattenIndex1);
                    break;
            }
            backgroundView.refreshView();
            backgroundView.invalidate();
        }

        // In a video grid this stores whether the blur is on; refreshBackground reads it to force
        // type 2.
        if (isVideoGrid) {
            AppPrefs.getInstance().setBgBlurSingleVideoShow(done);
        }

    }

    /**
     * getDimension returns the resource's size in pixels for the current display.
     */
    protected float getBorderWidth() {
        return activity.getResources().getDimension(R.dimen.photo_02pd_bilduolc);
    }

    /**
     * Only stored and tested for null in this class.
     */
    private InterpolatorHost interpolatorHost;

    public void setInterpolatorHost(InterpolatorHost host) {
        interpolatorHost = host;
    }

    public boolean hasInterpolatorHost() {
        return interpolatorHost != null;
    }

    /**
     * applyShape calls setTouchEnabled, and handler codes 700, 701 and 703 call onResetRequested;
     * findFragment is not called in this class.
     */
    public interface LayoutCallback {
        void setTouchEnabled(boolean enable);
        Fragment findFragment(String tag);
        void onResetRequested();
    }
}
