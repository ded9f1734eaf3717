/*
 * Builds the fixed-grid canvas. It gives each photo a cell shape from the chosen layout or poster
 * template, loads one thumbnail per photo on a worker thread, and on attach inflates the grid and
 * gives each masked cell its bitmap. Cells get bitmaps only when every photo loaded, so load must
 * finish before attachToLayout fills them. The bitmaps list is shared by the worker and the UI
 * thread and guarded by the loader's own monitor, which recycleBitmaps also holds.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.cloudlib.template.TemplateDetail;
import com.bravonex.imagelib.util.BitmapProcessor;

import java.util.ArrayList;
import java.util.List;

public class GridLayoutLoader extends BaseGridLoader {

    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Thumbnails in photo order; the one at index i goes to the cell with id i + 1.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Same array as imageParams. applyLayoutShapes writes each photo's cell shape into its state.
     */
    private ImageParams[] gridParams;

    public GridLayoutLoader(boolean freeModeSrc, Activity activity, ImageParams[] imageParams, LoaderHandler loaderHandler)
    {
        super(activity);
        freeMode = freeModeSrc;
        this.activity = activity;
        this.gridParams = imageParams;
        this.imageParams = imageParams;
        this.loaderHandler = loaderHandler;
        activity.getWindow().setFormat(PixelFormat.OPAQUE);
    }

    /**
     * Nothing is kept between rebuilds of this canvas.
     */
    @Override
    public void saveState() {

    }

    /**
     * Gives each photo its cell of the layout chosen for this photo count (the layout package of
     * ImageContainer, else the count's first layout; in mode 4 the poster template's cells), in
     * percent of the canvas, and lists the cells for the edge handles. Cells whose edges were
     * dragged (isLayoutResized) keep their outlines until another layout is picked, unless a photo
     * comes without one.
     */
    private void applyLayoutShapes() {
        TemplateDetail template = ImageContainer.getInstance().getTemplateContainer();
        List<GridShapeConfig> cells = new ArrayList<>();
        if (EditorConfig.editMode == EditorConfig.MODE_TEMPLATE && template != null && template.getLineGroups() != null) {
            // a poster template's cells, read as the layout previews read a shape layout's
            for (List<String> coords : template.getLineGroups()) {
                GridShapeConfig shape = new GridShapeConfig();
                shape.setLines(coords);
                cells.add(shape);
            }
        } else {
            GridItemInfo layout = LayoutResourcesViewModel.instance.getGridLayouts(0, gridParams.length)
                    .getLayoutByPackage(ImageContainer.getInstance().getLayoutPackageIndex());
            cells = BitmapLoader.getInstance().getShapeConfigList(activity, layout);
        }
        renderers.clear();
        // keep stays true only when the cells were resized and every photo already has a shape.
        boolean keep = ImageContainer.getInstance().isLayoutResized();
        for (ImageParams params : gridParams) {
            keep &= params.state != null;
        }
        float minPercent = 100f;
        for (int i = 0; i < gridParams.length; i++) {
            // Photos past the last cell keep whatever shape they already had.
            if (i < cells.size() && !keep) {
                ShapePath shape = new ShapePath();
                BitmapLoader.getInstance().applyShapeConfig(shape, cells.get(i));
                gridParams[i].state = shape;
                // Example: a cell spanning 50% by 33% brings minPercent down to 33.
                minPercent = Math.min(minPercent, Math.min(shape.maxX, shape.maxY));
            }
            CollageItemRenderer renderer = new CollageItemRenderer();
            renderer.index = i;
            renderer.template = gridParams[i].state;
            renderers.add(renderer);
        }
        // The smallest cell side, in percent of the canvas, bounds the border panel's spacing and
        // corner sliders, and spacing or a corner set for wider cells is cut to it, as the panel's
        // syncSeekBars cuts them. Dragged cells get theirs when the border panel opens
        // (EditorActivity.openTool).
        if (!keep) {
            ImageContainer container = ImageContainer.getInstance();
            container.setMinPrecent(minPercent);
            View canvas = activity instanceof EditorActivity ? ((EditorActivity) activity).photoView.anchorView : null;
            if (canvas != null) {
                // Example: a 900 x 1200 canvas with minPercent 50 gives maxRadius 450, so a corner
                // radius above 225 is cut to 225.
                float maxRadius = Math.min(canvas.getLayoutParams().width, canvas.getLayoutParams().height) * minPercent / 100.0f;
                if (container.getCorner_radious() > maxRadius / 2) {
                    container.setCorner_radious(maxRadius / 2);
                }
            }
        }
    }

    @Override
    public void load() {
        // Assigns shapes, marks every photo mirrored, and shows or hides the logo row by premium
        // status. It then loads thumbnails on a worker thread, with progress running 8, 10 + 2i,
        // 30 and then 34 + 4i.
        applyLayoutShapes();
        ArrayList<ShapePath> validRects = new ArrayList<ShapePath>();
        loaderHandler.sendProgress(8, 0);
        for (int i = 0; i < gridParams.length; i++) {

            ShapePath rect = gridParams[i].state;
            gridParams[i].mirrored = true;

            validRects.add(rect);
            loaderHandler.sendProgress(i*2 + 10, 0);
        }
        loaderHandler.sendProgress(30, 0);
        View adContainer = activity.findViewById(R.id.logo_layout);
        if (adContainer != null) {
            if (!IabUtils.isPremiumUser()) {
                adContainer.setVisibility(View.VISIBLE);
                if (activity instanceof EditorActivity &&
                        ((EditorActivity) activity).logoPending) {
                    ((EditorActivity) activity).logoPending = false;
                    ((EditorActivity) activity).refreshLogo();
                }
            } else {
                adContainer.setVisibility(View.GONE);
            }
        }

        thumbnailHeight = BitmapLoader.getThumbnailSize(activity);
        // Thumbnails are 3:4, so for example a height of 800 gives a width of 600.
        thumbnailWidth = (int) (thumbnailHeight * 0.75f);
        new Thread(new Runnable() {

            @Override
            public void run() {
                Bitmap bitmap = null;
                boolean error = false;
                int errorIndex = 0;
                int i = 0;
                try {
                    for (i = 0; i < gridParams.length; i++) {

                        bitmap = BitmapLoader.getInstance().load(gridParams[i], thumbnailHeight, thumbnailWidth, false);

                        if (bitmap == null || bitmap.isRecycled()) {
                            error = true;
                            errorIndex = i;
                            break;
                        }

                        // Same monitor as recycleBitmaps, so a recycle cannot run while a bitmap
                        // is being added.
                        synchronized (GridLayoutLoader.this) {
                            bitmaps.add(bitmap);
                        }
                        loaderHandler.sendProgress(i*4 + 34, 0);
                    }
                    // When a photo fails, the thumbnails loaded so far are recycled and message
                    // 703 carries that photo's name to uiHandler.
                    if (error) {
                        recycleBitmaps();
                        Message msg = Message.obtain();
                        msg.what = 703;
                        msg.obj = gridParams[errorIndex].name;
                        uiHandler.sendMessage(msg);
                    } else {
                        loaderHandler.sendEmptyMessage(LoaderHandler.MSG_LOADED);
                    }
                } catch (OutOfMemoryError e) {
                    BitmapProcessor.recycleBitmap(bitmap);
                    recycleBitmaps();
                    loaderHandler.sendEmptyMessage(LoaderHandler.MSG_ERROR);
                    e.printStackTrace();
                }
            }
        }).start();



    }

    /**
     * Inflates the grid and sizes the given layout to it, with 10 px top and bottom margins. It
     * then puts a background under the grid's first child and adds contentLayout. touch is not
     * used.
     */
    @Override
    public void attachToLayout(RelativeLayout layout,
                               View.OnTouchListener touch, View.OnClickListener click) {
        if (layout != null) {
        	contentLayout = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.photo_hgih_savnac, null);
        	LinearLayout gridLayout = contentLayout.findViewById(R.id.grid_layout);
        	BitmapLoader.getInstance().loadGrid(gridLayout, activity, gridParams, false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            params.setMargins(0, 10, 0, 10);
            params.width = gridLayout.getLayoutParams().width;
            params.height = gridLayout.getLayoutParams().height;
            layout.setLayoutParams(params);

            addBackgroundUnder((ViewGroup) gridLayout.getChildAt(0), params.width, params.height);

            layout.removeAllViews();
            layout.addView(contentLayout);

            // Cells get bitmaps and the click listener only when every thumbnail loaded; otherwise
            // the grid is shown without them.
            if (gridParams.length == bitmaps.size()) {
                for (int i = 0; i < gridParams.length; i++) {
                    MaskedImageView cell = gridLayout.findViewById(i + 1);
                    cell.setBitmap(bitmaps.get(i));
                    cell.setOnClickListener(click);
                    loaderHandler.sendProgress(74 + 2*i, 0);
                }
                gridLayout.requestFocus();
                gridLayout.invalidate();
            }
        }

    }

    /**
     * The loader ignores these four progress callbacks.
     */
    @Override
    public void onStateChanged(int state, boolean processedAsync) {
    }

    @Override
    public void onStep(int step) {
    }

    @Override
    public void onProgress(int step, int progress) {
    }

    @Override
    public void onRange(int min, int max) {
    }

	/**
	 * Empties contentLayout and recycles every loaded thumbnail.
	 */
	@Override
	public void release() {
		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
		recycleBitmaps();
	}

	/**
	 * Synchronized on the loader, the same monitor the worker holds while adding, so recycling and
	 * clearing never overlap an add.
	 */
	private synchronized void recycleBitmaps() {
		for (Bitmap bitmap : bitmaps) {
        	BitmapProcessor.recycleBitmap(bitmap);
        }
        bitmaps.clear();
	}

}
