/*
 * Keeps the editor's overlay items (pictures, grid cells, texts, stickers and watermarks) in one
 * z-ordered list, mvitems, plus one list per kind, draws them, and turns touches into selection,
 * drag, rotate, pinch, text wrap, copy, flip and delete. init takes the listeners from the
 * Context, and each change goes out as an onItemChanged code or a container event. The selection
 * is mSelectedIndex, an index into mvitems, so the methods that reorder or remove items reset or
 * shift it. Button hit rects are filled only while drawing, so onTouchEvent relies on an earlier
 * onDraw. Grid edge handles must be laid out by drawResizePoint before they can be dragged.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.GestureTracker;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.textitem.TextItem2;
import com.bravonex.app.release.repo.RepoBadgeCounter;
import com.bravonex.app.videoedit.VideoEditListener;
import com.bravonex.app.watermark.data.WatermarkRepository;
import com.bravonex.app.watermark.model.WaterMarkLogoItem;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.model.WaterMarkOriginalItem;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.imagelib.ImageLibPaths;

import io.reactivex.Completable;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As the ItemHost, it answers the editor's item queries and edits; getPhotoView hands back this
 * same view.
 */
public class PhotoView extends View implements ItemHost {

    private final int INT_15 = 15;
    private final int INT_32 = 32;

    private AppCompatActivity mActivity;
    private Context mContext;

    /**
     * Marks "no selection" in mSelectedIndex and freePicSelectedId; it matches the -1 that
     * List.indexOf returns for a missing item, so getItemIndex results compare against it
     * directly.
     */
    private final static int INVALID_INDEX = -1;

    /**
     * Rotations within this many degrees of a multiple of 90 snap onto it, both while the finger
     * moves (shouldSnap) and when it lifts (autoFixRotate).
     */
    private static final float OFFSET_ANGLE = 3f;
    /**
     * Every item in z order. Index 0 is drawn last, so it is on top, and the touch hit test walks
     * from index 0, so the topmost item under the finger wins.
     */
    private List<BaseItem> mvitems = new ArrayList<>();
    /**
     * The per-kind lists hold the same objects as mvitems. addItem puts an item into the first
     * kind its type matches, and removals must take it out of both its kind list and mvitems.
     */
    private List<BaseItem> mPicItems = new ArrayList<>();
    private List<BaseItem> customGridItems = new ArrayList<>();
    private List<BaseItem> mTextItems = new ArrayList<>();
    private List<BaseItem> mDecoItems = new ArrayList<>();
    private List<BaseItem> mWatermarkItems = new ArrayList<>();

    /**
     * Set by a double tap on a grid cell. While it is on, onDraw dims every other item and
     * onTouchEvent hands every event to customGridLockModeItem.
     */
    private boolean customGridLockMode;
    /**
     * The grid cell that lock mode hands touches to. Turning lock mode off does not clear this
     * field, but nothing reads it while customGridLockMode is false.
     */
    private BaseItem customGridLockModeItem;

    /**
     * The edge handle grabbed on the last ACTION_DOWN. ACTION_MOVE drags it, and it stays set
     * after ACTION_UP until the next ACTION_DOWN clears it.
     */
    private EdgeSnapper currentResizePoint;
    /**
     * While true, onTouchEvent passes every event to View. The delete and unlock paths set it
     * while their dialogs are open, and the dialogs' buttons and cancel listener clear it.
     */
    public boolean lock;
    /** The canvas laid out under the items; the border tool sizes the corner radius by it. */
    public View anchorView;
    /** The frame around the collage picked in the border tool (its index in the frame list, 0 none), kept with the spacing in ImageContainer. */
    public int frameStyle = ImageContainer.getInstance().getFrameStyle();

    /**
     * Taken from the Context in init when it implements the interface. Each null check in this
     * class lets the view work without that listener.
     */
    private VideoEditListener mPhotoViewChangeNotifier;
    private ItemSource mPhotoLoaderOperator;
    private ResultCallback mItemOnBoundNotifier;

    /**
     * Finger distance of the previous move step. Each move scales the item by newDistance /
     * mStartDistance and then stores the new distance, so scaling compounds step by step. Zero
     * makes the next step only record a distance.
     */
    private float mStartDistance = 1.0f;
    /**
     * Set when a touch selects an item. onePointAction drags the item only in this mode.
     */
    private final int MODE_DRAG = 2;
    private int mMode;
    /**
     * Finger angles of this step and the previous one. Their difference, lastDegree - preDegree,
     * is the rotation applied in that step.
     */
    private float preDegree = 0f;
    private float lastDegree = 0f;
    /**
     * True while a selected item is being moved. drawButtons hides the control buttons while it is
     * set and shows the snapping cross instead.
     */
    private boolean mIsMoving = false;
    /**
     * Non-null only when the gesture began on the rotate button. onePointAction then rotates and
     * scales the item about its centre instead of dragging it.
     */
    private Point mDownPoint = null;
    /**
     * Start time of a tap on an item that was already selected, or on the first item in movie
     * mode; otherwise 0. An ACTION_UP within 300 ms of it counts as a tap on the selected item.
     */
    private long down_time;

    // touch areas of the item control buttons
    private RectF mTextLtrec = new RectF();
    private RectF mTextLrec = new RectF();
    /**
     * Copy button area (left bottom). It is filled only for texts, watermarks and BackPressHandler
     * items.
     */
    private RectF mTextLbrec = new RectF();
    /**
     * Area at the right top: the flip button for stickers, or the edit button for texts and name
     * or social watermarks. drawButtons empties it before each selected item's buttons are placed.
     */
    private RectF mTextRtrec = new RectF();
    /**
     * The text slide button, which drags the text's wrap width. It is emptied on each draw and
     * filled only for non-fixed plain texts.
     */
    private RectF mTextRrec = new RectF();
    /**
     * Rotate and scale button area (right bottom), refreshed every time a selected, unlocked
     * item's buttons are drawn.
     */
    private RectF mTextRbrec = new RectF();
    /**
     * Lock button area. It is filled only while a selected, locked item shows its lock button, and
     * tested only when the item is locked and can be unlocked.
     */
    private RectF mItemLorec = new RectF();

    // used to locate the grid resize points
    private RelativeLayout layout;
    /**
     * The grid view that the edge handles were last reset onto. drawResizePoint keeps it in
     * gridView or gridVideoView, depending on its class.
     */
    private View mTargetView;
    /**
     * At most one of gridView and gridVideoView is non-null after a reset; its shape supplies the
     * edge points the handles sit on.
     */
    private MaskedImageView gridView;
    private GridVideoView gridVideoView;
    /**
     * Read from the grid layout's params on every drawResizePoint. ACTION_MOVE ignores a handle
     * drag whose finger leaves 0..parentWidth or 0..parentHeight.
     */
    private int parentLeft, parentTop, parentWidth, parentHeight;

    // delete/rotate/flip/lock button bitmaps
    private Bitmap textDelButton;
    /**
     * Button bitmaps are decoded lazily by their getters, recycled on detach when mClearOnDeatch
     * is set, and decoded again if a getter finds them recycled.
     */
    private Bitmap textRotateButton;
    private Bitmap textFlipButton;
    private Bitmap itemLockButton;
    private Bitmap textCopyButton;
    private Bitmap textEditButton;
    private Bitmap textSlideButton;
    private Bitmap watermarkTextEditButton;


    /**
     * Index into mvitems. It can go out of range or point at an item whose selected flag was
     * cleared, so getSelectedItem checks both before returning anything.
     */
    protected int mSelectedIndex = INVALID_INDEX;
    /**
     * The id that ResultCallback.onResult writes into its result slot when a touch hits an item;
     * it is reset to -1 when a touch selects nothing.
     */
    private int freePicSelectedId = INVALID_INDEX;
    /**
     * Margins of the grid view inside its layout, added to each handle's screen position.
     */
    private int gridViewLeft;
    private int gridViewTop;


    /**
     * Time of the last ACTION_DOWN, and of the last ACTION_UP after it. An ACTION_UP within 300 ms
     * of it counts as a quick tap even on an item that was not selected before.
     */
    private long lastTime = 0;

    /**
     * Stroke width of the snapping cross, and also the length of each dash and gap. init sets it
     * to twice the display density, with a floor of 2 px.
     */
    private float path_width = 3f;
    private Paint dashPaint = new Paint();

    /**
     * Both modes are read once, when the view is built. Movie mode hit-tests only the first item
     * and shows no buttons; pattern mode passes touches to View and clears item selection on every
     * draw.
     */
    private boolean isMovieMode = (EditorConfig.editMode == 8);
    private boolean isPatternMode = (EditorConfig.editMode == 14);

    /**
     * Runs BreathTask so one handle pulses. It is cancelled whenever a handle is grabbed, hidden
     * or cleared, or before a new pulse starts.
     */
    private Timer breathTimer;

    /**
     * Guards init so that a second call, from a constructor or from outside, changes nothing.
     */
    private boolean mInited;
    /**
     * When true, detaching recycles every item, every button bitmap and every handle. A view that
     * is attached again then decodes its buttons anew.
     */
    private boolean mClearOnDeatch = true;
    /**
     * In wipe-out mode, stickers are neither drawn nor hit by buttons, other items are drawn
     * plainly, and no control buttons appear.
     */
    private boolean mIsWipeOutEnabled = false;
    /**
     * Two ACTION_UPs within 200 ms on the same grid cell, matched through these two fields, switch
     * lock mode on.
     */
    private long lastUpTime = 0;
    private BaseItem lastUpItem;
    /**
     * 32 dp in pixels: the side of every button bitmap and of every button hit rect.
     */
    private int DP32TOPX = 0;

    /**
     * Set on the first move of a grabbed handle and reset on each ACTION_DOWN and ACTION_UP.
     */
    private boolean mHasMoveResizePoint;

    /**
     * Where the finger went down on the text slide button. While it is set, moves change the wrap
     * width through getDistance instead of moving the text.
     */
    private Point textWrapingPoint = null;
    /**
     * In border-only mode, texts, stickers and watermarks draw only their outlines, and
     * ItemCallback items are refreshed after every change so those outlines follow.
     */
    private boolean mOnlyDrawBorderForItems = false;
    /**
     * Set from the Context in init or by setContainer; it opens panels, resets the editor and
     * receives the numbered events posted here.
     */
    private EditorHost mPhotoViewContainer;

    /**
     * Applied to the canvas at the start of onDraw, so every paint used there gets anti-aliasing,
     * bitmap filtering and dithering.
     */
    private DrawFilter mDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG |
                    Paint.FILTER_BITMAP_FLAG |
                    Paint.DITHER_FLAG);

    /**
     * Pinch state. isFirstZoom makes the next two-finger move only record its spacing and angle as
     * a baseline.
     */
    private boolean isFirstZoom = true;
    /**
     * Set once a pinch has scaled or rotated in this gesture; until ACTION_UP, single-finger
     * rotate, wrap and drag are then skipped so the item does not jump to the remaining finger.
     */
    private boolean isMoultiMove = false;
    /**
     * Makes the first two-finger move send a synthetic ACTION_DOWN. A hit, a single-finger drag
     * and each pointer change set it again.
     */
    private boolean isFirstIn = true;
    /**
     * True only while that synthetic ACTION_DOWN runs, so the button hit tests are skipped and
     * only item selection happens.
     */
    private boolean isSyntheticDown = false;
    /**
     * Whether this gesture's ACTION_DOWN landed on the flip or edit button; moves and the
     * ACTION_UP over that button are then swallowed.
     */
    private boolean isDownOnRtrec = false;

    /**
     * The four edge handles, created once by drawResizePoint in the order top, right, bottom,
     * left, with directions 0 to 3; the code relies on that order.
     */
    private List<EdgeSnapper> gridResizePointList = new ArrayList<>();
    /**
     * Set by hideResizePoint(true), after which handle drags are dropped until a reset
     * drawResizePoint clears it.
     */
    private boolean stopDrawResizePoint = false;

    /**
     * Each constructor works out the 32 dp button size before running init; both inflated and
     * code-built views need it for drawing.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DP32TOPX = DisplayUtils.dpToPx(context, 32.0f);
        mContext = context;
        init();
    }

    public PhotoView(Context context) {
        super(context);

        DP32TOPX = DisplayUtils.dpToPx(context, 32.0f);
        mContext = context;
        init();
    }

    /**
     * Takes EditorHost, VideoEditListener, ResultCallback and ItemSource from the Context when it
     * implements them; a listener the Context lacks stays null.
     */
    public void init() {
        if (mInited)
            return;

        final Context context = getContext();

        if (context instanceof AppCompatActivity) {
            mActivity = (AppCompatActivity) context;
        }

        if (context instanceof EditorHost) {
            mPhotoViewContainer = (EditorHost) context;
        }

        if (context instanceof VideoEditListener) {
            mPhotoViewChangeNotifier = (VideoEditListener) context;
        }

        if (context instanceof ResultCallback) {
            mItemOnBoundNotifier = (ResultCallback) context;
        }

        if (context instanceof ItemSource) {
            mPhotoLoaderOperator = (ItemSource) context;
        }

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(0xC0D7D7D7);
        // The dash width follows screen density, for example 2.75 density gives 5.5 px, and it
        // never falls below 2 px on low-density screens.
        path_width = getContext().getResources().getDisplayMetrics().density * 2;
        if (path_width < 2) {
            path_width = 2;
        }

        // The badge observer below needs a LifecycleOwner, so the Context is used as an activity
        // here; the observation ends with that activity's lifecycle.
        AppCompatActivity weakActivity = (AppCompatActivity) context;

        // postInvalidate is used so that a badge count change redraws the view whichever thread
        // delivers it.
        RepoBadgeCounter.INSTANCE.getCounter().observe(weakActivity, i -> postInvalidate());

        mInited = true;

        dashPaint.setStrokeWidth(path_width);

        // Hands the per-kind lists themselves to ItemRegistry, so the registry reads the same
        // objects that addItem and the delete methods change.
        ItemRegistry.getInstance().register(mPicItems, mTextItems, mDecoItems, mWatermarkItems, customGridItems);


        // Up to API 19 the view draws in a software layer instead of with hardware rendering.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) { //close HW render
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Keeps the style both here and in ImageContainer so other screens read the same frame, then
     * asks for the final layout (state 2).
     */
    public void setFrame(int style) {
        frameStyle = style;
        ImageContainer.getInstance().setFrameStyle(style);
        redraw(2);
    }

    /**
     * Lays the canvas out again after its spacing, corners or frame changed: state 1 while a slider
     * moves (the video grid waits for 2, its clips playing on), 2 when it is let go or moved with no finger on it.
     */
    public void redraw(int state) {
        // Does nothing unless the Context is an EditorActivity whose bgController is set.
        if (getContext() instanceof EditorActivity && ((EditorActivity) getContext()).bgController != null) {
            ((EditorActivity) getContext()).bgController.switchMode(state);
        }
    }

    public void setContainer(EditorHost pv) {
        mPhotoViewContainer = pv;
    }

    public VideoEditListener getPhotoViewChangeNotifier() {
        return mPhotoViewChangeNotifier;
    }

    public boolean isBorderOnlyMode() {
        return mOnlyDrawBorderForItems;
    }

    public void setClearOnDeatch(boolean clear) {
        mClearOnDeatch = clear;
    }

    public void setWipeOutMode(boolean enabled) {
        mIsWipeOutEnabled = enabled;
        postInvalidate();
    }

    /**
     * Appends the item to the end of mvitems, the bottom of the z order; callers that want it on
     * top call bringItemToFront. Listeners hear onItemAdded and then change code 32.
     */
    @Override
    public synchronized void addItem(BaseItem item) {
        // In border-only mode, the item is refreshed before it is filed.
        if (mOnlyDrawBorderForItems && item instanceof BaseItem.ItemCallback)
            ((BaseItem.ItemCallback) item).refresh();

        if (item == null) {
            return;
        }

        // The first matching type wins, so a sticker that is also a watermark goes only to
        // mDecoItems, and a watermark that is also a text goes only to mWatermarkItems.
        if (item instanceof StickerItem) {
            mDecoItems.add(item);
        } else if (item instanceof WatermarkItem) {
            mWatermarkItems.add(item);
        } else if (item instanceof BackPressHandler) {
            mWatermarkItems.add(item);
        } else if (item instanceof PicItem) {
            mPicItems.add(item);
        } else if (item instanceof TextItem) {
            mTextItems.add(item);
        } else if (item instanceof CustomGridItem) {
            customGridItems.add(item);
        }

        mvitems.add(item);

        if (mPhotoViewChangeNotifier != null)
            mPhotoViewChangeNotifier.onItemAdded(item);

        adjustItemsOrder();
        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * Does not reorder anything. It clears the selected flag of every item except the one at
     * mSelectedIndex, and does nothing when there is no selection.
     */
    private synchronized void adjustItemsOrder() {
        if (mSelectedIndex != INVALID_INDEX && mvitems != null) {
            for (int i = 0; i < mvitems.size(); i++) {
                if (i != mSelectedIndex) {
                    if (mvitems.get(i) != null) {
                        mvitems.get(i).setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Replays onItemAdded for every item in z order, so a listener rebuilt on resume sees the
     * whole set again.
     */
    public void onResume() {
        if (mPhotoViewChangeNotifier != null && mvitems != null) {
            for (BaseItem item : mvitems)
                mPhotoViewChangeNotifier.onItemAdded(item);
        }
    }

    /**
     * Draws in three passes: items from the bottom up, then the selected item's buttons, then the
     * active grid handles, so buttons and handles are never hidden behind another item.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.setDrawFilter(mDrawFilter);
        // Walks from the end of the list to index 0, so index 0, the top item and the first one
        // hit-tested, is painted last.
        for (int i = mvitems.size() - 1; i >= 0; --i) {
            BaseItem item = mvitems.get(i);

            // The locked cell is skipped here so it can be painted above the dimming layer.
            if (!customGridLockMode || customGridLockModeItem != item) {
                drawItem(item, canvas, i);
            }
        }

        if (customGridLockMode) {
            // A black layer at about 80% alpha dims everything drawn so far, leaving only the
            // locked cell, drawn next, at full brightness.
            canvas.drawColor(0xCC000000);
        }

        if (customGridLockMode) {
            drawItem(customGridLockModeItem, canvas, 999);
        }

        // The selected item's buttons go over every item, as onTouchEvent tests them first; in lock
        // mode only the locked cell's, as the others stay dimmed and touches go to the locked cell.
        for (int i = mvitems.size() - 1; i >= 0; --i) {
            BaseItem item = mvitems.get(i);
            if (item != null && (!customGridLockMode || item == customGridLockModeItem))
                drawButtons(item, canvas);
        }

        // Handles are hidden while a grid cell is locked, since that cell takes every touch.
        if (!customGridLockMode) {
            for (EdgeSnapper resizePoint : gridResizePointList) {
                if (resizePoint.active) {
                    resizePoint.draw(canvas);
                }
            }
        }
    }

    /**
     * Draws one item; onDraw draws its control buttons after all the items, through drawButtons.
     */
    private void drawItem(BaseItem item, Canvas canvas, int i) {
        // A null entry is reported once per process, then skipped so the rest still draws.
        if (item == null) {
            reportErrorAsync();
            return;
        }

        if (item instanceof TextItem) {
            TextItem texItem = (TextItem) item;

            // An OutOfMemoryError while drawing a text marks it failed, selects it, and closes the
            // "PhotoView" panel unless the text is being edited; a later successful draw clears
            // the failure flags.
            try {
                if (mOnlyDrawBorderForItems)
                    texItem.drawBorder(canvas);
                else
                    texItem.drawText(canvas);

                texItem.drawFailed = false;
                texItem.setDrawFailed(false);
                texItem.setRetryDraw(false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                texItem.drawFailed = true;
                texItem.setDrawFailed(true);
                mSelectedIndex = i;
                mvitems.get(i).setSelected(true);

                if (!texItem.isEditing() && mPhotoViewContainer != null) {
                    mPhotoViewContainer.removeFragment("PhotoView");
                }
            }

            // A text whose text is not applied yet gets its own text set again, so it is laid out
            // on this draw.
            if (!texItem.isTextApplied()) {
                texItem.setText(texItem.getText());
            }
        } else {

            // In pattern mode, every non-text item is deselected on each draw, so none of them
            // shows buttons.
            if (isPatternMode) {
                item.setSelected(false);
            }

            if (!mIsWipeOutEnabled) {
                // The kinds with their own outline methods use them in border-only mode; every
                // other kind always draws fully.
                if (item instanceof StickerItem) {
                    StickerItem stickerItem = (StickerItem) item;
                    if (mOnlyDrawBorderForItems) {
                        stickerItem.drawBorder(canvas);
                    } else {
                        stickerItem.draw(canvas);
                    }
                } else if (item instanceof WatermarkItem) {
                    WatermarkItem watermarkItem = (WatermarkItem) item;
                    if (mOnlyDrawBorderForItems) {
                        watermarkItem.drawOutline(canvas);
                    } else {
                        watermarkItem.draw(canvas);
                    }
                } else {
                    item.draw(canvas);
                }
            } else if (!(item instanceof StickerItem)) {
                item.draw(canvas);
            }
        }
    }

    /**
     * Draws a selected item's control buttons, then the grid's resize points. It also records
     * each button's touch rect for onTouchEvent. The rects keep whatever value the last drawn
     * selected item gave them, so hit tests depend on a draw having happened first.
     */
    private void drawButtons(BaseItem item, Canvas canvas) {
        if (!mIsWipeOutEnabled) {
            // While a snapping item moves, a dashed cross 1.2 times its longer span is drawn
            // centred on point 16/17. For spans of 200 and 150 px, the cross arms are 240 px.
            if (!isPatternMode && item.isSelected() && mIsMoving &&
                    !item.isLocked() && item.isSnapping()) {
                int spanX = (int) getDistanceTwoPoints(item.getPoints()[14], item.getPoints()[15],
                        item.getPoints()[6], item.getPoints()[7]);
                int spanY = (int) getDistanceTwoPoints(item.getPoints()[2], item.getPoints()[3],
                        item.getPoints()[10], item.getPoints()[11]);

                int maxLength = spanX > spanY ? spanX : spanY;
                maxLength *= 1.2f;

                drawDashPath(canvas, new PointF(item.getPoints()[16], item.getPoints()[17]), maxLength, dashPaint);
            }
            // An empty text gets no buttons.
            boolean isTextItemEmpty = item instanceof TextItem && TextUtils.isEmpty(((TextItem2) item).getText());
            // Buttons appear only for a selected, unlocked item that is not moving, outside movie
            // and pattern modes; a TextItem2 being edited gets none.
            if (!isPatternMode && !isMovieMode && item.isSelected()
                    && !mIsMoving && !item.isLocked() && !isTextItemEmpty) {
                if (!(item instanceof TextItem2) || !((TextItem2) item).isEditing()) {
                    int DP32 = DP32TOPX;

                    if (item.getPoints() != null) {
                        // Control points are refreshed first so each button position below follows
                        // the item's current move, scale and rotation.
                        item.updateControlPoints();

                        float[] deletePoint = item.getDeleteButtonPoint(DP32, DP32);
                        float[] flipRotPoint = item.getFlipButtonPoint(DP32, DP32);
                        item.getMiddleButtonPoint(DP32, DP32);
                        float[] rotatePoint = item.getRotateButtonPoint(DP32, DP32);
                        float[] copyPoint = item.getCopyButtonPoint(DP32, DP32);
                        // These two rects are emptied because only some kinds fill them; otherwise
                        // a flip or slide area left by the previous item would stay live.
                        mTextRtrec.setEmpty();
                        mTextRrec.setEmpty();

                        // A custom grid item shows no cancel or rotate button while it is in lock
                        // mode. In edit mode 20, a grid item's delete button also appears only
                        // while more than one grid item exists, and a scrapbook photo's only while
                        // more than one photo exists.
                        boolean needDrawCancel = !(item instanceof CustomGridItem && customGridLockMode);
                        boolean needDrawDel = needDrawCancel && (!(item instanceof CustomGridItem) || EditorConfig.editMode != 20
                                || (getCustomGridItems() != null && getCustomGridItems().size() > 1))
                                && (!(item instanceof PicItem) || mPicItems.size() > 1);

                        // The copy icon is drawn under the delete button, which onTouchEvent tests
                        // first where the two overlap on a small item.
                        if (item instanceof TextItem || item instanceof WatermarkItem || item instanceof BackPressHandler) {
                            canvas.drawBitmap(getTextCopyButton(), copyPoint[0], copyPoint[1], null);
                        }

                        if (needDrawDel) {
                            //draw delete button
                            canvas.drawBitmap(getTextDelButton(), deletePoint[0], deletePoint[1], null);
                        }

                        //draw flip button
                        if (item instanceof StickerItem) {
                            canvas.drawBitmap(getTextFlipButton(), flipRotPoint[0], flipRotPoint[1], null);
                        }
                        // The edit button goes for non-fixed texts and for name and social
                        // watermarks. It sits in the flip button's place and takes over its hit
                        // rect.
                        boolean needDrawEdit = false;
                        if (item instanceof TextItem && ((TextItem) item).isFixedText() == false) {
                            needDrawEdit = true;
                        }
                        if ((item instanceof WaterMarkNameItem) || (item instanceof WaterMarkSocialItem)) {
                            needDrawEdit = true;
                        }

                        if (item instanceof TextItem) {
                            if (!((TextItem) item).isFixedText()
                                    && !(item instanceof WatermarkItem) && !(item instanceof BackPressHandler)) {
                                // Maps the slide bitmap's half size through the text matrix and
                                // takes it off point 6/7 to get the draw origin; the bitmap is
                                // drawn rotated with the text, and its hit rect is a DP32 square
                                // centred on origin plus that offset.
                                float[] points = new float[]{getTextSlideButton().getWidth() / 2f, getTextSlideButton().getHeight() / 2f};
                                ((TextItem) item).textMatrix.mapPoints(points);

                                float[] slideOrigin = new float[]{item.getPoints()[6]
                                        - points[0], item.getPoints()[7] - points[1]};
                                canvas.save();
                                canvas.translate(slideOrigin[0], slideOrigin[1]);
                                canvas.rotate(((TextItem) item).getRotation());
                                canvas.drawBitmap(getTextSlideButton(), 0f, 0f, null);
                                canvas.restore();
                                mTextRrec.set(slideOrigin[0] + points[0] - DP32 / 2f, slideOrigin[1] + points[1] - DP32 / 2f, slideOrigin[0] + points[0] + DP32 / 2f, slideOrigin[1] + points[1] + DP32 / 2f);
                            }

                            // Every text gets the right-top and copy hit rects, even a fixed text
                            // that draws no icon there.
                            mTextRtrec.set(flipRotPoint[0], flipRotPoint[1], flipRotPoint[0] + DP32, flipRotPoint[1] + DP32);

                            mTextLbrec.set(copyPoint[0], copyPoint[1], copyPoint[0] + DP32, copyPoint[1] + DP32);

                        } else if (item instanceof WatermarkItem || item instanceof BackPressHandler) {
                            mTextLbrec.set(copyPoint[0], copyPoint[1], copyPoint[0] + DP32, copyPoint[1] + DP32);
                        }

                        if (needDrawEdit) {
                            canvas.drawBitmap(getTextEditButton(), flipRotPoint[0], flipRotPoint[1], null);
                            mTextRtrec.set(flipRotPoint[0], flipRotPoint[1], flipRotPoint[0] + DP32, flipRotPoint[1] + DP32);
                        }

                        if (needDrawCancel)
                            canvas.drawBitmap(getTextRotateButton(), rotatePoint[0], rotatePoint[1], null);

                        if (needDrawDel) {
                            mTextLtrec.set(deletePoint[0], deletePoint[1], deletePoint[0] + DP32, deletePoint[1] + DP32);
                        } else {
                            // A RectF with no size never contains a point, so the delete hit test
                            // fails when no delete button is drawn.
                            mTextLtrec = new RectF();
                        }
                        if (item instanceof StickerItem) {
                            mTextRtrec.set(flipRotPoint[0], flipRotPoint[1], flipRotPoint[0] + DP32, flipRotPoint[1] + DP32);
                        }
                        mTextRbrec.set(rotatePoint[0], rotatePoint[1], rotatePoint[0] + DP32, rotatePoint[1] + DP32);
                    }
                }
            } else if (!isPatternMode && !isMovieMode && item.isSelected()
                    && !mIsMoving && item.isLocked() && item.isLockButtonVisible()) {
                int DP32 = DP32TOPX;
                if (item.getPoints() != null) {
                    float[] lockPoint;

                    // The lock bitmap is centred on point 4/5, or on point 0/1 when the item's
                    // flip or direction value is -1.
                    lockPoint = getLockButtonOrigin(item, item.getPoints()[4], item.getPoints()[5]);

                    if (item instanceof StickerItem && ((StickerItem) item).flipSign == -1) {
                        lockPoint = getLockButtonOrigin(item, item.getPoints()[0], item.getPoints()[1]);
                    } else if (item instanceof WatermarkItem
                            && ((WatermarkItem) item).getFlipDirection() == -1) {
                        lockPoint = getLockButtonOrigin(item, item.getPoints()[0], item.getPoints()[1]);

                    } else if (item instanceof PicItem
                            && ((PicItem) item).flipDirection == -1) {
                        lockPoint = getLockButtonOrigin(item, item.getPoints()[0], item.getPoints()[1]);

                    } else if (item instanceof CustomGridItem
                            && ((CustomGridItem) item).getDirection() == -1) {
                        lockPoint = getLockButtonOrigin(item, item.getPoints()[0], item.getPoints()[1]);
                    }

                    canvas.drawBitmap(getItemLockButton(), lockPoint[0], lockPoint[1], null);
                    mItemLorec.set(lockPoint[0], lockPoint[1], lockPoint[0] + DP32, lockPoint[1] + DP32);
                }
            }
        }

        // Drawn here as well as at the end of onDraw, so each selected item's handles sit above
        // its own buttons.
        for (EdgeSnapper resizePoint : gridResizePointList) {
            if (resizePoint.active) {
                resizePoint.draw(canvas);
            }
        }
    }

    /**
     * The flag is static, so only the first null entry found by any instance is reported. The item
     * list is built and sent on an io thread so drawing is not held up.
     */
    private void reportErrorAsync() {
        if (errorReported) {
            return;
        }

        errorReported = true;

        Completable.create((CompletableOnSubscribe) emitter -> {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < mvitems.size(); i++) {
                BaseItem item = mvitems.get(i);
                if (item instanceof StickerItem) {
                    stringBuffer.append("StickerItem-");
                    stringBuffer.append(((StickerItem) item).photoPath);
                    stringBuffer.append(STRING_COMMA);
                } else if (item instanceof PicItem) {
                    stringBuffer.append("PicItem-");
                    stringBuffer.append(((PicItem) item).getImagePath());
                    stringBuffer.append(STRING_COMMA);
                } else if (item instanceof CustomGridItem) {
                    stringBuffer.append("CustomGridItem-");
                    stringBuffer.append(((CustomGridItem) item).getImagePath());
                    stringBuffer.append(STRING_COMMA);
                } else if (item instanceof TextItem) {
                    stringBuffer.append("TextItem-");
                    stringBuffer.append(((TextItem) item).label);
                    stringBuffer.append(STRING_COMMA);
                } else if (item instanceof WaterMarkLogoItem) {
                    stringBuffer.append("WatermarkItem-");
                    stringBuffer.append(((WaterMarkLogoItem) item).getImagePath());
                    stringBuffer.append(STRING_COMMA);
                } else if (item instanceof BaseItem) {
                    stringBuffer.append("BaseItem,");
                } else if (item == null) {
                    stringBuffer.append("NULL,");
                } else {
                    stringBuffer.append("UnknownItem,");
                }
            }

            CrashReporter.reportException(new Throwable("mvitems contains null item, list = " + stringBuffer));
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private static String STRING_COMMA = ",";
    private static boolean errorReported = false;

    /**
     * Splits each arm into length / path_width segments and draws every even one, so dashes and
     * gaps are equal. With a length of 240 and a width of 4, that is 60 segments and 30 dashes per
     * arm, each arm centred on the point.
     */
    private void drawDashPath(Canvas canvas, PointF point, int length, Paint dashPaint) {
        int count = (int) (length / path_width);

        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                canvas.drawLine(point.x - length / 2 + i * path_width, point.y, point.x - length / 2 + path_width * (i + 1), point.y, dashPaint);
            }
        }

        for (int j = 0; j < count; j++) {
            if (j % 2 == 0) {
                canvas.drawLine(point.x, point.y - length / 2 + j * path_width, point.x, point.y - length / 2 + path_width * (j + 1), dashPaint);
            }
        }
    }

    /**
     * Snaps a rotation within OFFSET_ANGLE of a multiple of 90 onto it; rotations further off stay
     * as they are.
     */
    private void autoFixRotate(BaseItem item) {
        if (item == null) {
            return;
        }

        if (!(item instanceof TextItem)) {
            // Java's % keeps the sign: 92 gives delta 2 and becomes 90; 88 gives 88, more than 87,
            // so 2 is added to reach 90; -88 gives -88, so the rotation goes to -88 - (90 - 88) =
            // -90.
            float delta = item.getRotation() % 90;

            if (Math.abs(delta) < OFFSET_ANGLE) {
                item.setRotation(item.getRotation() - delta);
            } else if (Math.abs(delta) > 90 - OFFSET_ANGLE) {
                if (delta > 0) {
                    item.setRotation(item.getRotation() + (90 - delta));
                } else {
                    item.setRotation(item.getRotation() - (90 + delta));
                }
            }
        } else {
            // Texts get the same correction, but through rotate by the difference instead of
            // setRotation.
            float delta = item.getRotation() % 90;

            if (Math.abs(delta) < OFFSET_ANGLE) {
                item.rotate(-delta);
            } else if (Math.abs(delta) > 90 - OFFSET_ANGLE) {
                if (delta > 0) {
                    item.rotate(90 - delta);
                } else {
                    item.rotate(-delta - 90);
                }
            }
        }
    }

    public boolean isCustomGridLockMode() {
        return customGridLockMode;
    }

    /**
     * Turning lock mode off this way drops any cell's lock without restoring the cell's saved
     * state.
     */
    public void setCustomGridLockMode(boolean customGridLockMode) {
        setCustomGridLockMode(customGridLockMode, false);
    }

    /**
     * Turning lock mode on only sets the flag. Turning it off takes every grid cell out of its
     * lock, restoring the saved state first when restore is true and that cell was locked.
     */
    public void setCustomGridLockMode(boolean customGridLockMode, boolean restore) {
        this.customGridLockMode = customGridLockMode;
        if (!customGridLockMode) {
            for (BaseItem item : customGridItems) {
                if (!(item instanceof CustomGridItem))
                    continue;

                CustomGridItem gridItem = (CustomGridItem) item;

                if (gridItem.isLockMode() && restore) {
                    gridItem.restoreState();
                }

                gridItem.setLockMode(false);
            }
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        // With no items and no handles there is nothing to hit, so View handles the event.
        if ((mvitems.size() == 0) && (gridResizePointList.size() == 0)) {
            return super.onTouchEvent(event);
        }

        // lock is true while a dialog from this view is open, and pattern mode never edits items.
        if (lock || isPatternMode) {
            return super.onTouchEvent(event);
        }

        // Masking off the pointer index lets secondary-finger events match ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // In lock mode every event goes to the locked grid item and nothing else reacts, even once
        // a save or a ratio change has cleared the selection; an item added ends it (bringItemToFront).
        if (customGridLockMode && customGridLockModeItem instanceof CustomGridItem && customGridLockModeItem.isLockMode()) {
            ((CustomGridItem) customGridLockModeItem).handleTouch(event);
            if (mPhotoViewContainer != null && mPhotoViewContainer.getItemHost() != null) {
                mPhotoViewContainer.getItemHost().invalidate();
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Per-gesture flags are reset first, because every return below ends the DOWN
                // handling early.
                mHasMoveResizePoint = false;
                isDownOnRtrec = false;

                // Clears the previous handle's snap candidates before a new gesture, including one
                // that an open panel takes, can grab or move a handle.
                if (currentResizePoint != null) {
                    currentResizePoint.clearCandidates();
                    currentResizePoint = null;
                }

                if (mPhotoViewContainer != null) {
                    // A non-empty panel tag means an editor panel is open. Any tap outside a
                    // sticker editor clears the selection and resets the editor instead of
                    // selecting something.
                    String tag = mPhotoViewContainer.getOpenPanelTag(false);
                    if (!TextUtils.isEmpty(tag)) {
                        BaseItem item = getSelectedItem();

                        // A text being edited makes the view give up the gesture, so the edit
                        // panel keeps its touches.
                        if (item instanceof TextItem && ((TextItem) item).isEditing()) {
                            return false;
                        }

                        // The sticker and watermark panels let the tap go on to normal selection.
                        // Any other open panel consumes it, deselecting the item and resetting the
                        // editor when there was one.
                        if (!TextUtils.equals(tag, "StickerView") && !TextUtils.equals(tag, "FragmentWatermark")) {
                            if (item != null) {
                                item.setSelected(false);
                                clearSelectedStatus();
                                mPhotoViewContainer.resetEditor();
                            }
                            return true;
                        }
                    }
                }

                float touchX = event.getX();
                float touchY = event.getY();

                // Handles are tested before buttons and items, so a handle over an item wins;
                // grabbing one stops its pulse.
                for (EdgeSnapper resizePoint : gridResizePointList) {
                    if (resizePoint.active && resizePoint.bounds.contains(touchX, touchY)) {
                        if (breathTimer != null) {
                            breathTimer.cancel();
                            breathTimer = null;
                        }
                        currentResizePoint = resizePoint;

                        return true;
                    }
                }

                // Marks the start of a possible quick tap, checked again on ACTION_UP.
                lastTime = System.currentTimeMillis();

                // The selected item's buttons are tested in a fixed order (rotate, flip or edit,
                // slide, delete, copy, lock), and the first rect that holds the point takes the
                // gesture.
                if (mSelectedIndex != INVALID_INDEX && !isMovieMode && mvitems.size() > mSelectedIndex) {

                    BaseItem item = getSelectedItem();

                    if (item instanceof StickerItem && mPhotoViewContainer != null) {
                        mPhotoViewContainer.isSaving();
                    }
                    if (item != null && !isSyntheticDown && !(item instanceof TextItem && ((TextItem) item).isEditing())
                            && item.isSelected()) {
                        // On the rotate button, mDownPoint switches the next moves to rotate and
                        // scale. mStartDistance 0 makes the first move only record the finger's
                        // distance, and lastDegree records its angle about the centre.
                        if (mTextRbrec.contains(touchX, touchY) && !item.isLocked()) {
                            mDownPoint = new Point((int) touchX, (int) touchY);

                            mStartDistance = 0;

                            lastDegree = computeDegree(new PointF((int) event.getX(),
                                            (int) event.getY()),
                                    new PointF(item.getCenter()[0], item.getCenter()[1]));

                            return true;
                        } else if (mTextRtrec.contains(touchX, touchY) && !item.isLocked()) {
                            // Only stickers (flip, change code 16) and TextItem2 (event 1) act on
                            // this button; other kinds fall through to the hit test.
                            isDownOnRtrec = true;
                            if (item instanceof StickerItem) {
                                ((StickerItem) item).flip();

                                if (mOnlyDrawBorderForItems && item instanceof BaseItem.ItemCallback)
                                    ((BaseItem.ItemCallback) item).refresh();

                                if (mPhotoViewContainer.getItemHost() != null) {
                                    mPhotoViewContainer.getItemHost().invalidate();
                                }
                                if (mPhotoViewChangeNotifier != null) {
                                    mPhotoViewChangeNotifier.onItemChanged(16, item);
                                }
                                return true;
                            } else if (item instanceof TextItem2) {
                                if (mPhotoViewContainer != null)
                                    mPhotoViewContainer.postEvent(1, item);
                                return true;
                            }
                        } else if (item instanceof TextItem && mTextRrec.contains(touchX, touchY) && !item.isLocked()) {
                            // Starts a wrap-width drag. Moves measure from this point along the
                            // text's own axis.
                            textWrapingPoint = new Point((int) touchX, (int) touchY);
                            ((TextItem) item).setWrapping(true);
                            return true;
                        } else if (mTextLtrec.contains(touchX, touchY) && !item.isLocked()) {
                            // lock blocks touches during deletion. Pending changes in the
                            // container cancel it and return false. Stickers are removed at once,
                            // while other kinds wait on a dialog that keeps lock until it is
                            // answered.
                            lock = true;

                            if (mPhotoViewContainer != null && !mPhotoViewContainer.hasPendingChanges()) {
                                if (item instanceof StickerItem) {
                                    mPhotoViewContainer.resetEditor();

                                    mDecoItems.remove(item);

                                    StickerManager.getInstance().removeSticker((StickerItem) item);

                                    mvitems.remove(item);

                                    // The second argument of setSelectedIndex only goes into the
                                    // crash log.
                                    setSelectedIndex(INVALID_INDEX, 662);

                                    if (mOnlyDrawBorderForItems && item instanceof BaseItem.ItemCallback)
                                        ((BaseItem.ItemCallback) item).refresh();

                                    invalidate();
                                    lock = false;

                                    if (mPhotoViewChangeNotifier != null) {
                                        mPhotoViewChangeNotifier.onItemRemoved(item);
                                    }

                                    return true;
                                } else {
                                    // In limited watermark mode, a non-premium user deleting the
                                    // only original-info watermark of type 1 is shown the premium
                                    // dialog instead of the delete confirmation.
                                    if (WatermarkRepository.INSTANCE.isLimitedMode() &&
                                            item instanceof WaterMarkOriginalItem
                                            && ((WaterMarkOriginalItem) item).getInfoType() == 1
                                            && !IabUtils.isPremiumUser()
                                            && getWaterMarkOriginalItemFirstTypeCount() == 1) {
                                        createItemPromotePremiumDialog(item);
                                    } else {
                                        createItemDeletionDialog(item).show();
                                        lock = true;
                                    }
                                    return true;
                                }
                            } else {
                                lock = false;
                                return false;
                            }
                        } else if (mTextLbrec.contains(touchX, touchY) && !item.isLocked()) {
                            // A watermark copy is made through ParcelCopier, and a Valued status
                            // shows a toast; a text copy is asked of the container with event 2.
                            if (item instanceof BackPressHandler) {
                                Status result = ParcelCopier.addWatermarkItem(item,
                                        Mode.Failed.INSTANCE, mPhotoViewContainer, true);
                                if (result != null && (result instanceof Status.Valued)) {
                                    Toast.makeText(getContext(),
                                            R.string.photo_timil_xam_kramretaw,
                                            Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            } else if (item instanceof TextItem) {
                                if (mPhotoViewContainer != null)
                                    mPhotoViewContainer.postEvent(2, item);
                                return true;
                            }
                        } else if (mItemLorec.contains(touchX, touchY) && item.isSelected() && item.isLocked() && item.isUnlockable()) {
                            if (mActivity != null && !mActivity.isFinishing()) {
                                AlertDialog unlockDialog = createItemUnlockDialog(item);
                                unlockDialog.show();
                                lock = true;

                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }

                // Clears the selection before hit-testing. The previous index is kept so that,
                // when nothing is hit, a deselect event is posted and the tap that let the item
                // go is kept from the grid cell under it.
                int lastIndex = mSelectedIndex;

                // Each item's selected flag is left as it was, so the hit loop can still read
                // whether an item was already selected.
                setSelectedIndex(INVALID_INDEX, 695);

                // Movie mode tests only the item at index 0.
                if (isMovieMode) {
                    int index = 0;
                    BaseItem item = mvitems.get(index);
                    if (item.contains(event.getX(), event.getY())) {
                        item.setSelected(true);
                        mSelectedIndex = index;
                        down_time = System.currentTimeMillis();
                        return true;
                    }

                    setSelectedIndex(INVALID_INDEX, 705);
                    down_time = 0L;

                    return false;
                }

                boolean needJumpIn = false;
                // Walks from the top item down and stops at the first selectable hit; each item
                // above it that was missed is deselected. A watermark with a text item is tested
                // through that text item.
                for (BaseItem mvitem : mvitems) {
                    if (mvitem == null) {
                        continue;
                    }

                    BaseItem hitItem = mvitem;

                    if (hitItem instanceof WatermarkItem && ((WatermarkItem) hitItem).getTextItem() != null) {
                        hitItem = ((WatermarkItem) hitItem).getTextItem();
                    }

                    // Taken from each item before its test, so at the break it tells whether the
                    // hit item was already selected.
                    needJumpIn = hitItem.isSelected();

                    if (hitItem.contains(event.getX(), event.getY())
                            && hitItem.isSelectable()) {
                        hitItem.setLastTouchPoint(new Point((int) event.getX(), (int) event.getY()));

                        bringItemToSelect(hitItem);

                        mMode = MODE_DRAG;

                        lastDegree = 0f;

                        isFirstIn = false;

                        // A single slot preset to -1; the callback may write an id into it, which
                        // is kept only when it changes that value.
                        int[] results = new int[1];
                        Arrays.fill(results, -1);

                        if (mItemOnBoundNotifier != null) {
                            mItemOnBoundNotifier.onResult(hitItem, results, needJumpIn);
                        }

                        int result = results[0];
                        if (result != -1) {
                            freePicSelectedId = result;
                        }

                        break;
                    } else {
                        hitItem.setSelected(false);
                    }
                }

                // No hit: when something was selected, the tap only deselects it (event 3) and is
                // consumed; otherwise false lets the tap go to the view below.
                if (mSelectedIndex == INVALID_INDEX) {
                    freePicSelectedId = -1;

                    if (lastIndex != INVALID_INDEX) {
                        invalidate();
                        if (mPhotoViewContainer != null)
                            mPhotoViewContainer.postEvent(3);
                        return true;
                    }
                    return false;
                }

                // Only a tap on an already selected item starts the 300 ms window that ACTION_UP
                // uses to deselect it.
                if (!needJumpIn) {
                    down_time = 0L;
                } else {
                    down_time = System.currentTimeMillis();
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (currentResizePoint != null) {

                    // After hideResizePoint(true), drags of a grabbed handle are dropped.
                    if (stopDrawResizePoint) {
                        return false;
                    }

                    float touchX = event.getX();
                    float touchY = event.getY();

                    if ((touchX <= 0 || touchX >= parentWidth) ||
                            (touchY <= 0 || touchY >= parentHeight)) {
                        return false;
                    }

                    boolean snapped = false;

                    // Directions 0 and 2 (top and bottom) move only vertically, keeping originX;
                    // directions 1 and 3 (left and right) move only horizontally, keeping originY.
                    switch (currentResizePoint.direction) {
                        case 0: {
                            snapped = currentResizePoint.updateSnap(
                                    currentResizePoint.originX, touchY, false);
                            break;
                        }
                        case 1: {
                            snapped = currentResizePoint.updateSnap(
                                    touchX, currentResizePoint.originY, false);
                            break;
                        }
                        case 2: {
                            snapped = currentResizePoint.updateSnap(
                                    currentResizePoint.originX, touchY, false);
                            break;
                        }
                        case 3: {
                            snapped = currentResizePoint.updateSnap(
                                    touchX, currentResizePoint.originY, false);
                            break;
                        }
                    }

                    // Unless the handle snapped, every handle is laid out again from the grid's
                    // updated shape, without a reset.
                    if (!snapped) {
                        if (gridView != null) {
                            drawResizePoint(gridView, layout, false);
                        } else if (gridVideoView != null) {
                            drawResizePoint(gridVideoView, layout, false);
                        }
                    }

                    if (!mHasMoveResizePoint) {
                        mHasMoveResizePoint = true;
                    }

                    return true;
                }

                if (mSelectedIndex != INVALID_INDEX) {
                    BaseItem item = getSelectedItem();

                    // A moving item must be selected, unlocked and outside movie mode, with no
                    // dialog open.
                    if (!isMovieMode && item != null && !lock && item.isSelected() && !item.isLocked()) {
                        // Moves over the flip/edit button are dropped only when this gesture's DOWN
                        // was on it: its hit area is not updated while the item moves.
                        if (isDownOnRtrec && mTextRtrec.contains(event.getX(), event.getY())) {
                            return true;
                        }

                        mIsMoving = true;
                        // One finger drags, rotates or wraps; two fingers pinch; three or more do
                        // nothing to the item.
                        int touchCount = MotionEventCompat.getPointerCount(event);

                        switch (touchCount) {
                            case 1: {
                                onePointAction(event, item);
                                break;
                            }
                            case 2: {
                                // On the first two-finger move, a synthetic DOWN at the first
                                // pointer selects the item under it before the pinch starts. It
                                // skips the buttons, whose hit areas date from before the gesture,
                                // and is not sent when this gesture's DOWN took a handle, which
                                // holds the item already.
                                if (isFirstIn) {
                                    MotionEvent downEvent = MotionEvent.obtain(0, 0,
                                            MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);

                                    if (mDownPoint == null && textWrapingPoint == null) {
                                        isSyntheticDown = true;
                                        onTouchEvent(downEvent);
                                        isSyntheticDown = false;
                                    }
                                    downEvent.recycle();

                                    isFirstIn = false;
                                } else {
                                    isMoultiMove = true;

                                    if (isFirstZoom) {
                                        isFirstZoom = false;

                                        mStartDistance = GestureTracker.getInstance().getSpacing(event);
                                        lastDegree = GestureTracker.getInstance().getRotation(event);
                                    } else {
                                        // Code 12 is reported when the pinch scaled, and 4 when
                                        // the scale step was skipped.
                                        int res = 12;

                                        preDegree = GestureTracker.getInstance().getRotation(event);

                                        float delta = lastDegree - preDegree;

                                        // The target collects the raw angle. Near a right angle,
                                        // the item is rotated and then snapped; otherwise it is
                                        // set exactly to the target. A target of 88.5 shows 90,
                                        // and 86.9 rotates back by 86.9 - 90 = -3.1.
                                        item.setTargetRotation(item.getTargetRotation() + delta);
                                        float rot = Math.abs(item.getTargetRotation() % 90);
                                        boolean shouldSnap = rot < OFFSET_ANGLE
                                                || Math.abs(rot - 90) < OFFSET_ANGLE;

                                        if (shouldSnap) {
                                            item.setSnapping(true);
                                            item.rotate(delta);

                                            autoFixRotate(item);
                                        } else {
                                            item.setSnapping(false);
                                            item.rotate(item.getTargetRotation() - item.getRotation());
                                        }

                                        lastDegree = preDegree;

                                        float distance = GestureTracker.getInstance().getSpacing(event);

                                        // Growth is always applied, shrinking only while both
                                        // sides are at least 10 px. From 200 to 220 px of spacing,
                                        // the item scales by 1.1.
                                        if (mStartDistance != 0) {
                                            if (distance / mStartDistance > 1) {
                                                item.scale(distance / mStartDistance);
                                            } else if (item.getWidth() >= 10 && item.getHeight() >= 10) {
                                                item.scale(distance / mStartDistance);
                                            } else {
                                                res = 4;
                                            }
                                        } else {
                                            res = 4;
                                        }

                                        mStartDistance = distance;

                                        if (mOnlyDrawBorderForItems && item instanceof BaseItem.ItemCallback)
                                            ((BaseItem.ItemCallback) item).refresh();

                                        invalidate();

                                        if (mPhotoViewChangeNotifier != null && res != 0x00) {
                                            mPhotoViewChangeNotifier.onItemChanged(res, item);
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // View still gets the move, for its own click and press handling.
                    super.onTouchEvent(event);
                    return true;
                }
                return false;
            }

            // A second finger going down or up resets the pinch baseline, so the next move starts
            // a new pinch. A finger going up leaves the selected item following the one that stays.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN: {
                isFirstZoom = true;
                isFirstIn = true;
                BaseItem item = getSelectedItem();
                if (action == MotionEvent.ACTION_POINTER_UP && item != null) {
                    int keep = event.getActionIndex() == 0 ? 1 : 0; // the finger that stays
                    item.setLastTouchPoint(new Point((int) event.getX(keep), (int) event.getY(keep)));
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                if (mHasMoveResizePoint) {
                    mHasMoveResizePoint = false;
                }

                long currentTime = System.currentTimeMillis();

                BaseItem item = null;
                if (mSelectedIndex >= 0 && mSelectedIndex < mvitems.size())
                    item = getSelectedItem();

                // 触发 grid lock mode
                if (item != null && item instanceof CustomGridItem && currentTime - lastUpTime <= 200 && item == lastUpItem) {
                    item.setLockMode(true);

                    customGridLockMode = true;
                    customGridLockModeItem = item;

                    if (mPhotoViewContainer != null) {
                        mPhotoViewContainer.postEvent(4097);
                    }

                } else if (currentTime - down_time <= 300) {
                    if (item != null) {
                        if (item.contains(event.getX(), event.getY())) {
                            if (isMovieMode && item.isSelected() && item instanceof TextItem2) {
                                if (mPhotoViewContainer != null)
                                    mPhotoViewContainer.postEvent(1, item);
                            } else {
                                // A tap that went down on the flip or edit button has already
                                // acted on ACTION_DOWN.
                                if (isDownOnRtrec && mTextRtrec.contains(event.getX(), event.getY())) {
                                    return true;
                                }

                                // A TextItem2 being edited is treated like an unselected item
                                // here, so the tap brings it to the front instead of deselecting
                                // it.
                                if (!item.isSelected() || (item instanceof TextItem2
                                        && ((TextItem2) item).isEditing())) {
                                    if (!item.isLocked()) {
                                        bringItemToFront(item);

                                        if (item instanceof StickerItem) {
                                            if (mPhotoViewContainer != null) {
                                                mPhotoViewContainer.hideLoading();
                                            }
                                        } else if (item instanceof PicItem) {
                                            if (mPhotoViewContainer.findFragment("FragmentFreeEdit")
                                                    != null) {
                                                FragmentEditFree fragmentEditFree = (FragmentEditFree)
                                                        mPhotoViewContainer.findFragment("FragmentFreeEdit");

                                                if (fragmentEditFree != null) {
                                                    fragmentEditFree.refreshToolbar();
                                                    fragmentEditFree.refreshLayout();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    item.setSelected(false);
                                    setSelectedIndex(INVALID_INDEX, 895);
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.resetEditor();
                                    }
                                }
                            }
                        }

                        if (item.hasPendingUpdate()) {
                            item.applyPendingUpdate();
                        }
                    }
                } else if (System.currentTimeMillis() - lastTime <= 300) {
                    if (item != null) {
                        if (item.contains(event.getX(), event.getY()) && !item.isLocked()) {
                            bringItemToFront(item);

                            if (item instanceof StickerItem) {
                                if (isDownOnRtrec && mTextRtrec.contains(event.getX(), event.getY())) {
                                    return true;
                                }

                                if (mPhotoViewContainer != null) {
                                    mPhotoViewContainer.hideLoading();
                                }
                            } else if (item instanceof PicItem) {
                                if (mPhotoViewContainer.findFragment("FragmentFreeEdit")
                                        != null) {
                                    FragmentEditFree fragmentEditFree = (FragmentEditFree) mPhotoViewContainer.findFragment("FragmentFreeEdit");
                                    if (fragmentEditFree != null) {
                                        fragmentEditFree.refreshToolbar();
                                        fragmentEditFree.refreshLayout();
                                    }
                                }
                            } else if (item instanceof CustomGridItem) {
                                if (mPhotoViewContainer.findFragment("FragmentFreeEdit")
                                        != null) {
                                    FragmentEditFree fragmentEditFree = (FragmentEditFree) mPhotoViewContainer.findFragment("FragmentFreeEdit");
                                    if (fragmentEditFree != null) {
                                        fragmentEditFree.refreshToolbar();
                                        fragmentEditFree.refreshLayout();
                                    }
                                }
                            }
                        }

                        if (item.hasPendingUpdate()) {
                            item.applyPendingUpdate();
                        }
                    }
                }

                // Collects what this gesture changed: 1 for a wrap width, with 4 added for a
                // rotation snapped on release. Listeners get one report, and none when res stays
                // 0.
                int res = 0;
                // Ends the wrap drag. The final width is set unless a pinch happened, and the
                // width is kept as the base for the next drag, with its offset reset.
                if (item instanceof TextItem) {
                    ((TextItem) item).setWrapping(false);
                    if (textWrapingPoint != null && !isMoultiMove) {
                        float w = getDistance(event, item);
                        ((TextItem) item).setWrapWidth(w);

                        res = 1;
                    }

                    ((TextItem) item).lastWrapWidth = ((TextItem) item).wrapWidth;
                    ((TextItem) item).wrapOffset = 0f;
                }

                lastTime = System.currentTimeMillis();

                // Recorded for the grid-cell double-tap test on the next ACTION_UP.
                lastUpTime = System.currentTimeMillis();
                lastUpItem = item;

                if (item != null) {
                    if (item.isSnapping()) {
                        autoFixRotate(item);
                        item.setSnapping(false);

                        res |= 4;
                    }

                    if (item.hasPendingUpdate()) {
                        item.applyPendingUpdate();
                    }
                }
                // Clears every per-gesture field so the next ACTION_DOWN starts fresh.
                mIsMoving = false;
                lastDegree = 0f;
                mDownPoint = null;
                textWrapingPoint = null;
                isFirstZoom = true;
                isFirstIn = true;

                if (isMoultiMove) {
                    isMoultiMove = false;
                }

                if (mOnlyDrawBorderForItems && item instanceof BaseItem.ItemCallback)
                    ((BaseItem.ItemCallback) item).refresh();

                invalidate();

                if (mPhotoViewChangeNotifier != null &&
                        res != 0x00) {
                    mPhotoViewChangeNotifier.onItemChanged(res, item);
                }

                // After any gesture that grabbed a handle, the container gets event 5 with value
                // 2.
                if (currentResizePoint != null) {
                    if (mPhotoViewContainer != null) {
                        mPhotoViewContainer.postEvent(5, 2);
                    }
                }

                break;
            }
        }

        super.onTouchEvent(event);
        return true;
    }

    /**
     * Counts watermarks of original-info type 1. The delete path checks whether this is the last
     * one.
     */
    private int getWaterMarkOriginalItemFirstTypeCount() {
        int count = 0;

        if (mWatermarkItems == null) {
            return 0;
        }

        for (BaseItem item : mWatermarkItems) {
            if (item instanceof WaterMarkOriginalItem
                    && ((WaterMarkOriginalItem) item).getInfoType() == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Gives the angle of a point about a centre, in screen coordinates, counter-clockwise from
     * straight up: up is 0 or 360, left 90, down 180, right 270. A point 10 px to the right has
     * sinA 1, asin 90, so 360 - 90 = 270.
     */
    private float computeDegree(PointF point, PointF center) {
        float tran_x = point.x - center.x;
        float tran_y = point.y - center.y;
        float degree = 0f;
        float angle = 0f;
        double radius = Math.sqrt(tran_x * tran_x + tran_y
                * tran_y);
        double sinA = tran_x / radius;

        // Float rounding can push the ratio past ±1, where asin would return NaN.
        if (sinA > 1 || sinA < -1) {
            if (sinA > 1) {
                sinA = 1;
            } else {
                sinA = -1;
            }
        }

        angle = (float) (Math.asin(sinA) * 180 / Math.PI);
        if (tran_x >= 0 && tran_y <= 0) // 第一象限
        {
            degree = 360 - angle;

        } else if (tran_x <= 0 && tran_y <= 0) {
            degree = -angle;
        } else if ((tran_x <= 0 && tran_y >= 0)
                || (tran_x >= 0 && tran_y >= 0)) {
            degree = 180 + angle;
        }
        return degree;
    }


    /**
     * One-finger move, in priority order: a wrap drag reports 1, a rotate-button drag reports 4, a
     * plain drag reports 2, and anything else reports nothing.
     */
    private void onePointAction(MotionEvent event, BaseItem item) {

        int res = 2;
        if (textWrapingPoint != null && !isMoultiMove) {
            float w = getDistance(event, item);
            if (item instanceof TextItem)
                ((TextItem) item).setWrapWidth(w);

            res = 1;
        } else if ((mDownPoint != null) && !isMoultiMove) {
            PointF touchPoint = new PointF((int) event.getX(), (int) event.getY());
            PointF center = new PointF(item.getCenter()[0], item.getCenter()[1]);

            preDegree = computeDegree(touchPoint, center);

            float delta = lastDegree - preDegree;

            item.setTargetRotation(item.getTargetRotation() + delta);
            float rot = Math.abs(item.getTargetRotation() % 90);
            // Uses the same snap rule as the pinch, so both gestures stick near right angles in
            // the same way.
            boolean shouldSnap = rot < OFFSET_ANGLE
                    || Math.abs(rot - 90) < OFFSET_ANGLE;

            if (shouldSnap) {
                item.setSnapping(true);
                item.rotate(delta);

                autoFixRotate(item);
            } else {
                item.setSnapping(false);
                item.rotate(item.getTargetRotation() - item.getRotation());
            }
            res = 4;

            lastDegree = preDegree;

            // Scales by the finger's distance from the centre against the previous step: from 100
            // px to 120 px, the item grows by 1.2. Shrinking stops once a side is under 10 px.
            float distance = getDistanceTwoPoints(event.getX(), event.getY(),
                    item.getCenter()[0], item.getCenter()[1]);
            if (mStartDistance != 0) {
                if (distance / mStartDistance > 1) {
                    item.scale(distance / mStartDistance);
                } else {
                    if (item.getWidth() >= 10 && item.getHeight() >= 10) {
                        item.scale(distance / mStartDistance);
                    }
                }
            }
            mStartDistance = distance;
        } else if (mMode == MODE_DRAG) {

            // After a pinch in this gesture, dragging with the remaining finger is dropped, and so
            // are the redraw and the report.
            if (isMoultiMove) {
                return;
            }
            // A second finger placed during a drag then gets a fresh synthetic ACTION_DOWN.
            isFirstIn = true;

            if (item.getLastTouchPoint() != null) {
                if (!(item instanceof TextItem)
                        || !((TextItem) item).isEditing()) {
                    // Moves by the whole-pixel difference from the last touch point, then stores
                    // the new point, so each step is relative; a text being edited stays put.
                    item.translate((float) ((int) event.getX() - item.getLastTouchPoint().x),
                            (float) ((int) event.getY() - item.getLastTouchPoint().y));

                    int[] temp = new int[2];
                    temp[0] = (int) event.getX();
                    temp[1] = (int) event.getY();

                    item.setLastTouchPoint(new Point(temp[0], temp[1]));
                }
            } else {
                res = 0;
            }
        } else {
            res = 0;
        }

        if (mOnlyDrawBorderForItems && item instanceof BaseItem.ItemCallback)
            ((BaseItem.ItemCallback) item).refresh();

        invalidate();

        if (mPhotoViewChangeNotifier != null &&
                res != 0x00) {
            mPhotoViewChangeNotifier.onItemChanged(res, item);
        }
    }

    /**
     * Rebuilds mvitems as BackPressHandler items first, then the chosen item, then the rest, each
     * group in its old order, so BackPressHandler items always stay above it. [A, W1, B, C] with C
     * chosen becomes [W1, C, A, B], with selection index 1. Null entries are dropped.
     */
    @Override
    public synchronized void bringItemToFront(BaseItem item) {
        int index = getItemIndex(item);
        if (index == INVALID_INDEX) {
            return;
        }
        if (customGridLockMode && item != customGridLockModeItem) {
            setCustomGridLockMode(false); // an item added (a sticker, a text, a watermark) ends the lock, or the locked cell would take its touches
        }

        BaseItem[] items = new BaseItem[mvitems.size() + 1];
        BaseItem[] backPressItems = new BaseItem[mvitems.size()];
        ArrayList<BaseItem> temp = new ArrayList<BaseItem>();
        temp.addAll(mvitems);
        mSelectedIndex = 0;
        int size = temp.size();
        int otherCount = 0;
        int backPressCount = 0;
        BaseItem frontItem = null;
        BaseItem selectedItem = null;
        for (int i = 0; i < size; i++) {
            BaseItem current = temp.get(i);

            if (current == null) {
                continue;
            }
            if (index != i) {
                if (current instanceof BackPressHandler) {
                    backPressItems[backPressCount] = current;
                    backPressCount++;
                } else {
                    items[otherCount] = current;
                    otherCount++;
                }

                current.setSelected(false);
            } else {
                current.setSelected(true);
                current.setTop(true);
                current.setBottom(false);

                selectedItem = current;
            }
        }

        mvitems.clear();
        // A chosen BackPressHandler item goes to index 0, ahead of the other BackPressHandler
        // items.
        if (selectedItem != null && selectedItem instanceof BackPressHandler) {
            mSelectedIndex = 0;
            mvitems.add(selectedItem);
        } else {
            frontItem = selectedItem;
        }

        BaseItem[] pItems = Arrays.copyOf(backPressItems, backPressCount);
        mvitems.addAll(Arrays.asList(pItems));

        if (frontItem != null) {
            mSelectedIndex = mvitems.size();
            mvitems.add(frontItem);
        }

        BaseItem[] rItems = Arrays.copyOf(items, otherCount);
        mvitems.addAll(Arrays.asList(rItems));

        // A lone item counts as both top and bottom.
        if (mvitems.size() == 1) {
            mvitems.get(0).setBottom(true);
            mvitems.get(0).setTop(true);
        }

        adjustItemsOrder();

        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * On success, a watermark handler item is removed without resetting the editor, and the
     * container gets event 4099; cancel and dismiss do nothing.
     */
    public void createItemPromotePremiumDialog(final BaseItem item) {
        PremiumDialogHelper.instance.showPremiumDialog((byte) 58,
                (byte) 99,
                "com.pg.watermark",
                new PremiumDialogHelper.PremiumDialogListener() {
                    @Override
                    public void onSuccess() {
                        if (item instanceof BackPressHandler) {
                            delWaterMarkItem(item, false);
                            if (mPhotoViewContainer != null) {
                                mPhotoViewContainer.postEvent(4099, item);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                }, true, mActivity.getSupportFragmentManager());
    }

    /**
     * Yes removes the item from its kind list and from mvitems under the view's lock, clears the
     * selection and tells the listener; No and cancel only clear lock. For texts and stickers the
     * editor is reset, while pictures and grid cells send their params with event 6.
     */
    public AlertDialog createItemDeletionDialog(final BaseItem item) {
        return new AlertDialog.Builder(mPhotoViewContainer.getActivity())
                .setMessage(getContext().getResources()
                        .getString(R.string.photo_meti_eteled_eerf))
                .setPositiveButton(R.string.photo_sey,
                        (dialog, which) -> {
                            synchronized (PhotoView.this) {
                                lock = false;

                                // Texts are tested first, so a text that is also a
                                // BackPressHandler is removed as a watermark.
                                if (item instanceof TextItem) {
                                    if (item instanceof BackPressHandler) {
                                        delWaterMarkItem(item, false);
                                        if (mPhotoViewContainer != null) {
                                            mPhotoViewContainer.postEvent(4099, item);
                                        }
                                    } else {
                                        TextItem textItem = (TextItem) item;
                                        // Delete image in Textitem Background list
                                        String targetDir = ImageLibPaths.INSTANCE.getRootDir(mContext)
                                                + ImageLibPaths.INSTANCE.getTextBackgroundDir();

                                        // A type 3 background file is deleted on an io thread only
                                        // when its path lies under the app's text background
                                        // folder, so files outside it are never removed.
                                        if (textItem.backgroundType == 3
                                                && textItem.backgroundPath != null
                                                && textItem.backgroundPath.startsWith(targetDir)) {
                                            Completable.create((CompletableOnSubscribe) emitter -> {
                                                try {
                                                    File file = new File(
                                                            textItem.backgroundPath);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                    emitter.onComplete();
                                                } catch (Exception e) {
                                                    Logger.warn("Failed to delete file!");
                                                }
                                            }).subscribeOn(Schedulers.io()).subscribe(new ConsumerObserver<Object>() {
                                                @Override
                                                public void accept(Object value) {
                                                }
                                            });
                                        }

                                        mTextItems.remove(textItem);
                                    }

                                    setSelectedIndex(INVALID_INDEX, 1207);
                                    mPhotoViewContainer.resetEditor();
                                } else if (item instanceof StickerItem) {
                                    mPhotoViewContainer.resetEditor();
                                    mDecoItems.remove(item);

                                    StickerManager.getInstance().removeSticker((StickerItem) item);
                                } else if (item instanceof PicItem) {
                                    ImageParams param = ((PicItem) item).params;
                                    mPicItems.remove(item);
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.postEvent(6, param);
                                    }
                                } else if (item instanceof BackPressHandler) {
                                    delWaterMarkItem(item, false);
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.postEvent(4099, item);
                                    }
                                } else if (item instanceof CustomGridItem) {
                                    ImageParams param = ((CustomGridItem) item).getBoundsHelper();
                                    customGridItems.remove(item);
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.postEvent(6, param);
                                    }
                                }

                                mvitems.remove(item);

                                setSelectedIndex(INVALID_INDEX, 1264);
                                invalidate();

                                if (mPhotoViewChangeNotifier != null) {
                                    mPhotoViewChangeNotifier.onItemRemoved(item);
                                }
                            }
                        })
                .setNegativeButton(R.string.photo_on,
                        (dialog, which) -> lock = false)
                .setOnCancelListener(dialog -> lock = false).create(); /* AlertDialog.Builder.create() */
    }

    /**
     * Every change is logged with a caller tag and the list size, to trace bad indexes in crash
     * reports.
     */
    private void setSelectedIndex(int selectedIndex, int line) {
        CrashReporter.logMessage("setSelectedIndex  to "
                + selectedIndex + " at LINE #" + line + ", items.size = " + (mvitems == null ? "NULL" : mvitems.size()));

        mSelectedIndex = selectedIndex;
    }

    /**
     * Yes unlocks the item, sends event 4098 and redraws; No and cancel only clear lock.
     */
    public AlertDialog createItemUnlockDialog(final BaseItem item) {
        return new AlertDialog.Builder(mActivity)
                .setMessage(getContext().getResources()
                        .getString(R.string.photo_pit_golaid_kcolnu))
                .setPositiveButton(R.string.photo_sey,
                        (dialog, which) -> {
                            item.setLocked(false);
                            lock = false;

                            if (mPhotoViewContainer != null) {
                                mPhotoViewContainer.postEvent(4098, item);
                            }

                            invalidate();
                        })
                .setNegativeButton(R.string.photo_on,
                        (dialog, which) -> lock = false)
                .setOnCancelListener(dialog -> lock = false).create(); /* AlertDialog.Builder.create() */
    }

    /**
     * Selects the item without moving it: index 0 is flagged top, the last index bottom, a lone
     * item both, and every other item is deselected.
     */
    public synchronized void bringItemToSelect(BaseItem item) {
        int index = getItemIndex(item);
        if (index == INVALID_INDEX) {
            return;
        }

        ArrayList<BaseItem> temp = new ArrayList<BaseItem>();
        int size = mvitems.size();
        BaseItem[] items = new BaseItem[size];
        temp.addAll(mvitems);

        mSelectedIndex = index;
        for (int i = 0; i < temp.size(); i++) {
            if (i == index) {
                if (temp.get(i) == null) {
                    return;
                }

                if (i == 0) {
                    temp.get(i).setBottom(false);
                    temp.get(i).setTop(true);
                } else if (i == temp.size() - 1) {
                    temp.get(i).setBottom(true);
                    temp.get(i).setTop(false);
                } else {
                    temp.get(i).setBottom(false);
                    temp.get(i).setTop(false);
                }
                temp.get(i).setSelected(true);
            } else {
                if (temp.get(i) != null) {
                    temp.get(i).setSelected(false);
                }
            }
            items[i] = temp.get(i);
        }

        if (size == 1) {
            items[0].setBottom(true);
            items[0].setTop(true);
        }

        mvitems.clear();
        mvitems.addAll(Arrays.asList(items));

        adjustItemsOrder();

        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * Moves the item to the last index, the bottom, which is drawn first, shifting the items after
     * it up by one and keeping it selected. [A, B, C] with A becomes [B, C, A], with selection
     * index 2.
     */
    public synchronized void bringItemToBack(BaseItem item) {
        int index = getItemIndex(item);
        if (index == INVALID_INDEX) {
            return;
        }

        ArrayList<BaseItem> temp = new ArrayList<BaseItem>();
        int size = mvitems.size();
        BaseItem[] items = new BaseItem[size];
        temp.addAll(mvitems);
        mSelectedIndex = mvitems.size() - 1;

        for (int i = 0; i < temp.size(); i++) {
            if (i < index) {
                items[i] = temp.get(i);
                temp.get(i).setSelected(false);
            } else if (i > index) {
                items[i - 1] = temp.get(i);
                temp.get(i).setSelected(false);
            } else {
                items[temp.size() - 1] = temp.get(i);
                temp.get(i).setSelected(true);
                temp.get(i).setBottom(true);
                temp.get(i).setTop(false);
            }
        }

        if (size == 1) {
            items[0].setBottom(true);
            items[0].setTop(true);
        }

        mvitems.clear();
        mvitems.addAll(Arrays.asList(items));

        adjustItemsOrder();

        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * Straight-line distance, used for spans, for scaling and for the rotate-button drag.
     */
    private float getDistanceTwoPoints(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Centres the lock bitmap on the point; with an 84 px bitmap the origin is 42 px up and left
     * of it.
     */
    private float[] getLockButtonOrigin(BaseItem item, float x, float y) {
        float deltaX = getItemLockButton().getWidth() / 2;
        float deltaY = getItemLockButton().getHeight() / 2;
        return new float[]{x - deltaX, y - deltaY};
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // When clearing is off, items and bitmaps outlive the detach, so the view can be attached
        // again as it was.
        if (mClearOnDeatch) {
            recycleItems();
            recycleBitmap(textDelButton);
            recycleBitmap(textRotateButton);
            recycleBitmap(textFlipButton);
            recycleBitmap(itemLockButton);
            recycleBitmap(textEditButton);
            recycleBitmap(textCopyButton);
            recycleBitmap(textSlideButton);
            recycleBitmap(watermarkTextEditButton);
            clearResizePoint();
        }
    }

    /**
     * Clears the selected flag and the index together, and only when the index is in range.
     */
    @Override
    public void clearSelectedStatus() {
        if (mvitems.size() > 0 && mSelectedIndex != -1) {
            if (mSelectedIndex < mvitems.size()) {
                mvitems.get(mSelectedIndex).setSelected(false);
                setSelectedIndex(INVALID_INDEX, 1472);
                invalidate();
            }
        }
    }

    /**
     * Resets only the index; the item's selected flag is left alone.
     */
    public void cleanSelectedIndex() {
        mSelectedIndex = INVALID_INDEX;
    }

    /**
     * Each entry of the text list is cast to TextItem, so only text items may be stored there.
     */
    public boolean isHighLighted() {
        boolean lighted = false;

        if (hasTextItem()) {
            for (BaseItem item : mTextItems) {
                TextItem textItem = (TextItem) item;
                if (textItem.isHighlighted()) {
                    lighted = true;
                    break;
                }
            }
        }

        return lighted;
    }

    public boolean hasTextItem() {
        return mTextItems != null && !mTextItems.isEmpty();
    }

    public int getTextItemSize() {
        return mTextItems == null ? 0 : mTextItems.size();
    }

    public int getTextItemWithPathCount() {
        int cnt = 0;
        for (BaseItem item : mTextItems) {
            TextItem textItem = (TextItem) item;
            if (textItem.hasTextPath()) {
                cnt++;
            }
        }
        return cnt;
    }

    public boolean hasStickerItem() {
        return mDecoItems != null && !mDecoItems.isEmpty();
    }

    public boolean hasWatermarkItem() {
        return mWatermarkItems != null && !mWatermarkItems.isEmpty();
    }

    /**
     * Returns a copy, so the caller may change it; getItems hands out the live list.
     */
    public List<BaseItem> getWaterMarkItems() {
        if (mWatermarkItems != null) {
            return new ArrayList<>(mWatermarkItems);
        }
        return null;
    }

    public List<BaseItem> getItems() {
        return mvitems;
    }

    public boolean itemsContains(BaseItem item) {
        return mvitems.contains(item);
    }

    public int getItemsSize() {
        return mvitems.size();
    }

    /**
     * For a watermark with a text item, that text item is returned in place of the watermark; an
     * out-of-range index gives null.
     */
    public BaseItem getItem(int index) {
        if (index < 0 || index >= mvitems.size()) {
            return null;
        }

        BaseItem item = mvitems.get(index);

        if (item instanceof WatermarkItem && ((WatermarkItem) item).getTextItem() != null) {
            item = ((WatermarkItem) item).getTextItem();
        }

        return item;
    }

    public int getItemCount() {
        return mvitems.size();
    }

    public List<BaseItem> getPicItems() {
        return mPicItems;
    }

    public List<BaseItem> getCustomGridItems() {
        return customGridItems;
    }

    public List<BaseItem> getTextItems() {
        return mTextItems;
    }

    public synchronized int getTextItemIndex(TextItem item) {
        for (int i = 0; i < mTextItems.size(); i++) {
            if (mTextItems.get(i) == item) {
                return i;
            }
        }
        return INVALID_INDEX;
    }

    public int getDecoItemsSize() {
        return mDecoItems.size();
    }

    /**
     * Gives null unless the index is in range and the item there, or a watermark's text item, is
     * flagged selected; each call is logged.
     */
    public synchronized BaseItem getSelectedItem() {
        if (mSelectedIndex == INVALID_INDEX || mvitems.size() <= 0
                || mSelectedIndex >= mvitems.size()) {
            CrashReporter.logMessage("getSelectedItem - INDEX ERROR, mSelectedIndex = " + mSelectedIndex);
            return null;
        }

        BaseItem item = mvitems.get(mSelectedIndex);
        CrashReporter.logMessage("getSelectedItem - "
                + (item == null ? "item is null" : "item.isSelected = " + item.isSelected()));

        if (item instanceof WatermarkItem && ((WatermarkItem) item).getTextItem() != null) {
            item = ((WatermarkItem) item).getTextItem();
        }

        return item != null && item.isSelected() ? item : null;
    }

    private synchronized void recycleItems() {
        for (BaseItem item : mvitems) {
            if (item != null)
                item.recycle();
        }
    }

    /**
     * Recycles every item before emptying mvitems and all the kind lists.
     */
    public synchronized void delAllItems() {
        recycleItems();
        mvitems.clear();
        mPicItems.clear();
        customGridItems.clear();
        mTextItems.clear();
        mDecoItems.clear();
        mWatermarkItems.clear();
    }

    private synchronized void recycleDecoItems() {
        for (BaseItem item : mDecoItems) {
            item.recycle();
        }
    }

    /**
     * Stickers are recycled before removal, and the selection is cleared since its index may no
     * longer be valid.
     */
    @Override
    public synchronized void delDecoItems() {
        mSelectedIndex = INVALID_INDEX;
        recycleDecoItems();
        mvitems.removeAll(mDecoItems);
        mDecoItems.clear();
    }

    public synchronized void delPicItems() {
        mSelectedIndex = INVALID_INDEX;
        mvitems.removeAll(mPicItems);
        mPicItems.clear();
    }

    /**
     * Keeps the selection on the same item while watermarks leave: selected at 5 with watermarks
     * at 1 and 3 gives 3. If the selected item is itself a watermark, the selection is cleared.
     * Each removed item is reported.
     */
    public synchronized void delWaterMarkItems() {
        if (mvitems.size() == 0) {
            mSelectedIndex = INVALID_INDEX;
        } else {
            if (mSelectedIndex != INVALID_INDEX) {
                if (mWatermarkItems.contains(mvitems.get(mSelectedIndex))) {
                    mSelectedIndex = INVALID_INDEX;
                } else {
                    int removedBefore = 0;
                    for (int i = 0; i < mvitems.size(); i++) {
                        if (mWatermarkItems.contains(mvitems.get(i))
                                && i < mSelectedIndex) {
                            removedBefore++;
                        }
                    }
                    mSelectedIndex = mSelectedIndex - removedBefore;
                }
            }
        }

        mvitems.removeAll(mWatermarkItems);

        if (mPhotoViewChangeNotifier != null) {
            for (BaseItem item : mWatermarkItems) {
                mPhotoViewChangeNotifier.onItemRemoved(item);
            }
        }

        mWatermarkItems.clear();
    }

    private synchronized void recycleTextItems() {
        for (BaseItem item : mTextItems) {
            item.recycle();
        }
    }

    public synchronized void delCustomGridItems() {
        if (mSelectedIndex >= 0 && mSelectedIndex < mvitems.size()) {
            mvitems.get(mSelectedIndex).setSelected(false); // a selected sticker would keep its frame, saved too
        }
        mSelectedIndex = INVALID_INDEX;
        customGridLockMode = false; // a double-tapped cell's lock goes with it

        mvitems.removeAll(customGridItems);

        customGridItems.clear();
    }

    /**
     * Recycles and removes every text, reporting each before the text list is emptied.
     */
    public synchronized void delTextItems() {
        recycleTextItems();
        mvitems.removeAll(mTextItems);

        if (mPhotoViewChangeNotifier != null) {
            for (BaseItem item : mTextItems) {
                mPhotoViewChangeNotifier.onItemRemoved(item);
            }
        }

        mTextItems.clear();
    }

    @Override
    public List<BaseItem> getDeconItems() {
        return mDecoItems;
    }

    /**
     * Maps each Mode object to one kind: Disabled to stickers, Enabled to texts, Pending to
     * pictures, Done to grid cells, Failed to watermarks. Any other mode counts 0.
     */
    @Override
    public int getItemsCount(Mode type) {
        int count = 0;

        if (type == Mode.Disabled.INSTANCE) {
            count = mDecoItems.size();
        } else if (type == Mode.Enabled.INSTANCE) {
            count = mTextItems.size();
        } else if (type == Mode.Pending.INSTANCE) {
            count = mPicItems.size();
        } else if (type == Mode.Done.INSTANCE) {
            count = customGridItems.size();
        } else if (type == Mode.Failed.INSTANCE) {
            count = mWatermarkItems.size();
        }

        return count;
    }

    /**
     * Same mapping as getItemsCount, returning a copy, or null for any other mode.
     */
    public ArrayList<BaseItem> getItems(Mode type) {
        ArrayList<BaseItem> copy = null;

        if (type == Mode.Disabled.INSTANCE) {
            copy = new ArrayList<>(mDecoItems);
        } else if (type == Mode.Enabled.INSTANCE) {
            copy = new ArrayList<>(mTextItems);
        } else if (type == Mode.Pending.INSTANCE) {
            copy = new ArrayList<>(mPicItems);
        } else if (type == Mode.Done.INSTANCE) {
            copy = new ArrayList<>(customGridItems);
        } else if (type == Mode.Failed.INSTANCE) {
            copy = new ArrayList<>(mWatermarkItems);
        }

        return copy;
    }

    public void doItemChange(int index, BaseItem item) {
        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(index, item);
        }
    }

    public int getDecoItemsCount() {
        return mDecoItems.size();
    }

    /**
     * Removes every sticker whose imagePath equals the path, ignoring case. A null path does
     * nothing.
     */
    @Override
    public synchronized void delStickerItem(String path) {
        if (null != path) {
            // The selection is read before removal so its index can be looked up again once the
            // list has shrunk.
            BaseItem selected = getSelectedItem();
            List<BaseItem> temp = new ArrayList<BaseItem>();
            for (BaseItem item : mDecoItems) {
                if (path.equalsIgnoreCase(((StickerItem) item).imagePath)) {
                    temp.add(item);
                }
            }

            mvitems.removeAll(temp);
            mDecoItems.removeAll(temp);
            if (selected != null) { // the selection stays on its item, or ends with it, the editor told as by a let-go
                if (temp.contains(selected)) {
                    selected.setSelected(false);
                    mSelectedIndex = INVALID_INDEX;
                    if (mPhotoViewContainer != null)
                        mPhotoViewContainer.postEvent(3);
                } else {
                    mSelectedIndex = getItemIndex(selected);
                }
            }
        }
    }

    /**
     * Keeps mSelectedIndex on the same item: with the selection at 4 and the removed item at 2, it
     * becomes 3. Removing the selected item clears the selection, and the editor is reset only
     * when shouldNotify is true.
     */
    public synchronized void delWaterMarkItem(BaseItem item, Boolean shouldNotify) {
        if (item.isSelected()) {
            item.setSelected(false);
            mSelectedIndex = INVALID_INDEX;

            if (mPhotoViewContainer != null && shouldNotify) {
                mPhotoViewContainer.resetEditor();
            }
        } else {
            if (mSelectedIndex != INVALID_INDEX) {
                int toRemove = getItemIndex(item);

                if (toRemove >= 0 && toRemove < mSelectedIndex) {
                    mSelectedIndex--;
                }
            }
        }

        mWatermarkItems.remove(item);

        mvitems.remove(item);

        invalidate();
    }

    /**
     * Same index rule as delWaterMarkItem, and listeners also get onItemRemoved.
     */
    public synchronized void delTextItem(TextItem item, boolean shouldNotify) {
        if (item.isSelected()) {
            item.setSelected(false);
            mSelectedIndex = INVALID_INDEX;

            if (mPhotoViewContainer != null && shouldNotify) {
                mPhotoViewContainer.resetEditor();
            }
        } else {
            if (mSelectedIndex != INVALID_INDEX) {
                int toRemove = getItemIndex(item);

                if (toRemove >= 0 && toRemove < mSelectedIndex) {
                    mSelectedIndex--;
                }
            }
        }

        mTextItems.remove(item);

        mvitems.remove(item);

        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemRemoved(item);
        }
    }

    public int getFreePicSelectId() {
        return freePicSelectedId;
    }

    public int getSelectId() {
        return mSelectedIndex;
    }

    /**
     * Sets the raw index without changing any item's selected flag.
     */
    public void setSelectId(int mSelectedIndex) {
        this.mSelectedIndex = mSelectedIndex;
    }

    /**
     * Places the four edge handles at the midpoints of the grid view's shape edges. A reset also
     * takes a new target view and layout and re-enables dragging. The handles are built only once
     * an activity and an ItemSource are known.
     */
    public void drawResizePoint(View view, RelativeLayout layout, boolean isReset) {
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        parentLeft = parentParams.leftMargin;
        parentTop = parentParams.topMargin;
        parentWidth = parentParams.width;
        parentHeight = parentParams.height;

        ShapePath shapePath = null;
        if (isReset) {
            stopDrawResizePoint = false;

            mTargetView = view;
            this.gridView = null;
            this.gridVideoView = null;
            if (mTargetView != null && mTargetView instanceof MaskedImageView) {
                this.gridView = (MaskedImageView) mTargetView;
            } else if (mTargetView != null && mTargetView instanceof GridVideoView) {
                this.gridVideoView = (GridVideoView) mTargetView;
            }

            this.layout = layout;
        }

        RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        gridViewLeft = viewParams.leftMargin;
        gridViewTop = viewParams.topMargin;

        // ImageContainer keeps the inner spacing in percent of the parent, so 5 with a parent 1000
        // px wide gives a 50 px offset.
        float offsetX = ImageContainer.getInstance().getX_inner() / 100f * parentWidth;
        float offsetY = ImageContainer.getInstance().getY_inner() / 100f * parentHeight;

        if (this.mActivity != null && this.mPhotoLoaderOperator != null) {
            if (gridResizePointList.size() == 0) {
                gridResizePointList.add(new EdgeSnapper(this.mActivity, this.mPhotoLoaderOperator, 0));
                gridResizePointList.add(new EdgeSnapper(this.mActivity, this.mPhotoLoaderOperator, 1));
                gridResizePointList.add(new EdgeSnapper(this.mActivity, this.mPhotoLoaderOperator, 2));
                gridResizePointList.add(new EdgeSnapper(this.mActivity, this.mPhotoLoaderOperator, 3));
            }
        }

        if (gridView != null) {
            shapePath = gridView.shape;
        } else if (gridVideoView != null) {
            shapePath = gridVideoView.shapePath;
        }

        // Without a shape, the handles keep their last state and nothing is redrawn.
        if (shapePath == null) {
            return;
        }

        PointF topLeft = shapePath.points.get(0);
        PointF topRight = shapePath.points.get(1);
        PointF bottomRight = shapePath.points.get(2);
        PointF bottomLeft = shapePath.points.get(3);

        PointF rawTopLeft = shapePath.rawPoints.get(0);
        PointF rawTopRight = shapePath.rawPoints.get(1);
        PointF rawBottomRight = shapePath.rawPoints.get(2);
        PointF rawBottomLeft = shapePath.rawPoints.get(3);

        EdgeSnapper top = gridResizePointList.get(0);
        top.setPoints(rawTopLeft, rawTopRight);
        top.setMetrics(parentWidth, parentHeight, parentLeft, parentTop);
        top.setOffset(offsetX, offsetY);

        // Raw points are in percent, 0 to 100. An edge lying on the canvas border (y 0 for top, x
        // 100 for right, y 100 for bottom, x 0 for left) cannot move outward, so its handle is
        // switched off.
        if (rawTopLeft.y <= 0 || rawTopRight.y <= 0) {
            top.active = false;
        } else {
            top.active = true;
            setResizePointPosition(topLeft, topRight, top, isReset);
        }

        EdgeSnapper right = gridResizePointList.get(1);
        right.setPoints(rawTopRight, rawBottomRight);
        right.setMetrics(parentWidth, parentHeight, parentLeft, parentTop);
        right.setOffset(offsetX, offsetY);

        if (rawTopRight.x >= 100 || rawBottomRight.x >= 100) {
            right.active = false;
        } else {
            right.active = true;
            setResizePointPosition(topRight, bottomRight, right, isReset);
        }

        EdgeSnapper bottom = gridResizePointList.get(2);
        bottom.setPoints(rawBottomLeft, rawBottomRight);
        bottom.setMetrics(parentWidth, parentHeight, parentLeft, parentTop);
        bottom.setOffset(offsetX, offsetY);

        if (rawBottomLeft.y >= 100 || rawBottomRight.y >= 100) {
            bottom.active = false;
        } else {
            bottom.active = true;
            setResizePointPosition(bottomLeft, bottomRight, bottom, isReset);
        }

        EdgeSnapper left = gridResizePointList.get(3);
        left.setPoints(rawTopLeft, rawBottomLeft);
        left.setMetrics(parentWidth, parentHeight, parentLeft, parentTop);
        left.setOffset(offsetX, offsetY);

        if (rawTopLeft.x <= 0 || rawBottomLeft.x <= 0) {
            left.active = false;
        } else {
            left.active = true;
            setResizePointPosition(topLeft, bottomLeft, left, isReset);
        }

        invalidate();
    }

    /**
     * Puts the handle at the edge midpoint less 1 percent point (0 in edit mode 4), turned into
     * screen pixels: (0,40)-(100,40) gives (49,39), which with a 1000×800 parent and zero margins
     * is (490, 312).
     */
    private void setResizePointPosition(PointF start, PointF end, EdgeSnapper snapper, boolean isReset) {
        float delta = 1;

        if (EditorConfig.editMode == 4) {
            delta = 0;
        }

        float x = (start.x + end.x) / 2 - delta;
        float y = (start.y + end.y) / 2 - delta;

        snapper.setPosition(parentLeft +
                gridViewLeft + (x / 100f * parentWidth), parentTop + gridViewTop +
                (y / 100f * parentHeight), isReset);
    }

    /**
     * Every handle goes inactive and the pulse stops. isEnd also blocks further drags until a
     * reset drawResizePoint.
     */
    public void hideResizePoint(boolean isEnd) {
        for (EdgeSnapper resizePoint : gridResizePointList) {
            resizePoint.active = false;
        }

        if (breathTimer != null) {
            breathTimer.cancel();
            breathTimer = null;
        }

        if (isEnd) {
            stopDrawResizePoint = true;
            invalidate();
        }
    }

    /**
     * Releases each handle and empties the list, so the next drawResizePoint builds four new ones.
     */
    public void clearResizePoint() {
        for (EdgeSnapper resizePoint : gridResizePointList) {
            resizePoint.release();
        }

        if (breathTimer != null) {
            breathTimer.cancel();
            breathTimer = null;
        }
        gridResizePointList.clear();
    }

    /**
     * Pulses only the first active handle, starting after 600 ms and then every 200 ms (300 ms on
     * API 14); a pulse already running is cancelled first.
     */
    public void showNewResize() {
        for (EdgeSnapper resizePoint : gridResizePointList) {
            if (resizePoint.active) {
                if (breathTimer != null) {
                    breathTimer.cancel();
                    breathTimer = null;
                }
                breathTimer = new Timer();

                int interval = 200;

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    interval = 300;
                }

                BreathTask breathTask = new BreathTask();
                breathTask.resizePoint = resizePoint;
                breathTimer.schedule(breathTask, 600, interval);
                break;
            }
        }
    }

    /**
     * Rescales text, sticker and watermark items to a new canvas size.
     *
     * @param width
     * @param height
     */
    public synchronized void updateItemTranslationTo(int width, int height) {
        // getItem hands back a watermark's text item, so such watermarks are rescaled as texts.
        // The text background info in ImageContainer is keyed by mvitems index and is cleared at
        // the end.
        if (mvitems == null || mvitems.size() == 0) {
            return;
        }

        for (int i = 0; i < mvitems.size(); i++) {
            BaseItem item = getItem(i);



            if (item instanceof TextItem) {

                TextItem textItem = ((TextItem) item);
                float tempX = textItem.getPositionX();
                float tempY = textItem.getPositionY();

                // Text scale factors are multiplied by each axis ratio separately, so a change in
                // the canvas's aspect ratio stretches the text box with it.
                float ratioX = width / (float) textItem.getCanvasWidth();
                float ratioY = height / (float) textItem.getCanvasHeight();

                // the box scales about its pivot (a text's centre), so that point keeps its share of the canvas
                float trueX = (tempX + textItem.getPivotX()) * ratioX - textItem.getPivotX();
                // With pivot 100, x 200 and width going from 1000 to 500, that is (200 + 100) ×
                // 0.5 − 100 = 50.
                float trueY = (tempY + textItem.getPivotY()) * ratioY - textItem.getPivotY();
                ((TextItem) item).setCanvasWidth(width);
                ((TextItem) item).setCanvasHeight(height);

                if (ImageContainer.getInstance().getTextItemBackgroundInfo(i) != null) {
                    ImageContainer.TextItemBackgroundInfo bkgInfo = ImageContainer.getInstance().getTextItemBackgroundInfo(i);
                    ((TextItem) item).backgroundMode = 1;
                    ((TextItem) item).backgroundEnabled = (bkgInfo.enabled) ? 1 : 0;
                    ((TextItem) item).backgroundVisible = bkgInfo.visible;
                    ((TextItem) item).backgroundType = bkgInfo.kind;
                    ((TextItem) item).backgroundPath = bkgInfo.fontName;
                }

                ((TextItem) item).refreshBackground();

                ((TextItem) item).translate(-tempX, -tempY);

                float scaleX = ((TextItem) item).getScale() * ratioX;
                float scaleY = ((TextItem) item).getScale() * ratioY;
                float degrees = ((TextItem) item).getRotation();

                ((TextItem) item).setTransform(scaleX, scaleY, degrees, trueX, trueY);

                //重構text的cavnas
                ((TextItem) item).rebuildCanvas();

            } else if (item instanceof StickerItem) {

                StickerItem sticker = (StickerItem) item;

                float oldWidth = sticker.getCanvasWidth();
                float oldHeight = sticker.getCanvasHeight();

                // Positions scale only when the old canvas size is known. Otherwise the sticker
                // keeps its position and just takes the new size.
                if (oldWidth > 0 && oldHeight > 0) {
                    float ratioX = width / oldWidth,
                            ratioY = height / oldHeight,
                            newX = sticker.getPositionX() * ratioX,
                            newY = sticker.getPositionY() * ratioY;

                    sticker.setPositionX(newX);
                    sticker.setPositionY(newY);
                }

                sticker.setCanvasWidth(width);
                sticker.setCanvasHeight(height);
                sticker.reload();

            } else if (item instanceof WatermarkItem) {
                WatermarkItem watermark = (WatermarkItem) item;
                float oldWidth = watermark.getCanvasWidth();
                float oldHeight = watermark.getCanvasHeight();

                if (oldWidth > 0 && oldHeight > 0) {
                    float ratioX = width / oldWidth, ratioY = height / oldHeight, newX = watermark.getPositionX()
                            * ratioX, newY = watermark.getPositionY() * ratioY;

                    // moved by the difference, so the params a save keeps follow it
                    watermark.setSize(newX - watermark.getPositionX(), newY - watermark.getPositionY());
                }

                watermark.setCanvasWidth(width);
                watermark.setCanvasHeight(height);
                watermark.onBackPressed(false);
            }

            if (item instanceof BaseItem.ItemCallback)
                ((BaseItem.ItemCallback) item).refresh();
        }

        ImageContainer.getInstance().clearTextItemBackgroundInfo();
    }

    /**
     * Runs on the Timer thread, stepping the handle's scale up and down, so it redraws with
     * postInvalidate.
     */
    class BreathTask extends TimerTask {

        EdgeSnapper resizePoint;
        /**
         * Starts at 1.1, climbs to 1.3, then goes down to 0.7 and back up, without repeating
         * either end.
         */
        int index = 1 * 4;
        boolean forward = true;

        float scales[] = {0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f};

        @Override
        public void run() {
            if (resizePoint != null) {
                resizePoint.scale(scales[index]);
            } else {
                this.cancel();
            }

            if (forward) {
                index++;
            } else {
                index--;
            }

            // Past 1.3, the index goes back to 5, which is 1.2; below 0.7, it goes to 1, which is
            // 0.8.
            if (index == scales.length) {
                forward = false;
                index -= 2;
            } else if (index < 0) {
                forward = true;
                index = 1;
            }

            postInvalidate();
        }
    }

    /**
     * Measures the wrap drag along the text's own horizontal axis. The rotation is folded into
     * (-180, 180]: near 0 it uses +x, near 180 −x, near 90 +y, near −90 −y. For example, 200
     * becomes −160, so it uses start x − finger x.
     */
    private float getDistance(MotionEvent event, BaseItem item) {

        float angleZ = item.getRotation() % 360;
        if (angleZ > 180) {
            angleZ = angleZ - 360;
        } else if (angleZ <= -180) {
            angleZ = angleZ + 360;
        }

        if (angleZ >= -45 && angleZ <= 45) {
            return event.getX() - textWrapingPoint.x;
        } else if (angleZ >= 135 || angleZ <= -135) {
            return textWrapingPoint.x - event.getX();
        } else if (angleZ > 45 && angleZ < 135) {
            return event.getY() - textWrapingPoint.y;
        }

        return textWrapingPoint.y - event.getY();
    }


    /**
     * Decodes the icon and crops it to a DP32 square; OPTIONS_RECYCLE_INPUT recycles the full-size
     * decode.
     */
    private Bitmap getTextDelButton() {
        if (textDelButton == null || textDelButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_r_lecnac_noci);
            this.textDelButton = ThumbnailUtils.extractThumbnail(
                    decodeResource, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textDelButton;
    }

    private Bitmap getTextRotateButton() {
        if (textRotateButton == null || textRotateButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_r_evom_noci_bilegami_ppadior);
            this.textRotateButton = ThumbnailUtils.extractThumbnail(decodeResource, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textRotateButton;
    }

    private Bitmap getTextFlipButton() {
        if (textFlipButton == null || textFlipButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_pilf_rekcits_noci);
            this.textFlipButton = ThumbnailUtils.extractThumbnail(decodeResource, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textFlipButton;
    }

    public Bitmap getTextEditButton() {
        if (textEditButton == null || textEditButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_tide_noci);
            this.textEditButton = ThumbnailUtils.extractThumbnail(decodeResource, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textEditButton;
    }

    public Bitmap getTextCopyButton() {
        if (textCopyButton == null || textCopyButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_2ypoc_noci);
            this.textCopyButton = ThumbnailUtils.extractThumbnail(decodeResource, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textCopyButton;
    }

    /**
     * Unlike the other buttons, the slide icon keeps its decoded size; drawButtons maps that size
     * through the text matrix.
     */
    public Bitmap getTextSlideButton() {
        if (textSlideButton == null || textSlideButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_edils_noci);
            this.textSlideButton = decodeResource;
        }
        return textSlideButton;
    }

    private Bitmap getItemLockButton() {
        if (itemLockButton == null || itemLockButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_r_kcol_noci);
            this.itemLockButton = ThumbnailUtils.extractThumbnail(decodeResource, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return itemLockButton;
    }

    private Bitmap getWatermarkTextEditButton() {
        if (watermarkTextEditButton == null || watermarkTextEditButton.isRecycled()) {
            Bitmap decodeResource = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.photo_tide_kramretaw_noci);
            this.watermarkTextEditButton = ThumbnailUtils.extractThumbnail(decodeResource, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return watermarkTextEditButton;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled())
            bitmap.recycle();
    }

    /**
     * indexOf compares with equals and returns -1, which is INVALID_INDEX, when the item is
     * absent.
     */
    private int getItemIndex(BaseItem item) {
        return mvitems.indexOf(item);
    }

    @Override
    public PhotoView getPhotoView() {
        return this;
    }
}
