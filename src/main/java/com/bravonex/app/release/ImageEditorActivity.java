package com.bravonex.app.release;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.SaveDialogs;
import com.bravonex.app.filter.FilterHelper;
import com.bravonex.app.filter.FilterSaveFragment;
import com.bravonex.app.filter.OnSaveClickListener;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.common.ExifUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.resources.ResourceDownloadedEvent;
import com.bravonex.imagelib.ImageClientProxy;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.crop.CropOverlay;
import com.bravonex.imagelib.filter.EffectParam;
import com.bravonex.imagelib.filter.FilterInfoAdapter;
import com.bravonex.imagelib.filter.FilterLoaderViewModel;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.FilterPageProvider;
import com.bravonex.imagelib.filter.FilterPanel;
import com.bravonex.imagelib.filter.ImageFilterBaseView;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.freecrop.FreeCropView;
import com.bravonex.imagelib.freecrop.PathCropTool;
import com.bravonex.imagelib.render.FilterRenderer;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.result.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.disposables.Disposable;

/**
 * The single-photo editor: the photo picked from the main page's edit card is filtered (group
 * strip, then the group's filters with a strength slider), cropped to a rectangle or a free
 * shape, or turned a quarter, and saved. The save button is FilterSaveFragment: entry type 0
 * saves, 1 confirms a crop. Its cells report drawing failures to its handler.
 */
public class ImageEditorActivity extends AppCompatActivity implements OnSaveClickListener,
        ImageFilterBaseView.OnGroupEntryListener {
    /** Path of the photo to edit. */
    public static final String EXTRA_PATH = "path";
    static final int ENTRY_SAVE = 0;
    static final int ENTRY_CROP = 1;
    private static final int MAX_SIDE = 1660;
    private static final String EDITED_PATH = "edited_path";
    /** The edited photo kept in the cache dir for a rebuilt editor. */
    private static final String EDITED_FILE = "image_editor_photo.png";

    public Handler handler = new Handler(Looper.getMainLooper());

    private ImageView canvas;
    private FrameLayout stage;
    private FrameLayout panelContainer;
    /** The photo with rotations and crops applied; the filter is drawn over it for the canvas. */
    private Bitmap photo;
    private Bitmap shown;
    private ImageFilterBaseView groupStrip;
    private FilterPanel filterPanel;
    private CropView cropView;
    private FreeCropView freeCropView;
    private PathCropTool lasso;
    private FilterLoaderViewModel groupLoader;
    private Disposable downloads;
    /** A save is on the result page: a second tap queued behind the write saves nothing more. */
    private boolean saving;
    /** Until then a Save tap is a crop confirm's second tap, landing on Save shown in its place: it saves nothing. */
    private long saveFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editor_activity);
        canvas = findViewById(R.id.image_editor_canvas);
        stage = findViewById(R.id.image_editor_stage);
        panelContainer = findViewById(R.id.image_editor_panel);
        findViewById(R.id.image_editor_filter).setOnClickListener(v -> showGroups());
        findViewById(R.id.image_editor_crop).setOnClickListener(v -> startCrop());
        findViewById(R.id.image_editor_free_crop).setOnClickListener(v -> startFreeCrop());
        findViewById(R.id.image_editor_rotate).setOnClickListener(v -> rotate());

        // a screen turn brings back the edited photo, and the filter kept in FilterManager
        String edited = savedInstanceState == null ? null : savedInstanceState.getString(EDITED_PATH);
        if (edited == null) FilterManager.INSTANCE.reset();
        BitmapFactory.Options mutable = new BitmapFactory.Options();
        mutable.inMutable = true; // the edited photo as it was, not scaled again to a save length
        photo = edited != null ? BitmapFactory.decodeFile(edited, mutable) : null;
        if (photo == null) photo = decode(getIntent().getStringExtra(EXTRA_PATH)); // also when the cache was cleared
        if (photo == null) {
            finish();
            return;
        }
        showPhoto();
        showAction(ENTRY_SAVE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        File edited = new File(getCacheDir(), EDITED_FILE);
        try (OutputStream out = new FileOutputStream(edited)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            outState.putString(EDITED_PATH, edited.getAbsolutePath());
        } catch (IOException e) {
            // the rebuilt editor starts from the original photo
        }
    }

    /** The photo with its long edge at the app's first save length (getSaveLengths), as it is edited and saved. */
    private Bitmap decode(String path) {
        if (path == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        ImageClientProxy proxy = ImageLibPaths.FilterAnalytics.getClientProxy();
        int side = proxy != null ? proxy.getSaveLengths(this, path)[0] : MAX_SIDE;
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (longEdge / (sample * 2) >= side) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        Bitmap bitmap = ExifUtils.rotateBitmapByExif(BitmapFactory.decodeFile(path, options), path);
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= side) return bitmap;
        float scale = side / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /** The photo as the canvas shows it and as it is saved: with the chosen filter. */
    public Bitmap getShownPhoto() {
        return shown;
    }

    private void showPhoto() {
        FilterRenderer renderer = FilterHelper.createCurrentFilter(getApplicationContext());
        shown = renderer == null ? photo : renderer.apply(photo);
        canvas.setImageBitmap(shown);
    }

    private void showAction(int entryType) {
        FilterSaveFragment action = new FilterSaveFragment();
        Bundle args = new Bundle();
        args.putInt("entry_type", entryType);
        action.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.image_editor_action, action).commitNowAllowingStateLoss();
    }

    private void showPanel(View view) {
        panelContainer.removeAllViews();
        if (view != null) {
            panelContainer.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    // ---- filters ----

    private void showGroups() {
        endCrop();
        showAction(ENTRY_SAVE);
        if (groupStrip == null) {
            groupStrip = new ImageFilterBaseView(this, this);
            filterPanel = new FilterPanel(this, panelEvents);
            filterPanel.setFilterSelectListener(group -> {
                groupStrip.getFilterSelectListener().onFilterSelected(group);
                FilterManager.INSTANCE.setGroupInfo(group);
            });
            // The built-in groups show at once; the downloadable and downloaded packs join them
            // when the list arrives, and again after each download. The pack a store's Use chose
            // opens its filters, once, when the list arrives with the strip on screen, or when
            // Filter shows the strip with the list loaded: not over a crop or another group's
            // filters the user opened meanwhile.
            groupLoader = new ViewModelProvider(this).get(FilterLoaderViewModel.class);
            groupLoader.getFilterLiveData().observe(this, this::applyList);
            downloads = RxBus.getInstance().toObservable(ResourceDownloadedEvent.class)
                    .subscribe(event -> groupLoader.loadFilter());
            groupLoader.loadFilter();
            // Bought packs lose their lock: the strip's badges and clicks follow the purchase state.
            PurchaseStatusLiveData.getInstance().observe(this, groupStrip::setPurchasedHaspMap);
        }
        showPanel(groupStrip);
        if (EditorConfig.getSourceTag() != null) applyList(groupLoader.getFilterLiveData().getValue()); // a pack held back
    }

    private void applyList(Result result) {
        if (result instanceof Result.Success) {
            boolean onStrip = groupStrip.getParent() == panelContainer;
            groupStrip.applyGroups((FilterGroupList) ((Result.Success<?>) result).getValue(), null, onStrip ? this::onGroupItemClick : null, onStrip ? EditorConfig.getSourceTag() : null);
            if (onStrip) EditorConfig.setSourceTag(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (downloads != null) downloads.dispose();
        if (isFinishing()) new File(getCacheDir(), EDITED_FILE).delete();
        super.onDestroy();
    }

    public ImageFilterBaseView getGroupStrip() {
        return groupStrip;
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    @Override
    public void onEntryClick(int id) {
        ImageClientProxy proxy = ImageLibPaths.FilterAnalytics.getClientProxy();
        if (proxy != null && proxy.getStoreClass() != null) {
            startActivity(new Intent(this, proxy.getStoreClass()));
        }
    }

    @Override
    public void onGroupItemClick(FilterGroupInfo group) {
        filterPanel.bindGroup(group, null);
        showPanel(filterPanel);
    }

    /**
     * What the filter panel reports: its close button, a filter picked, the strength slider moved
     * or let go (getTitle), and the adapter of a group.
     */
    private final FilterPageProvider panelEvents = new FilterPageProvider() {
        @Override
        public void onClose() {
            showPanel(groupStrip);
        }

        @Override
        public void onFilterSelected() {
            takeStrength();
            showPhoto();
        }

        @Override
        public void onStrengthChanged() {
            takeStrength();
            showPhoto();
        }

        @Override
        public String getTitle() {
            FilterGroupInfo group = filterPanel.getCurrentDisplayData();
            return group == null ? null : group.getNameText(ImageEditorActivity.this);
        }

        @Override
        public FilterInfoAdapter createAdapter(FilterGroupInfo group, Context context) {
            return new FilterInfoAdapter(group, context) {
                @Override
                public void setIcon(ImageView iconView, IFilterInfo filterInfo) {
                    iconView.setImageDrawable(filterInfo.getIcon(context));
                }
            };
        }
    };

    private void takeStrength() {
        FilterManager.INSTANCE.setAlphaBlend(filterPanel.getAlphaProgress());
        for (EffectParam.ParamKey key : new EffectParam.ParamKey[] {EffectParam.ParamKey.GLITCH_OFFSET,
                EffectParam.ParamKey.GLITCH2_OFFSET, EffectParam.ParamKey.GLITCH3_OFFSET}) {
            FilterManager.INSTANCE.setValue(key, filterPanel.getFloatParam(key));
        }
    }


    // ---- crop ----

    private void startCrop() {
        endCrop();
        showPanel(null);
        cropView = new CropView(this, photo);
        stage.addView(cropView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showAction(ENTRY_CROP);
    }

    private void startFreeCrop() {
        endCrop();
        int panelHeight = panelContainer.getHeight(); // the stage takes it back at the next layout
        showPanel(null);
        int width = stage.getWidth() > 0 ? stage.getWidth() : photo.getWidth();
        int height = stage.getHeight() > 0 ? stage.getHeight() + panelHeight : photo.getHeight();
        freeCropView = new FreeCropView(this, null);
        lasso = new PathCropTool(this, photo, width, height);
        lasso.setView(freeCropView);
        freeCropView.setImageNode(lasso);
        stage.addView(freeCropView, new FrameLayout.LayoutParams(width, height));
        showAction(ENTRY_CROP);
    }

    public CropView getCropView() {
        return cropView;
    }

    public FreeCropView getFreeCropView() {
        return freeCropView;
    }

    /** Cuts the photo to the crop box or to the closed lasso; an open lasso cuts nothing. */
    private void applyCrop() {
        Bitmap cut = null;
        if (cropView != null) {
            Rect box = cropView.overlay.toRect();
            if (box.intersect(0, 0, photo.getWidth(), photo.getHeight()) && !box.isEmpty()) {
                cut = Bitmap.createBitmap(photo, box.left, box.top, box.width(), box.height());
            }
        } else if (lasso != null && lasso.isClosed()) {
            cut = lasso.cropBitmap(false, false);
        }
        endCrop();
        if (cut != null) photo = cut;
        showPhoto();
    }

    private void endCrop() {
        if (cropView != null) stage.removeView(cropView);
        if (freeCropView != null) stage.removeView(freeCropView);
        cropView = null;
        freeCropView = null;
        lasso = null;
    }

    private void rotate() {
        endCrop();
        showAction(ENTRY_SAVE);
        Matrix turn = new Matrix();
        turn.postRotate(90);
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), turn, true);
        showPhoto();
    }

    /** Back closes only the open level: a crop box or lasso, as Rotate does, or a group's filter list. */
    @Override
    public void onBackPressed() {
        if (cropView != null || freeCropView != null) {
            endCrop();
            showAction(ENTRY_SAVE);
        } else if (filterPanel != null && filterPanel.getParent() == panelContainer) {
            panelEvents.onClose(); // as its close button
        } else {
            super.onBackPressed();
        }
    }

    // ---- save ----

    @Override
    public void onSave(Object entryType) {
        if (((Integer) entryType) == ENTRY_CROP) {
            applyCrop();
            saveFrom = SystemClock.uptimeMillis() + ViewConfiguration.getDoubleTapTimeout();
            showAction(ENTRY_SAVE);
            return;
        }
        if (saving || SystemClock.uptimeMillis() < saveFrom) return;
        String path = save(shown);
        if (path != null) {
            saving = true;
            // the result page takes over, as after the collage editor's save
            ResultPageActivity.openResultPage(this, EditorActivity.REQUEST_RESULT_PAGE, path,
                    path.endsWith(".png") ? 1 : EditorConfig.s_output_format, false, 0, getIntent().getExtras(), false);
        } else {
            SaveDialogs.showSaveFailed(this); // as the collage editor's failed save
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EditorActivity.REQUEST_RESULT_PAGE) saving = false; // back from the result page saves again
        // the result page's try-again or share-done intent goes on to the screen it names
        if (requestCode == EditorActivity.REQUEST_RESULT_PAGE && data != null && data.getComponent() != null) {
            startActivity(data);
            finish();
        }
    }

    /** Writes the photo as JPEG (PNG when the app's setting asks, or the photo has transparency) where the app saves its work; null when it cannot. */
    private String save(Bitmap bitmap) {
        ImageClientProxy proxy = ImageLibPaths.FilterAnalytics.getClientProxy();
        String dir = proxy != null ? proxy.getSavePath(this) : null;
        if (dir == null) {
            File pictures = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dir = (pictures != null ? pictures : getFilesDir()).getAbsolutePath();
        }
        new File(dir).mkdirs();
        boolean png = DeviceCapabilities.isPngFormat(this) || photo.hasAlpha(); // a lasso cut keeps its transparent outside
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out)) {
                file.delete(); // a full disk: compress stops and answers false, the file cut off
                return null;
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The photo with a crop box over it: corners and edges resize the box, its inside moves it;
     * the box stays on the photo.
     */
    public static class CropView extends View {
        public final CropOverlay overlay;
        private final Bitmap bitmap;
        private final Matrix matrix = new Matrix();
        private int edge;
        private float lastX;
        private float lastY;

        public CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            overlay = new CropOverlay(this);
            layoutBox(bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            layoutBox(w, h);
        }

        /** Fits the photo in the view and starts the box inset a tenth from each side. */
        private void layoutBox(int viewWidth, int viewHeight) {
            RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.setRectToRect(source, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            RectF box = overlay.sourceRect != null ? overlay.sourceRect : new RectF(source);
            if (overlay.sourceRect == null) box.inset(source.width() / 10f, source.height() / 10f);
            overlay.initialize(matrix, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), box, false, false);
            overlay.setActive(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, matrix, null);
            overlay.draw(canvas);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    edge = overlay.hitTest(event.getX(), event.getY());
                    overlay.setMode(edge == 0x20 ? CropOverlay.CropMode.Move : CropOverlay.CropMode.Grow);
                    break;
                case MotionEvent.ACTION_MOVE:
                    overlay.dragHandle(edge, event.getX() - lastX, event.getY() - lastY);
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    int keep = event.getActionIndex() == 0 ? 1 : 0; // the finger that stays
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                    return true;
                }
                default:
                    overlay.setMode(CropOverlay.CropMode.None);
                    break;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
