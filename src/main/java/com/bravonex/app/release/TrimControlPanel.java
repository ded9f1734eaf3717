/*
 * Plays a looping Lottie hint from an asset over a mask inside a given container, for the first
 * two show() calls counted by AppPrefs. show() starts an asynchronous composition load and raises
 * the count at once. The load callback plays the loop and shows the mask, and a repeat listener
 * hides both on the second repeat. hide() can cancel a pending load and the animation and hide
 * both views at any point.
 */
package com.bravonex.app.release;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.bravonex.app.R;
import com.bravonex.baselib.prefs.AppPrefs;

public class TrimControlPanel {
    /**
     * Handle of the pending composition load from show(), kept so hide() can cancel it; stays null
     * when show() skipped the hint.
     */
    private com.airbnb.lottie.Cancellable animation = null;
    private LottieAnimationView animationView = null;
    private ViewGroup container;
    private View hintMask;
    /**
     * Loop repeats counted by the listener; it decides when the hint is hidden.
     */
    private int repeatCount;

    public TrimControlPanel(ViewGroup viewGroup) {
        this.container = viewGroup;
        this.animationView = viewGroup.findViewById(R.id.animation_view);
        this.hintMask = this.container.findViewById(R.id.hint_mask);
        this.repeatCount = 0;
    }

    public void show() {
        int trimVideoShowCount = AppPrefs.getInstance().getTrimVideoShowCount();
        // Only stored counts 0 and 1 pass, so the hint loads on two show() calls in all while
        // AppPrefs keeps the count.
        if (trimVideoShowCount < 2) {
            this.animation = LottieComposition.Factory.fromAssetFileName(this.container.getContext(), "lottieanimation/scroll_hint.json", new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(final LottieComposition composition) {
                    TrimControlPanel.this.animationView.setComposition(composition);
                    // Looping makes onAnimationRepeat fire, and those repeats decide when the hint
                    // goes away.
                    TrimControlPanel.this.animationView.loop(true);
                    TrimControlPanel.this.animationView.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // repeatCount belongs to this panel and is never reset. On the second
                            // repeat the view and mask become GONE; any later repeat calls
                            // hide().
                            TrimControlPanel.this.repeatCount++;
                            if (TrimControlPanel.this.repeatCount == 2) {
                                TrimControlPanel.this.animationView.loop(false);
                                TrimControlPanel.this.animationView.removeAnimatorListener(this);
                                TrimControlPanel.this.hintMask.setVisibility(View.GONE);
                                TrimControlPanel.this.animationView.setVisibility(View.GONE);
                                return;
                            }
                            if (TrimControlPanel.this.repeatCount > 2) {
                                TrimControlPanel.this.hide();
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    // Started only after the listener is attached, so the first repeat is counted.
                    TrimControlPanel.this.animationView.playAnimation();
                    // The mask appears only once the composition has loaded.
                    TrimControlPanel.this.hintMask.setVisibility(View.VISIBLE);
                }
            });
            // Counted when the load starts, not when it plays, so a load that hide() later cancels
            // still uses one of the two showings.
            AppPrefs.getInstance().setTrimVideoShowCount(trimVideoShowCount + 1);
        }
    }

    /**
     * Cancels the hint and hides its view and mask, which a cancelled animation never repeats to do.
     * The fields may be null. animation stays null when show() skipped the hint, and
     * animationView and hintMask are null if the layout lacks their ids.
     */
    public void hide() {
        com.airbnb.lottie.Cancellable pendingLoad = this.animation;
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
        LottieAnimationView lottieAnimationView = this.animationView;
        if (lottieAnimationView != null) {
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.setVisibility(View.GONE);
        }
        if (this.hintMask != null) {
            this.hintMask.setVisibility(View.GONE);
        }
    }
}
