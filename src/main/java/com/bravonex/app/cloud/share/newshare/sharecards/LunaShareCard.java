/*
 * Binds a promotional card: fixed logo texts, an optional description, optional colours for the
 * titles, description and call-to-action, and an optional background image. The image is not
 * requested at bind time. A pre-draw listener on the root waits until the root has a measured
 * size, sizes the background and cover views to match, and then loads the bitmap with Glide. The
 * destroyed flag set by release is checked both in that listener and in the Glide target, so after
 * release no view is resized and a late bitmap is not shown. When the card becomes invisible, a
 * daily show counter in app prefs is incremented.
 */
package com.bravonex.app.cloud.share.newshare.sharecards;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bravonex.app.R;
import com.bravonex.baselib.common.FooterViewHolder;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.sns.feed.visibility.items.IndexFeature;

public class LunaShareCard implements CardContract, IndexFeature {

    private View.OnClickListener clickListener;

    /**
     * When null, bindView only sets the two logo texts and the cta listener, and leaves every
     * other view as the layout defines it.
     */
    private CardData content;

    /**
     * Set by release and never cleared; it is read from callbacks that can run after the card has
     * been released.
     */
    private boolean destroyed;

    @Override
    public int getCardType() {
        // Constant, so every instance reports the same type.
        return 23;
    }

    @Override
    public void bindView(FooterViewHolder holder, int index) {
        final TextView leftLogoText = (TextView) holder.getView(R.id.left_luna_logo);
        leftLogoText.setText(R.string.photo_tfel_yrolg_tnofnoci);
        final TextView rightLogoText = (TextView) holder.getView(R.id.right_luna_logo);
        rightLogoText.setText(R.string.photo_thgir_yrolg_tnofnoci);
        final TextView title1 = (TextView) holder.getView(R.id.titleLogo1);
        final TextView title2 = (TextView) holder.getView(R.id.titleLogo2);
        final TextView description = (TextView) holder.getView(R.id.description);
        final ImageView bgImage = (ImageView) holder.getView(R.id.background);
        final View coverView = holder.getView(R.id.background_cover);
        final View containerView = holder.getView(R.id.root);
        final TextView cta = (TextView) holder.getView(R.id.cta);
        // Set on each bind, so the cta always carries the listener held at the time of the latest
        // bind.
        cta.setOnClickListener(this.clickListener);

        if (content != null) {
            if (!TextUtils.isEmpty(content.imageUrl)) {
                // Glide calls this after the load finishes; it only touches views captured from
                // this bind.
                final SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // A bitmap that arrives after release is dropped, and the background and
                        // cover stay hidden.
                        if (destroyed) {
                            return;
                        }

                        bgImage.setVisibility(View.VISIBLE);
                        bgImage.setImageBitmap(bitmap);
                        coverView.setVisibility(View.VISIBLE);
                    }
                };

                // The container has no size until layout, so the load waits for the first pre-draw
                // pass, when its width and height are known.
                containerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // After release the listener removes itself and lets the frame draw, so
                        // later pre-draw passes of the container are not cancelled.
                        if (destroyed) {
                            containerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                        // The listener removes itself, so sizing and loading happen once per bind;
                        // if the observer is null, the listener stays attached and this frame is
                        // skipped.
                        if (containerView.getViewTreeObserver() != null) {
                            containerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        } else {
                            return false;
                        }
                        int width = containerView.getWidth();
                        int height = containerView.getHeight();
                        ViewGroup.LayoutParams params = bgImage.getLayoutParams();
                        // A view with no layout params gets new params matching the container.
                        // Existing params are resized in place, so a container of 1080 by 600
                        // makes both the background and the cover 1080 by 600.
                        if (params == null) {
                            params = new ViewGroup.LayoutParams(width, height);
                            bgImage.setLayoutParams(params);
                        }

                        params.width = width;
                        params.height = height;
                        // CENTER_CROP fills the container-sized view and crops whichever edge of
                        // the bitmap overflows.
                        bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        params = coverView.getLayoutParams();
                        if (params == null) {
                            params = new ViewGroup.LayoutParams(width, height);
                            coverView.setLayoutParams(params);
                        }

                        params.width = width;
                        params.height = height;

                        // The request is made only when the container has been measured, and the
                        // result goes to the target above.
                        Glide.with(bgImage.getContext())
                                .asBitmap()
                                .load(content.imageUrl)
                                .diskCacheStrategy(DiskCacheStrategy.DATA).into(bitmapTarget);

                        // Cancels this draw so the next pass uses the updated sizes.
                        return false;
                    }
                });
            }

            if (!TextUtils.isEmpty(content.description)) {
                description.setText(content.description);
            }

            // Zero means "not set", so a colour int of 0 leaves the layout's colour in place; the
            // same rule holds for the other colour fields below.
            if (content.titleColor != 0) {
                leftLogoText.setTextColor(content.titleColor);
                rightLogoText.setTextColor(content.titleColor);
                title1.setTextColor(content.titleColor);
                title2.setTextColor(content.titleColor);
            }

            if (content.descriptionColor != 0) {
                description.setTextColor(content.descriptionColor);
            }

            if (content.ctaTextColor != 0) {
                cta.setTextColor(content.ctaTextColor);
            }

            if (content.ctaBackgroundColor != 0) {
                cta.setBackgroundColor(content.ctaBackgroundColor);
            }
        }

    }

    @Override
    public void deactivate(View v, int index) {

    }

    @Override
    public void setActive(View v, int index) {

    }

    @Override
    public void onVisible(boolean visible, int index) {
        // A show is counted each time this is called with visible false, one per call.
        if (!visible) {
            AppPrefs.getInstance().addResultPagePremiumCardDailyShowCount(1);
        }
    }

    @Override
    public void onInvisible() {
    }

    @Override
    public String getUniqueTag() {
        return null;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void release() {
        // Only sets the flag. A pre-draw listener that is still attached removes itself on its
        // next pass.
        destroyed = true;
    }

    @Override
    public void onHide() {
    }


    /**
     * Plain holder of the card settings; strings may be empty, and any colour that is 0 keeps the
     * layout's default.
     */
    public static class CardData {
        public String imageUrl;
        public String description;
        public int titleColor;
        public int descriptionColor;
        public int ctaTextColor;
        public int ctaBackgroundColor;
        public int extraColor;
    }
}
