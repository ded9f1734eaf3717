/*
 * Renders the collage at export size with the same sizing as CollageRenderer, then saves the
 * builder through runSave on a new thread. In the cut-out state (ImageContainer.isCutOut) the
 * builder gets screen mode 1 and no background, so neither the background style nor the
 * spaced-layout margin applies. Otherwise it uses the base screen mode and the container's own
 * background flag. No frame style is set, and no fallback image is passed with the background.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.view.ViewGroup;

public class CutoutCollageRenderer extends BaseSaveActivity {

    /**
     * Protected, so subclasses can read the same container size, background state and layout mode.
     */
    protected BaseGridLoader gridLoader;

    public CutoutCollageRenderer(Activity activity, ImageParams[] params , LoaderHandler loaderHandler
            , PhotoView photoView, BaseGridLoader gridLoader, DoodleView doodleView) {
        this.activity = activity;
        this.items = params;
        this.uiHandler = loaderHandler;
        this.photoView = photoView;
        this.gridLoader = gridLoader;
        this.doodleView = doodleView;
    }

    @Override
    public void performSave() {
        ViewGroup.LayoutParams params = gridLoader.gridContainer.getLayoutParams();
        int width = params.width;
        int height = params.height;
        int w;
        int h;
        float ratio;
        // Sizing matches CollageRenderer, including the 4096 cap; maxSize keeps the tier for the step-down.
        if (ImageContainer.getInstance().getScale() > 1f) {
            // Example: a 600x900 container at scale 1.5 with maxSize 2560 gives ratio 2560/900 ≈
            // 2.844 and a 1706x2560 canvas. The width stays under 4096, so no cap applies.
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
        uiHandler.sendStatus(8, 1);
        // Cut-out saves always use screen mode 1, whatever the base class would return.
        int screenMode = ImageContainer.getInstance().isCutOut() ? 1 : getScreenMode();

        CollageBuilder cb = new CollageBuilder(activity, w, h, items, screenMode, uiHandler, photoView, doodleView);

        // Cut-out forces the no-background path. That also skips setBackgroundStyle and the extra
        // spacing margin below.
        boolean isNoBg = ImageContainer.getInstance().isCutOut()? true : ImageContainer.getInstance().isNoBg();
        // Unlike CollageRenderer, null is passed where the image from
        // backgroundView.imageIfFileGone would go.
        cb.setBackground( isNoBg,ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);

        cb.setScale(ratio);
        cb.setPurchased(isPurchased());

        if(ImageContainer.getInstance().getGridMode() == 4){
            cb.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if(!isNoBg)
            cb.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),ImageContainer.getInstance().getBgColor(),ImageContainer.getInstance().getBgPattenIndex0(),ImageContainer.getInstance().getBgPattenIndex1());
        float space = ImageContainer.getInstance().getScale() < 1.0f ? w: h;
        float dynamicOffset = ImageContainer.getInstance().getOuter_space();

        // Spaced layouts on a background get a small extra margin
        if (gridLoader.layoutMode != 0 && !isNoBg
                &&  (dynamicOffset != 0 || ImageContainer.getInstance().getInner_space() != 0))
            dynamicOffset = dynamicOffset / 100 + 0.009583333f;
        else
            dynamicOffset /= 100;
        // Example: with no background, an outer space of 3 on a 2560-high canvas gives 0.03 × 2560
        // = 76.8 px of spacing.
        dynamicOffset *= space;

        cb.setSpacing(dynamicOffset, dynamicOffset, ratio);

        if(ImageContainer.getInstance().getGridMode() == 4)
            cb.setDrawBorder(true); //縁取りするよう指示している。
        uiHandler.sendStatus(21, 1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                runSave(cb);
            }
        }).start();
    }
}
