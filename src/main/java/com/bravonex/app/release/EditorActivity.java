package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.ratio.FragmentRatio;
import com.bravonex.app.release.sticker.wipeout.FragmentStickerWipeOutTopPanel;
import com.bravonex.app.release.sticker.wipeout.WipeOutDelegate;
import com.bravonex.app.release.textitem.TextItem2;
import com.bravonex.app.release.viewmodel.LayoutViewModel;
import com.bravonex.app.release.viewmodel.event.LayoutEvent;
import com.bravonex.app.resources.font.FontResourceInfo;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.ui.FragmentWatermark;
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel;
import com.bravonex.baselib.watermark.WatermarkInfo;
import com.bravonex.app.video.MusicSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The collage editor. It takes the picked photos from ImageContainer, lets a loader lay them out
 * on the canvas (grid, free or custom grid, after the edit mode), shows the tool menu of the mode
 * and opens each tool's panel over the canvas. Stickers, text and watermarks live on the
 * PhotoView above the canvas, strokes on the DoodleView. Save renders the collage at full size,
 * writes it where SavePath says and opens the result page with its path.
 */
public class EditorActivity extends ParentActivity implements EditorHost, ItemSource,
        Handler.Callback, WaitingPage.Listener, EditorView, ResultCallback, WipeOutDelegate.DelegateCallback,
        FragmentTextEditNew.TextEditCallback, FragmentWatermark.WatermarkListener, FragmentHostCallbacks.ResultListener {

    /** Request code of the result page. */
    public static final int REQUEST_RESULT_PAGE = 1001;
    /** Request code of the music selector (video grid). */
    public static final int REQUEST_MUSIC = 1003;
    static final String TAG_ADD_IMAGE = "FragmentAddImage";
    /** The sticker panel, under the tag ParentActivity looks it up by. */
    static final String TAG_STICKER = "StickerView";
    static final String TAG_WIPE_OUT = "StickerWipeOut";
    private static final String PICKER_CLASS = "com.bravonex.app.release.PhotoSelectorActivity";

    static final int ADD_NONE = 0;
    private static final int ADD_TO_GRID = 1;
    private static final int ADD_ON_TOP = 2;
    /**
     * Set while the picker is open to add a photo; the editor the picker starts merges the pick
     * into the backed-up images of ImageContainer. Process-wide, like ImageContainer.
     */
    static int pendingAdd = ADD_NONE;
    /** Set while a clip's trim is open; the editor the trim starts goes on with the collage. */
    static boolean pendingContinue;

    /** Receives the loaders' and save tasks' messages, see LoaderHandler. */
    public LoaderHandler handler = new LoaderHandler(this);
    /** True while the logo row waits to be refreshed once the canvas is laid out. */
    public boolean logoPending = true;
    /** The loader of the canvas, which applies backgrounds. */
    public LayoutEditorBase bgController;
    /** Tag of the panel shown, or null. */
    public String currentFragment;
    /** Tag of the sub panel shown over it (R.id.fragment_popup2), or null. */
    public String currentPanelTag;
    /** True while the canvas loads or saves: the panels' controls then keep their values. */
    public boolean busy;
    /** The gallery pick for the background (request REQUEST_BG_IMAGE) goes to the text in mode 1. */
    private int bgImageMode;
    private static final int REQUEST_BG_IMAGE = 1002;
    /** The gallery pick of a logo goes to the watermark tool. */
    private static final int REQUEST_LOGO_IMAGE = 1004;
    private boolean watermarkOpened;

    private final HashMap<String, Boolean> premiumShownMap = new HashMap<>();
    public PhotoView photoView;
    private DoodleView doodleView;
    /** Erases parts of the selected sticker; its surface lies over the canvas while it works. */
    private WipeOutDelegate wipeOut;
    private View wipeOutButton;
    private BaseGridLoader loader;
    private ImageParams[] images;
    private RelativeLayout canvasLayout;
    private RelativeLayout overlayLayout;
    private LinearLayout menuLayout;
    private View placeholder;
    private WaitingPage waitingPage;
    private String[] menu = ToolMenus.Companion.getMainMenu();
    private boolean processing;
    private boolean saving;
    /** The canvas of the last load is laid out; a load that ended with an error leaves nothing to save. */
    private boolean canvasLoaded;
    private BaseSaveActivity saveTask;
    /** The save a turn came during, which the rebuilt editor takes on with its messages. */
    private static BaseSaveActivity turnedSave;
    private final EditorTextTool textTool = new EditorTextTool(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_activity_main);
        images = takePickedImages();
        if (images == null || images.length == 0) {
            finish();
            return;
        }
        setVideoGridMode();
        if (savedInstanceState == null) { // the music tool's state, which VideoMusicController updates through it
            getSupportFragmentManager().beginTransaction().add(new FragmentBottomMain(), "FragmentBottomMain").commit();
        } else { // the panels the system restored are shown again
            currentFragment = savedInstanceState.getString("currentFragment");
            currentPanelTag = savedInstanceState.getString("currentPanelTag");
            continued = true; // on the collage onDestroy kept
            saveTask = turnedSave; // turned while saving: the save goes on for this editor
            saving = turnedSave != null;
            if (saving) {
                saveTask.uiHandler = handler;
                saveTask.activity = this; // its error dialogs and toasts on this editor
                turnedSave = null;
            }
            savedWatermarksRestored = savedInstanceState.getBoolean("savedWatermarksRestored", true); // turned before the canvas loaded: not yet
            watermarkOpened = savedInstanceState.getBoolean("watermarkOpened"); // a try-again's watermark tool opened before the turn
        }
        canvasLayout = findViewById(R.id.editor_canvas);
        overlayLayout = findViewById(R.id.editor_overlay);
        menuLayout = findViewById(R.id.editor_menu);
        placeholder = findViewById(R.id.editor_placeholder);
        findViewById(R.id.editor_save).setOnClickListener(v -> save());
        findViewById(R.id.editor_back).setOnClickListener(v -> onBackPressed());
        wipeOutButton = findViewById(R.id.editor_wipeout);
        wipeOutButton.setOnClickListener(v -> startWipeOut());
        waitingPage = new WaitingPage(this);
        photoView = new PhotoView(this);
        doodleView = new DoodleView(this);
        doodleView.setDrawing(savedInstanceState != null && savedInstanceState.getBoolean("drawing")); // drawing on before a turn stays on
        doodleView.setListener(this::notifyDoodleChanged);
        wipeOut = new WipeOutDelegate(this, this);
        if (savedInstanceState != null) { // a turn while stopped saves no state again: the panels onSaveInstanceState closes on a turn come back from the save at stop without their data, and close here
            closeFragment(TAG_WIPE_OUT);
            if (FragmentBgListSub.TAG.equals(currentPanelTag)) {
                closeFragment(currentPanelTag);
            }
            if (Arrays.asList(EditorTextTool.TAG_FONT, EditorTextTool.TAG_ALIGN, EditorTextTool.TAG_CURVE, EditorTextTool.TAG_PATH).contains(currentFragment)) {
                closeFragment(currentFragment);
            }
            textTool.finishEdit();
            closeFragment(FragmentTextTemplate.TAG);
        }
        ViewModelProviders.of(this).get(LayoutViewModel.class).getPrimaryEvents().observe(this, this::onLayoutEvent);
        refreshMenus();
        startLoading();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isChangingConfigurations()) {
            textTool.finishEdit(); // turned while typing: the text box closes before it is saved, as it comes back without its text
            textTool.closeOnTurn();
            if (FragmentBgListSub.TAG.equals(currentPanelTag)) { // the pack panel over the background list: its pack list is not saved, the list shows again
                closeFragment(currentPanelTag);
            }
            if (wipeOut.isStickerSelected()) { // turned while erasing: the erase ends as on Done, its bar comes back without the delegate
                wipeOut.detachItem();
            }
        }
        super.onSaveInstanceState(outState);
        outState.putString("currentFragment", currentFragment);
        outState.putString("currentPanelTag", currentPanelTag);
        outState.putBoolean("watermarkOpened", watermarkOpened);
        outState.putBoolean("savedWatermarksRestored", savedWatermarksRestored);
        outState.putBoolean("drawing", doodleView.isDrawing());
    }

    /** The more-layouts panel shown, which is asked to close on back. */
    private FragmentHostCallbacks.StateCheck morePanel;

    @Override
    public void onResult(FragmentHostCallbacks.StateCheck check) {
        morePanel = check;
        if (check != null) { // the page shown, also the one restored on a turn: the bar hides under it, as the layout tool's more button hides it
            menuLayout.setVisibility(View.INVISIBLE);
        }
    }

    /** The bar under the canvas that the layout panels hide while the more-layouts list shows. */
    public View getBottomPanel() {
        return menuLayout;
    }

    /**
     * A layout picked in the more-layouts list: the photos are laid out in it, as a pick in the
     * layout tool's strip does (a custom-shape grid gives way to the grid).
     */
    private void onLayoutEvent(LayoutEvent event) {
        if (!(event instanceof LayoutEvent.LoadLocalLayout)) {
            return;
        }
        bgController.applyLayout(((LayoutEvent.LoadLocalLayout) event).getLayoutId(), false);
        if (EditorConfig.editMode == 20) {
            EditorConfig.editMode = images.length == 1 ? 5 : 0;
            photoView.delCustomGridItems();
        }
        menuLayout.setVisibility(View.VISIBLE);
        setPanelVisible(false);
        notifyPhotoChanged();
        // used once: the editor rebuilt on a turn is not handed the old pick again
        ViewModelProviders.of(this).get(LayoutViewModel.class).getPrimaryEvents().setValue(null);
    }

    /**
     * The images the picker put into ImageContainer. After "add photo" the pick is merged into
     * the images backed up before the picker opened: appended for the grid, or kept aside to be
     * placed over the canvas.
     */
    private ImageParams[] takePickedImages() {
        ImageContainer container = ImageContainer.getInstance();
        ImageParams[] picked = container.getImages();
        ImageParams[] backup = container.getBackUpImages();
        int add = pendingAdd;
        pendingAdd = ADD_NONE;
        if (add == ADD_ON_TOP) { // that picker's image-only mode is not passed on to the result page's try-again
            getIntent().removeExtra(ImageSelectorBase.EXTRA_SELECT_MODE);
        }
        continued = add != ADD_NONE || pendingContinue; // after the picker (a pick or not) or a trim: the collage goes on
        pendingContinue = false;
        savedWatermarksRestored |= continued; // its own watermarks, or none if the user deleted them
        if (add == ADD_NONE || backup == null || picked == null) {
            return picked;
        }
        container.setBackUpImages(null);
        container.resetImageCount();
        if (add == ADD_ON_TOP) {
            container.setImages(backup);
            pendingOnTop = picked;
            return backup;
        }
        ImageParams[] merged = Arrays.copyOf(backup, backup.length + picked.length);
        System.arraycopy(picked, 0, merged, backup.length, picked.length);
        container.setImages(merged);
        return merged;
    }

    private ImageParams[] pendingOnTop;
    /** This editor goes on with the collage of the one that opened the add-photo picker or a clip's trim. */
    private boolean continued;
    private boolean savedWatermarksRestored;

    /** Picked clips make the editor a video grid (edit mode 0): its clips play in their cells. */
    private void setVideoGridMode() {
        boolean video = false;
        for (ImageParams image : images) {
            video |= image.isVideo;
        }
        ImageContainer.getInstance().setVideoGridMode(video);
        if (video) {
            EditorConfig.editMode = 0;
            ImageContainer.getInstance().resetImageCount(); // the grid's 15, not the Edit card's 1
        }
    }

    private BaseGridLoader createLoader() {
        if (ImageContainer.getInstance().isVideoGridMode()) {
            return new VideoGridLoader(this, images, handler);
        }
        if (EditorConfig.editMode == 20) {
            return new PhotoLoaderCustomGrid(loader == null && !continued, this, images, handler, photoView, doodleView);
        }
        // one photo outside batch (edit mode 5) is laid out in a grid's cell; batch's picks make a scrapbook
        boolean singleCell = EditorConfig.isImageMode() && !ImageContainer.getInstance().isBatchProcessingMode();
        if (EditorConfig.isFreeLayoutMode() && !singleCell) {
            return new FreeLayoutLoader(loader == null && !continued, this, images, handler, photoView, doodleView);
        }
        return new GridLayoutLoader(false, this, images, handler);
    }

    private void startLoading() {
        canvasLoaded = false;
        setProcessing(true);
        loader = createLoader();
        loader.setWipeOutDelegate(wipeOut);
        bgController = loader;
        loader.load();
    }

    /** Tapping a clip of the video grid opens its trim, which comes back to a new editor with it. */
    private void openClip(View cell) {
        if (loader instanceof VideoGridLoader && cell.getTag() instanceof Integer && !isFinishing()) { // not a second tap while the trim starts
            startActivity(new Intent(this, VideoCuttingActivity.class).putExtra("entry", "video_grid_trim")
                    .putExtra("image_index", (Integer) cell.getTag()));
            keepCanvasItems(); // for the editor the trim restarts
            pendingContinue = true;
            finish();
        }
    }

    /** Puts the loaded canvas into the layout and the item and doodle layers over it. */
    private void onCanvasLoaded() {
        canvasLoaded = true;
        loader.bindLayout(canvasLayout, NoOpTouchListener.INSTANCE, this::onCellClicked);
        if (loader instanceof FreeLayoutLoader || loader instanceof PhotoLoaderCustomGrid) {
            loader.setCanvasSize(EditorConfig.previewWidth, EditorConfig.previewHeight);
        }
        photoView.anchorView = canvasLayout;
        // The panels size their items by the PhotoView's layout size: the canvas's.
        RelativeLayout.LayoutParams itemsSize = new RelativeLayout.LayoutParams(
                canvasLayout.getLayoutParams().width, canvasLayout.getLayoutParams().height);
        if (loader instanceof GridLayoutLoader || loader instanceof VideoGridLoader) { // the layers a free or custom-shape grid left in its merged layout
            for (View layer : new View[]{photoView, doodleView}) {
                if (layer.getParent() instanceof ViewGroup && layer.getParent() != overlayLayout) {
                    ((ViewGroup) layer.getParent()).removeView(layer);
                    if (layer == photoView) { // its items were placed on the old canvas: they keep their place on the new
                        photoView.updateItemTranslationTo(itemsSize.width, itemsSize.height);
                    }
                }
            }
        }
        if (photoView.getParent() == null) {
            overlayLayout.addView(photoView, itemsSize);
        } else {
            if (loader instanceof GridLayoutLoader || loader instanceof VideoGridLoader) { // the other loaders rescale their items themselves
                photoView.updateItemTranslationTo(itemsSize.width, itemsSize.height);
            }
            photoView.setLayoutParams(itemsSize);
        }
        if (doodleView.getParent() == null) { // the collage's size: a stroke off it would not be saved
            overlayLayout.addView(doodleView, new RelativeLayout.LayoutParams(itemsSize.width, itemsSize.height));
        } else if (loader instanceof GridLayoutLoader || loader instanceof VideoGridLoader) { // the other loaders size it themselves
            doodleView.setLayoutParams(new RelativeLayout.LayoutParams(itemsSize.width, itemsSize.height));
        }
        doodleView.setViewWidth(itemsSize.width);
        doodleView.setViewHeight(itemsSize.height);
        if (wipeOut.getViewParent() == null) {
            overlayLayout.addView(wipeOut.getView(), new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wipeOut.getView().setVisibility(View.GONE);
        }
        List<BaseItem> kept = ImageContainer.getInstance().getItems();
        if ((loader instanceof GridLayoutLoader || loader instanceof VideoGridLoader) && kept != null) { // the items of the grid a photo was added to, or a clip trimmed in
            List<Doodle> doodles = ImageContainer.getInstance().getDoodleList();
            if (photoView.getItemsSize() == 0) {
                for (BaseItem item : kept) {
                    if (!(item instanceof PicItem) && !(item instanceof CustomGridItem)) { // a scrapbook's photos and a custom-shape grid's cells (a clip added made it a video grid) are the grid's cells
                        photoView.addItem(item);
                    }
                }
                photoView.updateItemTranslationTo(itemsSize.width, itemsSize.height); // placed on the old canvas: they keep their place on this one
                if (doodles != null && doodleView.getDoodleList().isEmpty()) { // drawn on the old canvas too: an empty layer at its old size takes them, and its new size moves them (a layer kept has them already)
                    doodleView.addStrokes(doodles, ImageContainer.getInstance().getDoodleWidth(), ImageContainer.getInstance().getDoodleHeight(),
                            itemsSize.width, itemsSize.height);
                }
            }
            kept.clear();
            ImageContainer.getInstance().setDoodleList(null);
        }
        if (pendingOnTop != null) {
            for (ImageParams param : pendingOnTop) {
                addPhotoOnTop(param);
            }
            pendingOnTop = null;
        }
        // A new collage takes the watermarks of the last save (BaseSaveActivity keeps them), once.
        if (!savedWatermarksRestored && photoView.getItemsCount(Mode.Failed.INSTANCE) == 0) {
            savedWatermarksRestored = true;
            ParcelCopier.getSavedWatermarkItems(this, ViewModelProviders.of(this).get(WaterMarkViewModel.class), this);
        }
        placeholder.setVisibility(View.GONE);
        setProcessing(saving); // a save taken on over a turn keeps the waiting page
        wipeOutButton.setVisibility(photoView.getSelectedItem() instanceof StickerItem && !wipeOut.isStickerSelected() ? View.VISIBLE : View.GONE); // a rebuilt canvas lets go of its selection and posts no nothing-selected event
        refreshMenus();
        // A try-again of a watermarked photo comes back with the watermark tool open, once.
        if (!watermarkOpened && getIntent().getBooleanExtra("extra_open_watermark", false)) {
            watermarkOpened = true;
            openTool("watermark");
        }
        // A border panel built again with the screen (turned) came before the canvas: its corner slider is set now.
        Fragment border = findFragment("FragmentBorder");
        if (border instanceof FragmentBorder) {
            ((FragmentBorder) border).refreshSeekBars();
        }
    }

    /**
     * A tap on a grid cell selects it and shows the handles of its inner edges; a tap on another
     * cell then swaps the two cells' photos.
     */
    private void onCellClicked(View cell) {
        if (loader instanceof VideoGridLoader) {
            openClip(cell);
            return;
        }
        int index = cell.getId() - 1;
        int selected = loader.selectedIndex;
        if (selected >= 0 && selected != index && selected < images.length && index < images.length) {
            ImageParams photo = images[selected];
            images[selected] = images[index];
            images[index] = photo;
            ShapePath outline = images[selected].state; // each cell keeps its (maybe resized) outline
            images[selected].state = images[index].state;
            images[index].state = outline;
            ImageContainer.getInstance().setImages(images);
            notifyPhotoChanged();
            return;
        }
        loader.setItemSelected(index, true);
        photoView.drawResizePoint(cell, canvasLayout, true);
    }

    /** Places a photo over the canvas as a movable item. */
    private void addPhotoOnTop(ImageParams param) {
        StickerItem item = new StickerItem(this);
        item.sourceType = 3;
        item.photoPath = param.path != null ? param.path : param.name;
        item.setCanvasWidth(canvasLayout.getLayoutParams().width);
        item.setCanvasHeight(canvasLayout.getLayoutParams().height);
        if (item.reload()) {
            photoView.addItem(item);
            photoView.bringItemToFront(item);
        }
    }

    private void setProcessing(boolean busy) {
        processing = busy;
        this.busy = busy;
        EditorConfig.setProcessing(busy);
        if (busy) {
            waitingPage.setProgress(0);
            waitingPage.show();
        } else {
            waitingPage.hide();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (saving && saveTask.uiHandler != handler && msg.what != LoaderHandler.MSG_LOADED
                && (msg.what != LoaderHandler.MSG_PROGRESS || msg.arg2 == 1)) { // turned while saving: the rebuilt editor handles the save's messages, not this editor's load
            saveTask.uiHandler.sendMessage(Message.obtain(msg));
            return true;
        }
        switch (msg.what) {
            case LoaderHandler.MSG_LOADED:
                if (!isDestroyed()) { // a turned editor's load ending late: the rebuilt editor takes the kept items
                    onCanvasLoaded();
                }
                return true;
            case LoaderHandler.MSG_SAVED:
                if (!saving || isFinishing() || isDestroyed()) {
                    return true; // cancelled, or the editor left while it saved
                }
                onSaved(saveTask != null ? saveTask.getOutputPath() : null);
                return true;
            case LoaderHandler.MSG_PROCESS_PATH:
                if (!saving || isFinishing() || isDestroyed()) {
                    return true; // cancelled, or the editor left while it saved
                }
                if (saveTask instanceof VideoGridExporter) {
                    // the rendered frame: the clips and music go over it into the MP4
                    ((VideoGridExporter) saveTask).exportVideoGrid((String) msg.obj);
                    return true;
                }
                onSaved((String) msg.obj);
                return true;
            case LoaderHandler.MSG_ERROR:
            case LoaderHandler.MSG_VIEW_ERROR:
            case LoaderHandler.MSG_PAYLOAD:
                saving = false;
                setProcessing(false);
                Toast.makeText(this, getString(R.string.editor_error_code, msg.arg1), Toast.LENGTH_SHORT).show();
                return true;
            case LoaderHandler.MSG_HIDE_PROGRESS: // comes with a load's or a save's error: neither goes on
                saving = false;
                setProcessing(false);
                return true;
            case LoaderHandler.MSG_SHOW_PROGRESS:
                waitingPage.show();
                return true;
            case LoaderHandler.MSG_PROGRESS:
                waitingPage.setProgress(msg.arg1);
                return true;
            default:
                return false;
        }
    }

    // ---- save

    /** Renders the collage at full size on a worker thread; code 5 follows when it is written. */
    private void save() {
        if (processing || loader == null || !canvasLoaded) {
            return;
        }
        if (ImageContainer.getInstance().isVideoGridMode()) {
            saveTask = new VideoGridExporter(this, images, handler, photoView, loader, doodleView, false);
        } else {
            saveTask = ImageContainer.getInstance().isCutOut()
                    ? new CutoutCollageRenderer(this, images, handler, photoView, loader, doodleView)
                    : new CollageRenderer(this, images, handler, photoView, loader, doodleView);
        }
        if (!saveTask.checkStoragePermission()) {
            return;
        }
        saveTask.setMaxSize(saveTask.getTargetWidth(images[0].path != null ? images[0].path : images[0].name));
        saving = true;
        photoView.clearSelectedStatus();
        wipeOutButton.setVisibility(View.GONE); // nothing is selected any more
        textTool.onEvent(3); // a selected text takes the text menu along
        photoView.lock = true;
        setProcessing(true);
        saveTask.performSave();
    }

    private void onSaved(String path) {
        saving = false;
        setProcessing(false);
        if (path == null) {
            return;
        }
        // The result page takes over from here, with the saved file in its "share_info" extra.
        ResultPageActivity.openResultPage(this, REQUEST_RESULT_PAGE, path,
                ImageContainer.getInstance().isVideoGridMode() ? 10 : path.endsWith(".png") ? 1 : EditorConfig.s_output_format,
                false, 0, getIntent().getExtras(), false);
    }

    // ---- tool menu and panels

    /** Rebuilds the tool menu of the edit mode, one button a tool. */
    public void refreshMenus() {
        menu = textTool.isActive() ? EditorTextTool.MENU : ImageContainer.getInstance().isVideoGridMode()
                ? ToolMenus.Companion.getMusicMenu() : menuOfMode(EditorConfig.editMode);
        menuLayout.removeAllViews();
        for (String tool : menu) {
            TextView button = (TextView) getLayoutInflater().inflate(R.layout.editor_menu_item, menuLayout, false);
            button.setText(tool);
            button.setTag(tool);
            button.setSelected("draw".equals(tool) && doodleView != null && doodleView.isDrawing()
                    || "music".equals(tool) && ImageContainer.getInstance().getVideoMusicPath() != null
                    || "sequential".equals(tool) && ImageContainer.getInstance().getVideoGridSequentialPlay());
            button.setOnClickListener(v -> openTool((String) v.getTag()));
            menuLayout.addView(button);
        }
    }

    private static String[] menuOfMode(int mode) {
        switch (mode) {
            case 1:
                return ToolMenus.Companion.getAddMenu();
            case 4:
                return ToolMenus.Companion.getBasicMenu();
            case 5:
                return ToolMenus.Companion.getCropMenu();
            case 14:
                return ToolMenus.Companion.getPatternMenu();
            case 15:
                return ToolMenus.Companion.getMemeMenu();
            case 20:
                return ToolMenus.Companion.getLayerMenu();
            default:
                return ToolMenus.Companion.getMainMenu();
        }
    }

    /** Opens the panel of a tool of the menu; a tool whose panel is shown closes it. */
    public void openTool(String tool) {
        if (processing) {
            return;
        }
        if (!"draw".equals(tool) && doodleView.isDrawing()) { // another tool ends drawing, or the doodle layer would take its touches
            doodleView.setDrawing(false);
            refreshMenus();
        }
        if (wipeOut.isStickerSelected()) { // another tool ends the erase as Done does, keeping its strokes
            wipeOut.detachItem();
        }
        switch (tool) {
            case "add": {
                if (isFragmentShown(TAG_ADD_IMAGE)) {
                    closeFragment(TAG_ADD_IMAGE);
                    return;
                }
                FragmentAddImage fragment = new FragmentAddImage();
                Bundle args = new Bundle();
                args.putString("modeStr", EditorConfig.getModeSuffix(EditorConfig.editMode));
                int limit = ImageContainer.getInstance().getImageCount();
                args.putBoolean("canAddImg", images.length < limit);
                args.putInt("imageCount", limit);
                fragment.setArguments(args);
                showFragment(R.id.fragment_popup, fragment, TAG_ADD_IMAGE);
                break;
            }
            case "layout":
                if (isFragmentShown("FragmentLayout")) {
                    closeFragment("FragmentLayout");
                    return;
                }
                showFragment(R.id.fragment_popup, new FragmentLayout(), "FragmentLayout");
                break;
            case "ratio":
                if (isFragmentShown(FragmentRatio.TAG)) {
                    closeFragment(FragmentRatio.TAG);
                    return;
                }
                showFragment(R.id.fragment_popup, new FragmentRatio(), FragmentRatio.TAG);
                break;
            case "draw":
                doodleView.setDrawing(!doodleView.isDrawing());
                refreshMenus();
                break;
            case "sticker":
                if (isFragmentShown(TAG_STICKER)) {
                    closeFragment(TAG_STICKER);
                    return;
                }
                showFragment(R.id.fragment_popup, new StickerViewFragment(), TAG_STICKER);
                break;
            case "background": {
                if (isFragmentShown(FragmentBgList.TAG)) {
                    closeFragment(FragmentBgList.TAG);
                    return;
                }
                FragmentBgList fragment = new FragmentBgList();
                fragment.configure(true, true, true, FragmentBgList.MODE_BACKGROUND);
                showFragment(R.id.fragment_popup, fragment, FragmentBgList.TAG);
                break;
            }
            case "border":
            case "border_meme": // the meme menu's border tool
                if (isFragmentShown("FragmentBorder")) {
                    closeFragment("FragmentBorder");
                    return;
                }
                if (loader != null && ImageContainer.getInstance().isLayoutResized()) {
                    float min = 100f; // the panel's bound follows the dragged edges, once the drag is over
                    for (CollageItemRenderer r : loader.renderers) {
                        if (r.template != null) min = Math.min(min, Math.min(r.template.maxX, r.template.maxY));
                    }
                    ImageContainer.getInstance().setMinPrecent(min);
                }
                showFragment(R.id.fragment_popup, EditorConfig.isMemeMode() ? new FragmentBorderMeme() : new FragmentBorder(), "FragmentBorder");
                break;
            case "blur":
                if (isFragmentShown(FragmentBlur.TAG)) {
                    closeFragment(FragmentBlur.TAG);
                    return;
                }
                showFragment(R.id.fragment_popup, new FragmentBlur(), FragmentBlur.TAG);
                break;
            case "text":
                textTool.addText();
                break;
            case "watermark":
                if (isFragmentShown(FragmentWatermark.TAG)) {
                    closeFragment(FragmentWatermark.TAG);
                    return;
                }
                showFragment(R.id.fragment_popup, new FragmentWatermark(), FragmentWatermark.TAG);
                break;
            case "music":
                startActivityForResult(new Intent(this, MusicSelectorActivity.class), REQUEST_MUSIC);
                break;
            case "sequential":
                ImageContainer.getInstance().setVideoGridSequentialPlay(!ImageContainer.getInstance().getVideoGridSequentialPlay());
                if (loader instanceof VideoGridLoader) {
                    ((VideoGridLoader) loader).refreshVideoGrid();
                }
                refreshMenus();
                break;
            default:
                textTool.openTool(tool);
                break;
        }
    }

    public void showFragment(int containerId, Fragment fragment, String tag) {
        if (containerId == R.id.fragment_popup2) {
            // A sub panel lies over the panel shown, which stays.
            if (currentPanelTag != null && !currentPanelTag.equals(tag)) {
                closeFragment(currentPanelTag);
            }
            replaceFragment(containerId, fragment, tag);
            currentPanelTag = tag;
            return;
        }
        closeFragment(currentPanelTag);
        if (currentFragment != null && !currentFragment.equals(tag)) {
            closeFragment(currentFragment);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commitNowAllowingStateLoss();
        currentFragment = tag;
    }

    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commitNowAllowingStateLoss();
    }

    public void closeFragment(String tag) {
        if (tag == null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        if (tag.equals(currentFragment)) {
            currentFragment = null;
            closeFragment(currentPanelTag); // the sub panel lying over it goes with it
        }
        if (tag.equals(currentPanelTag)) {
            currentPanelTag = null;
        }
    }

    public boolean isFragmentShowing(String tag) {
        return isFragmentShown(tag);
    }

    /** The panels' controls ignore touches while the canvas is busy. */
    public boolean isLocked() {
        return processing;
    }

    /** Opens the store on a tab (3: backgrounds). */
    public void openStore(int tab, int source, boolean fromEditor) {
        StoreActivity.startWithOptions(this, tab, source, false, fromEditor, false, null, false, 2);
    }

    /** Picks an image from the gallery as the background, of the selected text in mode 1. */
    public void openImagePicker(boolean forText, int mode) {
        bgImageMode = forText ? FragmentBgList.MODE_TEXT : mode;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_BG_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the result page's try-again or share-done intent goes on to the screen it names (the
        // picker a batch's try-again names is started by the preview card already)
        if (requestCode == REQUEST_RESULT_PAGE && data != null && data.getComponent() != null) {
            if (!PhotoSelectorActivity.class.getName().equals(data.getComponent().getClassName())) {
                startActivity(data);
            }
            finish();
            return;
        }
        // the music selector's track goes to the video grid, which plays it with the clips
        if (requestCode == REQUEST_MUSIC && resultCode == RESULT_OK && data != null && loader instanceof VideoGridLoader) {
            ((VideoGridLoader) loader).setMusic(data.getStringExtra(MusicSelectorActivity.EXTRA_MUSIC_PATH),
                    data.getStringExtra(MusicSelectorActivity.EXTRA_MUSIC_NAME));
            refreshMenus();
            return;
        }
        // back from the font store: the open font panel lists the fonts again and picks the store's font, if any
        if (requestCode == 1000) {
            Fragment font = getSupportFragmentManager().findFragmentByTag(EditorTextTool.TAG_FONT);
            FontResourceInfo info = resultCode == RESULT_OK && data != null ? data.getParcelableExtra("extra_resource_info") : null;
            if (font instanceof FragmentTextFont && info != null) {
                ((FragmentTextFont) font).scrollToFont(info.getName());
            } else if (font instanceof FragmentTextFont) {
                ((FragmentTextFont) font).scrollToCurrentFont();
            }
            return;
        }
        if ((requestCode != REQUEST_BG_IMAGE && requestCode != REQUEST_LOGO_IMAGE) || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File file = new File(getCacheDir(), "bg_image_" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            file.delete(); // no partial copy is left in the cache
            showMessage(R.string.photo_deliaf_daol_nommoc_duolc);
            return;
        }
        Fragment watermark = getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG);
        if (requestCode == REQUEST_LOGO_IMAGE) {
            if (watermark instanceof FragmentWatermark) {
                ((FragmentWatermark) watermark).selectLogoWatermark(file.getAbsolutePath());
            }
            return;
        }
        BaseItem item = photoView.getSelectedItem();
        if (bgImageMode == FragmentBgList.MODE_TEXT && item instanceof TextItem) {
            ((TextItem) item).setImageBg(file.getAbsolutePath(), 1, 0, "");
            ((TextItem) item).updateBackground();
            photoView.invalidate();
        } else if (bgController != null) {
            bgController.applyBgImage(file.getAbsolutePath(), 1);
        }
    }

    /** Picks a logo image from the gallery for the watermark tool. */
    public void selectLogoImage() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_LOGO_IMAGE);
    }

    @Override
    public void onWatermarkChanged(WatermarkInfo info) {
        photoView.invalidate();
    }

    @Override
    public void onConfirm() {
        closeFragment(FragmentWatermark.TAG);
    }

    @Override
    public void onPremiumRequired() {
    }

    public boolean isFragmentShown(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * Hides (or keeps) the panel shown. It leaves once the tap that hides it is handled, so the
     * panel's own click goes on with its activity.
     */
    public void setPanelVisible(boolean visible) {
        if (!visible && currentFragment != null) {
            String tag = currentFragment;
            menuLayout.post(() -> closeFragment(tag));
        }
    }

    public FragmentManager getEditorFragmentManager() {
        return getSupportFragmentManager();
    }

    /** The grid keeps nothing itself: the next editor takes the canvas's items and doodles. */
    private void keepCanvasItems() {
        photoView.clearSelectedStatus(); // the next editor's canvas has nothing selected
        ImageContainer.getInstance().setItems(new ArrayList<>(photoView.getItems()));
        ImageContainer.getInstance().setDoodleList(new ArrayList<>(doodleView.getDoodleList()));
        ImageContainer.getInstance().setDoodleSize(doodleView.getViewWidth(), doodleView.getViewHeight());
        photoView.setClearOnDeatch(false); // the items live on: this editor's end must not recycle their bitmaps
    }

    /**
     * Opens the picker for one more photo. The canvas state is kept in ImageContainer, and the
     * editor the picker starts takes the pick into the grid, or over the canvas with addOn.
     */
    public void openAddImagePanel(boolean addOn) {
        if (loader != null) {
            loader.saveState();
            photoView.setClearOnDeatch(false); // the next editor takes the items: this editor's end must not recycle them
        }
        ImageContainer container = ImageContainer.getInstance();
        if (loader instanceof GridLayoutLoader || loader instanceof VideoGridLoader) {
            keepCanvasItems();
        }
        container.setBackUpImages(images);
        container.setImageCount(1);
        pendingAdd = addOn ? ADD_ON_TOP : ADD_TO_GRID;
        Intent intent = new Intent();
        intent.setClassName(this, PICKER_CLASS);
        if (addOn) { // a photo on top is drawn as a still image: no clips offered
            intent.putExtra(ImageSelectorBase.EXTRA_SELECT_MODE, ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS);
        }
        startActivity(intent);
        finish();
    }

    // ---- state the panels use

    public PhotoView getPhotoView() {
        return photoView;
    }

    public HashMap<String, Boolean> getPremiumShownMap() {
        return premiumShownMap;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void showMessage(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /** Shows the logo row to users who have not bought premium. */
    public void refreshLogo() {
        View logo = findViewById(R.id.logo_layout);
        if (logo != null) {
            logo.setVisibility(IabUtils.isPremiumUser() ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows the hint that stands on the canvas until the photos are laid out. */
    public void showPlaceholder() {
        placeholder.setVisibility(View.VISIBLE);
    }

    /** The photos changed (count or content): lays the canvas out again. */
    public void notifyPhotoChanged() {
        images = ImageContainer.getInstance().getImages();
        photoView.hideResizePoint(true); // the new grid has no cell selected
        if (loader != null) {
            loader.saveState();
            photoView.setClearOnDeatch(false); // a free or custom grid's release takes the items layer off the window: its items stay
            loader.release();
            photoView.setClearOnDeatch(true);
        }
        startLoading();
    }

    public void notifyDoodleChanged() {
        doodleView.invalidate();
    }

    /** Blurs the background with the photo at the given strength. */
    public void applyBlur(int progress, boolean done) {
        ImageContainer.getInstance().setBlurProgress(progress);
        if (loader != null) {
            loader.refreshBackgroundView(done);
        }
    }

    // ---- wipe out: erasing parts of a sticker

    /** Erases on the selected sticker: its surface over the canvas, the undo bar above it. */
    private void startWipeOut() {
        BaseItem item = photoView.getSelectedItem();
        if (!(item instanceof StickerItem) || processing) {
            return;
        }
        photoView.setWipeOutMode(true);
        wipeOut.updateTargetItem(item);
        closeFragment(currentFragment); // the open panel goes: a sticker tapped in it would be added unseen, a ratio would rebuild the canvas under the erase
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_top_panel, FragmentStickerWipeOutTopPanel.newInstance(wipeOut), TAG_WIPE_OUT)
                .commitNowAllowingStateLoss();
        wipeOutButton.setVisibility(View.GONE);
    }

    private void endWipeOut() {
        Fragment panel = getSupportFragmentManager().findFragmentByTag(TAG_WIPE_OUT);
        if (panel != null) {
            getSupportFragmentManager().beginTransaction().remove(panel).commitNowAllowingStateLoss();
        }
        photoView.setWipeOutMode(false);
        photoView.invalidate();
        wipeOutButton.setVisibility(photoView.getSelectedItem() instanceof StickerItem ? View.VISIBLE : View.GONE); // the sticker stays selected
    }

    /** Reset: the strokes of this session are dropped. */
    @Override
    public void onReset() {
        endWipeOut();
    }

    /** Done: the sticker keeps the strokes. */
    @Override
    public void onTargetCleared() {
        endWipeOut();
    }

    @Override
    public void onDoodleCommitted() {
        Fragment panel = getSupportFragmentManager().findFragmentByTag(TAG_WIPE_OUT);
        if (panel instanceof FragmentStickerWipeOutTopPanel) {
            ((FragmentStickerWipeOutTopPanel) panel).refreshButtons();
        }
    }

    /** An item was picked on the canvas: a sticker can then be erased. */
    @Override
    public void onResult(Object item, int[] noneCardIds, boolean postProcess) {
        wipeOutButton.setVisibility(item instanceof StickerItem && !wipeOut.isStickerSelected() ? View.VISIBLE : View.GONE);
        if (textTool.isActive() && (!(item instanceof TextItem) || item instanceof WaterMarkNameItem)) {
            textTool.endMenu(); // the picked item gets its own menu
        }
    }

    // ---- EditorView: what the sticker panel asks of the editor

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void refresh() {
        photoView.invalidate();
    }

    /** The cut-out that makes a photo into a sticker is not part of this editor. */
    @Override
    public void setOverlay(int color, int mode, byte entrySource, boolean clipCutoutEnabled) {
    }

    @Override
    public boolean hasSelection() {
        return photoView != null && photoView.getSelectedItem() != null;
    }

    /** The canvas changed under the panel (the pattern sticker): the background is drawn again. */
    @Override
    public boolean confirmChange(boolean flag, boolean isFancy) {
        if (loader != null) {
            loader.refreshBackgroundView(true);
        }
        photoView.invalidate();
        return true;
    }

    /** Stickers stay movable while their panel is open: the canvas is not locked. */
    @Override
    public void setLocked(boolean lock) {
    }

    // ---- ItemSource: the grid cells for the edge handles

    @Override
    public List<CollageItemRenderer> getItems() {
        return loader != null ? loader.renderers : Collections.<CollageItemRenderer>emptyList();
    }

    @Override
    public void onItemSelected(Integer selectedItemIndex) {
        if (loader != null && selectedItemIndex != null) {
            loader.onRefresh();
            loader.setItemSelected(loader.selectedIndex, true);
            // the handles go on the rebuilt cell, where the dragged edge now lies
            photoView.drawResizePoint(canvasLayout.findViewById(loader.selectedIndex + 1), canvasLayout, true);
        }
    }

    // ---- EditorHost: what the PhotoView asks of its screen

    @Override
    public void postEvent(int messageWhat, Object... params) {
        if (textTool.onEvent(messageWhat, params)) {
            return;
        }
        // 6: a photo item was deleted, its image leaves the collage
        if (messageWhat == 3) {
            // nothing is selected any more
            wipeOutButton.setVisibility(View.GONE);
        }
        if (messageWhat == 6 && params.length > 0 && params[0] instanceof ImageParams && images.length > 1) {
            List<ImageParams> list = new ArrayList<>(Arrays.asList(images));
            list.remove(params[0]);
            ImageContainer.getInstance().setImages(list.toArray(new ImageParams[0]));
            notifyPhotoChanged();
            return;
        }
        photoView.invalidate();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public WipeOutDelegate getWipeoutTool() {
        return wipeOut;
    }

    @Override
    public boolean isReady() {
        return !processing;
    }

    @Override
    public ItemHost getItemHost() {
        return photoView;
    }

    @Override
    public String getOpenPanelTag(boolean isNewImage) {
        return currentFragment;
    }

    @Override
    public void resetEditor() {
        closeFragment(currentFragment);
        wipeOutButton.setVisibility(View.GONE); // nothing is selected any more
        if (!(photoView.getSelectedItem() instanceof TextItem)) {
            textTool.onEvent(3); // a deleted text takes the text menu along
        }
    }

    @Override
    public void finishEditing() {
        closeFragment(currentFragment);
        photoView.clearSelectedStatus();
    }

    @Override
    public void setBusy(boolean busy) {
        processing = busy;
    }

    @Override
    public void showDialog(TextItem2 textItem, Object materialID, boolean captionMode, Mode fancyType) {
        // The text box for a text a tool asks for (a watermark's name); materialID is the continuation it resumes.
        if (textItem instanceof TextItem) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FragmentTextEditNew.create((TextItem) textItem, materialID, captionMode, fancyType), FragmentTextEditNew.getTAG())
                    .commitNowAllowingStateLoss();
        }
        photoView.invalidate();
    }

    @Override
    public boolean isSaving() {
        return saving;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        return Arrays.asList(menu).contains(feature);
    }

    @Override
    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void hideLoading() {
        waitingPage.hide();
    }

    @Override
    public boolean hasPendingChanges() {
        return processing;
    }

    @Override
    public void removeFragment(String tag) {
        closeFragment(tag);
    }

    // ---- WaitingPage.Listener

    @Override
    public void onCancel() {
        waitingPage.hide();
        if (saving) {
            saveTask.cancel();
            saveTask = null;
            saving = false;
            setProcessing(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (saving || waitingPage.isShown()) { // Back on the waiting page is its Cancel: the editor stays, a save ends unwritten
            onCancel();
            return;
        }
        if (photoView != null && photoView.isCustomGridLockMode()) {
            photoView.setCustomGridLockMode(false); // the double-tapped cell's lock mode ends, its edits kept
            photoView.invalidate();
        } else if (wipeOut != null && wipeOut.isStickerSelected()) {
            wipeOut.detachItem();
        } else if (morePanel != null) {
            morePanel.isDone();
            menuLayout.setVisibility(View.VISIBLE);
        } else if (currentPanelTag != null) {
            closeFragment(currentPanelTag);
        } else if (textTool.onBackPressed()) {
            return;
        } else if (currentFragment != null) {
            closeFragment(currentFragment);
        } else if (doodleView != null && doodleView.isDrawing()) {
            doodleView.setDrawing(false);
            refreshMenus();
        } else {
            super.onBackPressed();
        }
    }

    // ---- text

    /** The text box opened (true) or closed. */
    public void setTextEditMode(boolean editing) {
        textTool.setEditMode(editing);
    }

    /** Ends typing in the text box. */
    public void finishTextEdit() {
        textTool.finishEdit();
    }

    @Override
    public android.text.Layout.Alignment getAlignment() {
        return textTool.getAlignment();
    }

    @Override
    public String getText() {
        return textTool.getText();
    }

    @Override
    public void setAlignment(android.text.Layout.Alignment alignment) {
        textTool.setAlignment(alignment);
    }

    @Override
    public void setText(String text) {
        textTool.setText(text);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loader instanceof VideoGridLoader) {
            ((VideoGridLoader) loader).pauseCells();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (loader instanceof VideoGridLoader) {
            ((VideoGridLoader) loader).away = false;
            ((VideoGridLoader) loader).refreshVideoGrid(); // the clips play again from their start
        }
    }

    @Override
    protected void onDestroy() {
        if (saving && isChangingConfigurations()) { // the rebuilt editor takes the save on, and the messages this one has yet to handle
            turnedSave = saveTask;
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        // turned: the recreated editor takes the canvas, as after the add-photo picker (here, as a turn while stopped saves no state again)
        if (isChangingConfigurations() && loader != null) {
            textTool.finishEdit(); // the text box closes before the hand-over, as in onSaveInstanceState
            if (wipeOut.isStickerSelected()) { // the erase ends as on Done: the sticker handed over shows its frame
                wipeOut.detachItem();
            }
            loader.saveState();
            if ((loader instanceof GridLayoutLoader || loader instanceof VideoGridLoader) && canvasLoaded) { // not loaded: ImageContainer still holds the handed-over items
                keepCanvasItems();
            }
            if (pendingOnTop != null) { // the pick to place over the canvas is handed over as the picker hands it
                ImageContainer.getInstance().setBackUpImages(images);
                ImageContainer.getInstance().setImages(pendingOnTop);
                pendingAdd = ADD_ON_TOP;
            }
        }
        if (loader != null) {
            loader.release();
        }
        super.onDestroy();
    }
}
