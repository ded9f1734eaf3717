/*
 * Renders a photo collage at export size. performSave reads the on-screen grid container's layout
 * size and scales it so one side reaches maxSize. It then configures a CollageBuilder from the
 * shared ImageContainer settings (background, frame style, masks, spacing) and hands it to runSave
 * on a new thread. The constructor only stores the activity, items, handler and views in the
 * fields that performSave and the base class read.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.view.ViewGroup;

public class CollageRenderer extends BaseSaveActivity {

    /**
     * Source of the on-screen container size, the background view and the layout mode that are
     * read while saving.
     */
    private BaseGridLoader gridLoader;

    public CollageRenderer(Activity activity, ImageParams[] params, LoaderHandler loaderHandler, PhotoView photoView, BaseGridLoader gridLoader, DoodleView doodleView) {
        this.activity = activity;
        this.items = params;
        this.uiHandler = loaderHandler;
        this.photoView = photoView;
        this.gridLoader = gridLoader;
        this.doodleView = doodleView;
    }

    @Override
    public void performSave() {
        // The layout params' width and height are taken as the on-screen size, and the export size
        // keeps their aspect ratio.
        ViewGroup.LayoutParams params = gridLoader.gridContainer.getLayoutParams();
        int width = params.width;
        int height = params.height;
        int w;
        int h;
        float ratio;
        // Same sizing as the video exporter. A scale above 1 pins the height to maxSize, otherwise
        // the width. At 2560 the other side is capped to 4096 and the pinned side shrinks with it;
        // maxSize keeps the tier, so an out-of-memory save steps down from it (handleSaveError).
        if (ImageContainer.getInstance().getScale() > 1f) {
            ratio = (float) maxSize / (float) height;
            w = (int) (width * ratio);
            h = maxSize;
            if (maxSize == 2560) {
                if(w > 4096) {
                    ratio = 4096f / (float) width;
                    w = 4096;
                    h = (int) (height * ratio);
                }
            }
        } else {
            w = maxSize;
            // Example: a 500x1000 container at scale 1 with maxSize 2560 first gives 2560x5120.
            // The height passes 4096, so ratio becomes 4.096 and the result is 2048x4096.
            ratio = (float) maxSize / (float) width;
            h = (int) (height * ratio);
            if (maxSize == 2560) {
                if(h > 4096) {
                    ratio = 4096f / (float) height;
                    h = 4096;
                    w = (int) (width * ratio);
                }
            }
        }
        // The status values 8 here and 21 after setup are posted before the save thread starts.
        uiHandler.sendStatus(8, 1);
        CollageBuilder cb = new CollageBuilder(activity, w, h, items, getScreenMode(), uiHandler, photoView, doodleView);

        String bgPath = ImageContainer.getInstance().getBgPath();
        cb.setBackground(ImageContainer.getInstance().isNoBg(), ImageContainer.getInstance().getBgType(), bgPath, gridLoader.backgroundView.imageIfFileGone(bgPath));
        cb.setFrameStyle(gridLoader.backgroundView.frameStyle);

        // ratio is the factor from screen pixels to export pixels after any 4096 cap, so the
        // builder's contents scale with the canvas.
        cb.setScale(ratio);
        cb.setPurchased(isPurchased());
        if(ImageContainer.getInstance().getGridMode() == 4){
            cb.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if(!ImageContainer.getInstance().isNoBg())
            cb.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),ImageContainer.getInstance().getBgColor(),ImageContainer.getInstance().getBgPattenIndex0(),ImageContainer.getInstance().getBgPattenIndex1());
        // Spacing is a fraction of one output side: w when scale is below 1, otherwise h. At a
        // scale of exactly 1 the width was pinned above, but the height is used here.
        float space = ImageContainer.getInstance().getScale() < 1.0f ? w: h;
        float dynamicOffset = ImageContainer.getInstance().getOuter_space();

        // Spaced layouts on a background get a small extra margin
        if (gridLoader.layoutMode != 0 && !ImageContainer.getInstance().isNoBg()
                &&  (dynamicOffset != 0 || ImageContainer.getInstance().getInner_space() != 0))
            dynamicOffset = dynamicOffset / 100 + 0.009583333f;
        else
            dynamicOffset /= 100;
        // Example: an outer space of 2 on a background with a spaced layout gives (0.02 +
        // 0.009583333) × 2560 ≈ 75.7 px. Without the margin it is 0.02 × 2560 = 51.2 px.
        dynamicOffset *= space;

            cb.setSpacing(dynamicOffset, dynamicOffset, ratio);
        if(ImageContainer.getInstance().getGridMode() == 4)
            cb.setDrawBorder(true); //縁取りするよう指示している。
        uiHandler.sendStatus(21, 1);

        // Rendering and saving run off the calling thread, and performSave returns as soon as the
        // thread has started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSave(cb);
            }
        }).start();
    }
}
