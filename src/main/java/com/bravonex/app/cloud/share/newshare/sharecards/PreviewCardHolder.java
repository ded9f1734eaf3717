/*
 * Shows a finished result as one or more square cards in a ViewPager and wires the try-again and
 * secondary buttons underneath it. Each card plays a video or loads a still or GIF image. The
 * constructor sizes the card and seeds the card list with the given ShareInfo. bindView must run
 * next: it looks up the views, attaches the adapter, the page and touch listeners, and picks the
 * try-again label from the cached page type. Page selection and the show, hide and visibility
 * callbacks start or pause the video view stored for the current index. The button handlers update
 * EditorConfig and ImageContainer, then return an Intent through setResult and finish the
 * Activity, or open a premium dialog or share list.
 */
package com.bravonex.app.cloud.share.newshare.sharecards;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.PreviewLightBoxActivity;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.infoc.report.EditStatsReport;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PremiumDialogHelper;
import com.bravonex.app.release.ThumbnailDecoder;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.FooterViewHolder;
import com.bravonex.baselib.common.Pair;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.baselib.sns.feed.visibility.items.IndexFeature;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound into a FooterViewHolder through CardContract, and told by the IndexFeature callbacks when
 * it scrolls in or out of view, which drive video playback.
 */
public class PreviewCardHolder implements CardContract, IndexFeature {

    /**
     * Invoked from onPageSelected with the card now current and its pager position, including on
     * the first page change after binding.
     */
    public interface CardSelectListener {
        void onCardSelected(Countable item, int position);
    }

    private Context context;
    private ShareInfo previewItem;

    private ViewPager viewPager;

    private View tryAgainButton;
    private IconFontTextView tryAgainIcon = null;
    private TextView tryAgainText = null;
    /**
     * Page type read from EditStatsReport in bindView. It chooses the try-again label, hides the
     * button for unknown values, and together with EditorConfig.modeGrid decides store mode. It
     * stays 0 until bindView runs.
     */
    private byte tryAgainFunc = 0;

    private CardPagerAdapter adapter;
    /**
     * Pager position of the visible card. It indexes cards, videoViews and imageViews, so it must
     * stay within cards.size() while cards is non-empty.
     */
    private int currentIndex = 0;

    /**
     * Views created by the adapter, keyed by pager position. instantiateItem fills them and
     * destroyItem removes the entry, so a lookup for an off-screen position returns null.
     */
    private Map<Integer, ImageView> imageViews = new HashMap<>();
    private Map<Integer, TextureVideoView> videoViews = new HashMap<>();
    /**
     * Previous pager position, or -1 before any page change. It is used only to pause the video
     * that was current before the change.
     */
    private int lastIndex = -1;
    /**
     * Incremented before each stored progress value, so the first (and only shown) card gets
     * progress 1.
     */
    private int loadCount = 0;
    private ArrayList<Countable> cards = new ArrayList<>();

    /**
     * Both sizes are converted from dp to pixels once per instance. The constructor picks one of
     * them for cardSize.
     */
    private final int largeCardSize = DisplayUtils.dpToPx(TheApplication.getAppContext(), 250);
    private final int smallCardSize = DisplayUtils.dpToPx(TheApplication.getAppContext(), 120);

    private boolean fullSize;
    private int cardSize;
    /**
     * Shrink factor for narrow screens, applied only to full-size cards. It is 1 at 360dp and
     * above.
     */
    private float scale;
    private CardSelectListener selectListener;

    private boolean muted = false;

    private int screenWidth;
    private int edgeWidth;
    /**
     * Length of the ImageContainer image array at construction. It stays 0 when that array is
     * null, and is shown on photo cards in batch mode.
     */
    private int imageCount;

    private View removeAdsButton;

    /**
     * Read once from remote config. The value 1 gives the secondary button the share action; any
     * other value gives it the premium-dialog action.
     */
    private final int layoutMode = RemoteConfigUtils.getNewResultPagePostButton();

    private Handler handler;
    /**
     * Switches the pager to a page through ViewPager's non-public setCurrentItemInternal so the
     * scroll animates. pager and position must be set before it runs.
     */
    static class PageSwitchRunnable implements Runnable {
        public ViewPager pager;
        public int position;

        @Override
        public void run() {
            final Class<?> pagerClass = pager.getClass();
            try {
                // Looks the method up by its exact parameter list (int, boolean, boolean, int). If
                // the signature differs, the lookup throws and the fallback below is used.
                Method setCurrentItemInternal = pagerClass.getDeclaredMethod("setCurrentItemInternal",
                        new Class[]{int.class, boolean.class, boolean.class, int.class});
                setCurrentItemInternal.setAccessible(true);
                // Arguments: target item, smooth scroll on, always off, velocity 1.
                setCurrentItemInternal.invoke(pager, position, true, false, 1);
            } catch (Exception e) {
                // Any reflection failure (missing method, access, invocation) falls back to the
                // public setCurrentItem.
                pager.setCurrentItem(position);
            }
        }
    }

    /**
     * One runnable shared by all switches, so release can remove any pending post from handler
     * with a single call.
     */
    private PageSwitchRunnable pageSwitcher = new PageSwitchRunnable();

    public PreviewCardHolder(Context context, ShareInfo previewItem, boolean fullSize, boolean flag,
                             CardSelectListener selectListener, boolean muted) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.fullSize = fullSize;
        // cardSize starts in pixels here and may be scaled just below. Example: a 320dp-wide
        // screen gives scale 320/360 ≈ 0.889, so a 750px large card at density 3 becomes 666px.
        this.cardSize = fullSize ? largeCardSize : smallCardSize;
        this.previewItem = previewItem;
        this.selectListener = selectListener;

        this.muted = muted;
        // Guarded because getImages() may return null; imageCount then keeps its default of 0.
        if (ImageContainer.getInstance().getImages() != null) {
            imageCount = ImageContainer.getInstance().getImages().length;
        }

        float screenWidthDp = DisplayUtils.getScreenWidthDp(TheApplication.getAppContext());
        scale = 1f;
        // Only screens at or below 360dp shrink the card. Wider screens keep scale at 1.
        if (screenWidthDp <= 360) {
            scale = (float) (screenWidthDp / 360.0);
        }

        if (this.fullSize) {
            this.cardSize = (int) (cardSize * scale);
        }

        // The first card gets progress 1 before it is added, so the list is never empty after
        // construction.
        previewItem.setProgress(++loadCount);
        addCard(previewItem);

        adapter = new CardPagerAdapter();
    }

    private void addCard(Countable item) {
        cards.add(item);
    }

    @Override
    public int getCardType() {
        return 1;
    }

    @Override
    public void bindView(FooterViewHolder footer, int position) {
        // All views come from the footer holder. The button handlers and adjustButtonWidths use
        // these fields, so bindView must run before any click or layout pass.
        viewPager = (ViewPager) footer.findView(R.id.preview_card_viewpager);

        tryAgainButton = footer.findView(R.id.try_again_btn);
        tryAgainButton.setOnClickListener(tryAgainClickListener);
        tryAgainIcon = (IconFontTextView) footer.findView(R.id.try_again_icon);
        tryAgainText = (TextView) footer.findView(R.id.try_again_text);

        removeAdsButton = footer.findView(R.id.resultpage_remove_ads_btn);
        TextView removeAdsText = (TextView) footer.findView(R.id.resultpage_remove_ads);

        // Sets the label and click handler of the secondary button from the remote layoutMode
        // value.
        if(layoutMode != 1) {
            removeAdsText.setText(R.string.photo_atc_muimerp_nioj);
            removeAdsButton.setOnClickListener(removeAdsVideoListener);
        }else{
            removeAdsButton.setOnClickListener(removeAdsClickListener);
            removeAdsText.setText(R.string.photo_erahs_egaptluser);
        }

        // Adds the one-shot layout listeners before the button is hidden, so width matching still
        // runs on the first layout pass.
        setupLayoutListeners();

        removeAdsButton.setVisibility(View.GONE);

        View previewTouch = footer.findView(R.id.preview_touch);

        // Width of the edge zones in pixels. The touch listener treats 40% of it at either side as
        // a tap target.
        edgeWidth = context.getResources().getDimensionPixelSize(R.dimen.photo_knalb_regap_weiverp_rotceles_egami);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        viewPager.setAdapter(adapter);
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // Forces the pager into a square of cardSize pixels when it already has layout params.
        // Without params the layout XML size stays in effect.
        if (params != null) {
            params.width = cardSize;
            params.height = cardSize;
            viewPager.setLayoutParams(params);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // lastIndex is saved before currentIndex changes, so the old page's video can be
                // paused below.
                lastIndex = currentIndex;
                currentIndex = position;
                selectListener.onCardSelected(cards.get(position), position);

                // Plays the newly selected video first, then pauses the previous one. Pages
                // without a video have no map entry and are skipped.
                TextureVideoView currentVideo = videoViews.get(position);
                if (currentVideo != null) {
                    currentVideo.play();
                }

                if (lastIndex != -1) {
                    TextureVideoView lastVideo = videoViews.get(lastIndex);

                    if (lastVideo != null) {
                        lastVideo.pause();
                    }
                }

                // Only cards whose count() is 0 are treated as ShareInfo. The stats event is sent
                // for each such selection, including repeat visits.
                if (cards.get(position) != null && cards.get(position).count() == 0) {
                    EditStatsReport.send((byte) 42, (ShareInfo)cards.get(position));
                }
            }
        });

        previewTouch.setOnTouchListener(new View.OnTouchListener() {
            // Target page chosen on ACTION_DOWN and applied on ACTION_UP. -1 means no switch is
            // pending.
            int pendingIndex = -1;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (viewPager != null && adapter != null) {
                            float x = event.getX();
                            // Example: edgeWidth 100px on a 1080px screen gives dx 40. A tap at
                            // x=30 targets the previous page, x=1050 (at or past 1040) targets the
                            // next page, and x=500 is passed through.
                            float dx = edgeWidth * 0.4f;
                            if (x < dx) {
                                int curIndex = viewPager.getCurrentItem();
                                if (curIndex > 0) {
                                    pendingIndex = curIndex - 1;
                                }
                            } else if (x < screenWidth - dx) {
                                // Taps in the middle band are not consumed, so the pager and card
                                // click listeners beneath still get them.
                                return false;
                            } else {
                                int curIndex = viewPager.getCurrentItem();
                                if (curIndex < adapter.getCount() - 1) {
                                    pendingIndex = curIndex + 1;
                                }
                            }
                            // The gesture is claimed even at the first or last page, where no
                            // index is pending, so the edge tap does nothing.
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (viewPager != null && adapter != null) {
                            if (pendingIndex >= 0) {
                                // Uses the standard animated switch, then clears the pending index
                                // so a later tap starts fresh.
                                viewPager.setCurrentItem(pendingIndex);
                                pendingIndex = -1;
                            }
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                return false;
            }
        });

        // The label depends on the page type cached by EditStatsReport at bind time. Later changes
        // to that cache do not relabel the button.
        tryAgainFunc = EditStatsReport.getCachedPageType();
        updateTryAgainText();
    }

    @Override
    public void onShow() {
        // Resumes only when the current item is a video and its view still exists. An
        // IllegalStateException from play() is swallowed here, unlike in onVisible.
        if (currentPreviewItem() != null && currentPreviewItem().isVideo() && videoViews.get(currentIndex) != null) {
            try {
                videoViews.get(currentIndex).play();
            } catch (IllegalStateException e) {
                // do nothing
            }
        }
    }

    @Override
    public void onHide() {
        if (currentPreviewItem() != null && currentPreviewItem().isVideo() && videoViews.get(currentIndex) != null) {
            videoViews.get(currentIndex).pause();
        }
    }

    @Override
    public void onVisible(boolean isAfterCard, int adapterPos) {
        // Same guard as onShow, but a failing play() propagates to the caller.
        if (currentPreviewItem() != null && currentPreviewItem().isVideo() && videoViews.get(currentIndex) != null) {
            videoViews.get(currentIndex).play();
        }
    }

    @Override
    public void onInvisible() {
        if (currentPreviewItem() != null && currentPreviewItem().isVideo() && videoViews.get(currentIndex) != null) {
            videoViews.get(currentIndex).pause();
        }
    }

    @Override
    public void release() {
        // Empties the card list and removes any pending page switch posted on the main-thread
        // handler.
        if (cards != null && !cards.isEmpty()) {
            cards.clear();
        }

        if (handler != null) {
            handler.removeCallbacks(pageSwitcher);
        }
    }

    @Override
    public String getUniqueTag() {
        return null;
    }

    @Override
    public void setActive(View scrapView, int scrapPos) {

    }

    @Override
    public void deactivate(View scrapView, int scrapPos) {

    }

    /**
     * Returns the current card when its count() is 0 and it can be cast to ShareInfo; otherwise
     * returns the original item. currentIndex must be a valid index here.
     */
    private ShareInfo currentPreviewItem() {
        if (cards != null && !cards.isEmpty()
                && cards.get(currentIndex).count() == 0) {
            return (ShareInfo) cards.get(currentIndex);
        }

        return previewItem;
    }

    private void setupVideo(String path, TextureVideoView videoView) {
        // Shows the view, sets the video path, and installs a callback whose only work is unmuting
        // once the first frame renders.
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);

            videoView.setMediaPlayerCallback(new TextureVideoView.MediaPlayerCallback() {
                
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

                }

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                }

                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

                }

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }

                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // The unmute is posted 100ms after rendering starts and runs only if the view
                    // reports muted. Failures are logged, not rethrown.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // unmute shortly after the first frame is rendered
                        if (videoView != null) {
                            videoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(videoView != null && videoView.isMuted()) {
                                            videoView.unMute();
                                        }
                                    } catch (Exception e) {
                                        Logger.debug("TextureVideoView.unMute Error");
                                    }
                                }
                            }, 100);
                        }
                        // Returns true only for the render-start event, marking it handled. All
                        // other info codes return false.
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return false;
                }
            });
            videoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER);

        }
    }

    private void loadImage(ShareInfo item, ImageView imageView) {
        if (item != null && imageView != null) {
            // Loading is posted to the view's message queue, so it runs after the current frame.
            // The scale type below is set before that.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    if (imageView == null) {
                        return;
                    }

                    File imageFile = new File(item.getPath());
                    imageView.setVisibility(View.VISIBLE);

                    // GIFs with readable dimensions load at their native size. Without dimensions
                    // the size comes from the background decode in loadImageRx instead.
                    if (item.isGif()) {
                        android.util.Pair<Integer, Integer> size = BitmapUtils.getDimension(imageFile);
                        if (size != null) {
                            RequestBuilder requestBuilder = Glide.with(TheApplication.getAppContext())
                                    .asGif() /* RequestManager.asGif() */
                                    .override(size.first, size.second);
                            requestBuilder.load(imageFile).into(imageView);

                        } else {
                            loadImageRx(imageFile, imageView, item);
                        }

                    } else {
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                        fadeIn.setDuration(1000);

                        // Non-GIF images load through Glide with a cross-fade into the view.
                        Glide.with(TheApplication.getAppContext())
                                .load(imageFile)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }
                }
            });

            // Set right away, before the posted load runs.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Reads and writes the holder's card list and view maps directly, so its page count always
     * follows cards.size().
     */
    class CardPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = null;
            final Countable item = getCard(position);
            // Only cards with count() 0 get a page view. For any other card, null is returned and
            // nothing is added to the container.
            if (item != null && item.count() == 0) {

                try {
                    itemView = LayoutInflater.from(context).inflate(R.layout.photo_weiv_drac_weiverp, null);
                } catch (Exception e) {
                    // If inflation fails, the page has no view: null is returned and the maps are
                    // left unchanged.
                    return null;
                }

                final RelativeLayout imageFrame = itemView.findViewById(R.id.frame_image);
                FrameLayout videoFrame = itemView.findViewById(R.id.texture_video_layout);
                TextureVideoView videoView = itemView.findViewById(R.id.preview_video);
                TextView sizeTag = itemView.findViewById(R.id.tv_size_tag);
                ImageView imageView = itemView.findViewById(R.id.preview_image);
                TextView imageCount = itemView.findViewById(R.id.batch_count);
                imageView.setOnClickListener(imageClickListener);
                videoView.setOnClickListener(imageClickListener);
                final ShareInfo shareItem = (ShareInfo)item;
                // Video cards show a size tag, hide the image frame and batch count, and register
                // their view for playback control by position.
                if (shareItem.isVideo()) {//result video
                    sizeTag.setVisibility(View.VISIBLE);
                    sizeTag.setText(shareItem.getFileSizeText());

                    imageFrame.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    imageCount.setVisibility(View.GONE);
                    videoFrame.setBackgroundResource(R.drawable.photo_wodahs_otohp);

                    setupVideo(shareItem.getPath(), videoView);
                    videoViews.put(position, videoView);

                } else {// result photo

                    videoView.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.GONE);
                    imageFrame.setVisibility(View.VISIBLE);
                    loadImage(shareItem, imageView);
                    // Photo cards register their ImageView, which openPreview later passes to the
                    // lightbox for the current index.
                    imageViews.put(position, imageView);

                    // in batch mode, display the image count
                    if (ImageContainer.getInstance().isBatchProcessingMode()) {
                        imageCount.setVisibility(View.VISIBLE);
                        // Shows the image count taken from ImageContainer at construction, not the
                        // number of cards.
                        imageCount.setText(String.valueOf(PreviewCardHolder.this.imageCount));
                    }
                }
            }


            if (itemView != null) {
                // Each page is added at cardSize by cardSize pixels, matching the square pager set
                // up in bindView.
                container.addView(itemView, new ViewGroup.LayoutParams(cardSize, cardSize));
            }
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            View itemView = (View) item;
            // Removing both map entries keeps playback and preview lookups from reaching views no
            // longer attached to the pager.
            videoViews.remove(position);
            imageViews.remove(position);
            container.removeView(itemView);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        // Time of the last accepted click, shared by image and video views. Example: taps at 0ms
        // and 600ms open once; a tap at 1200ms opens again.
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = currentTime;
            openPreview();
        }

    };

    private View.OnClickListener tryAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns early when the Activity is already finishing, so a second tap does not start
            // another flow.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return; // a second tap while the page closes
            }
            // reset video mode
            EditorConfig.isVideoMode = false;
            Intent intent = null;

            // Store mode means a template grid combined with page type 8. It opens the store tab
            // and turns batch mode off.
            if (isStoreMode()) {
                EditorConfig.editMode = 0; // a sticker or background used there lays out a collage; a poster part sets its own mode
                ImageContainer.getInstance().setBatchProcessingMode(false);
                intent = new Intent(context, StoreActivity.class);
                intent.putExtra("tab", 4);
                intent.putExtra("is_from_main_page", true); // the editor closes: a part opens the picker
            } else if (EditorConfig.editMode == 18) {
                // This branch starts the selector itself with CLEAR_TASK. The same intent is then
                // also set as the Activity result below.
                intent = new Intent();
                intent.setClass(context, PhotoSelectorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else if (ImageContainer.getInstance().isBatchProcessingMode()) {
                EditorConfig.editMode = EditorConfig.MODE_SINGLE; // a custom-shape layout picked in the strip set 20
                ImageContainer.getInstance().reset();
                ImageContainer.getInstance().setMultiSelect(true);
                // Restarts batch selection as a fresh multi-select of up to 10 images before
                // opening the selector.
                ImageContainer.getInstance().setImageCount(10);
                ImageContainer.getInstance().setBatchProcessingMode(true);
                intent = new Intent();
                intent.setClass(context, PhotoSelectorActivity.class);
                intent.putExtra("item_selection_mode", ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS);
                context.startActivity(intent);
            } else {
                // This intent is not started here. It goes back only through setResult, carrying
                // the label, page type, filter counts and selection mode for the receiving screen.
                intent = new Intent(context, MainPageActivity.class);
                if (!TextUtils.isEmpty(previewItem.getLabel())) {
                    intent.putExtra("extra_generic_func", previewItem.getLabel());
                }
                intent.putExtra("try_again_fun", tryAgainFunc);
                intent.putExtra("try_again_filter", EditStatsReport.getImageLibCount(true));
                intent.putExtra("try_again_filter_tab", EditStatsReport.getStyleLevel());

                // Reads the launching Activity's intent, so this branch needs context to be an
                // Activity. A missing mode defaults to SELECT_FOR_ALL_ITEMS.
                ImageSelectorBase.SelectMode selectMode = (ImageSelectorBase.SelectMode) ((Activity) context).getIntent().getSerializableExtra("item_selection_mode");
                intent.putExtra("item_selection_mode",
                        selectMode == null ? ImageSelectorBase.SelectMode.SELECT_FOR_ALL_ITEMS : selectMode);

                boolean watermark = ((Activity) context).getIntent().getBooleanExtra("extra_open_watermark", false);
                intent.putExtra("extra_open_watermark", watermark);
                // The watermark flag overrides the page type put above with 22.
                if (watermark) {
                    intent.putExtra("try_again_fun", (byte) 22);
                }
            }

            // The result code 34833 and the chosen intent are returned to the caller, then the
            // page closes. A non-Activity context gets neither.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.setResult(34833, intent);
                activity.finish();
            }
        }
    };

    private ResultPageActivity.IntentHandler resultCallback = null;

    /**
     * Handler passed to the share list when the secondary button runs the share action. It may be
     * null if never set.
     */
    public void setResultCallback(ResultPageActivity.IntentHandler resultCallback) {
        this.resultCallback = resultCallback;
    }
    /**
     * Share action for layoutMode 1: reports event 36 for the original item, then opens the share
     * list at the current pager index.
     */
    private View.OnClickListener removeAdsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            EditStatsReport.send((byte) 36, previewItem);
            ShareTargetList.launchShare(context, previewItem, resultCallback, currentIndex);
        }
    };

    /**
     * Premium action for any layoutMode other than 1. It pauses the current video first so the
     * dialog is not shown over playback.
     */
    private View.OnClickListener removeAdsVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentPreviewItem() != null && currentPreviewItem().isVideo()
                    && videoViews.get(currentIndex) != null){
                videoViews.get(currentIndex).pause();
            }

            // The dialog opens only when the context is a ResultPageActivity. Otherwise the click
            // only pauses the video.
            if(context instanceof ResultPageActivity) {
                ((ResultPageActivity) context).showPremiumDialog((byte) 6, (byte) 99, "", new PremiumDialogHelper.PremiumDialogListener() {
                    @Override
                    public void onSuccess() {
                        // Success hides the button. Cancel resumes the paused video, and dismiss
                        // does nothing.
                        if (removeAdsButton != null) {
                            removeAdsButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onCancel() {
                        if (currentPreviewItem() != null && currentPreviewItem().isVideo()
                                && videoViews.get(currentIndex) != null) {
                            videoViews.get(currentIndex).play();
                        }
                    }
                });
            }
        }
    };

    /**
     * Non-video, non-GIF items open the in-app lightbox with the current ImageView, which may be
     * null if that page's view is gone. Videos and GIFs go to any app that handles ACTION_VIEW for
     * their URI and MIME type.
     */
    private void openPreview() {
        if (currentPreviewItem() != null && context instanceof Activity) {
            ShareInfo item = currentPreviewItem();
            if (!item.isVideo() && !item.isGif()) {
                PreviewLightBoxActivity.startPreview((Activity) context, imageViews.get(currentIndex), item);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(item.getUri(), item.getMimeType());
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app can open the item, the stack trace is printed and nothing else
                    // happens.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callers pass pager positions. A position beyond the list size throws from get.
     */
    private Countable getCard(int position) {
        return cards == null ? null : cards.get(position);
    }

    /**
     * Does nothing until bindView has looked up the icon and text views.
     */
    private void updateTryAgainText() {
        if (tryAgainIcon == null || tryAgainText == null) {
            return;
        }

        switch (tryAgainFunc) {
            case 1:
                tryAgainIcon.setText(R.string.photo_mac_eifles_tnofnoci);
                tryAgainText.setText(R.string.photo_sretlif_erom_yrt_egaptluser);
                break;
            case 2:
                tryAgainIcon.setText(R.string.photo_retlif_sunev_tnofnoci);
                tryAgainText.setText(R.string.photo_selyts_erom_yrt_egaptluser);
                break;
            case 3:
                tryAgainIcon.setText(R.string.photo_mac_eifles_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_eno_toohs_egaptluser);
                break;
            case 4:
                tryAgainIcon.setText(R.string.photo_dirg_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_dirg_egaptluser);
                break;
            // Page types 5 and 21 share the same icon and label.
            case 5:
            case 21:
                tryAgainIcon.setText(R.string.photo_rotide_otohp_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_tide_egaptluser);
                break;
            case 6:
                tryAgainIcon.setText(R.string.photo_edils_oediv_tnofnoci);
                tryAgainText.setText(R.string.photo_wohs_edils_erom_eno_etaerc_egaptluser);
                break;
            case 7:
                tryAgainIcon.setText(R.string.photo_koobparcs_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_eno_ngised_egaptluser);
                break;
            case 8:
                tryAgainIcon.setText(R.string.photo_etalpmet_tnofnoci);
                tryAgainText.setText(R.string.photo_retsop_erom_eno_etaerc_egaptluser);
                break;
            case 9:
                tryAgainIcon.setText(R.string.photo_pirtsmlif_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_eno_ekam_egaptluser);
                break;
            case 11:
                tryAgainIcon.setText(R.string.photo_erahs_tnatsni_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_eno_erahs_egaptluser);
                break;
            case 12:
                tryAgainIcon.setText(R.string.photo_nrettap_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_etaerc_nrettap_egaptluser);
                break;
            case 13:
                tryAgainIcon.setText(R.string.photo_emem_tnofnoci);
                tryAgainText.setText(R.string.photo_erom_etaerc_emem_egaptluser);
                break;
            // Types 14 and 17 change only the text and keep whatever icon the layout shows.
            case 14:
                tryAgainText.setText(R.string.photo_tide_ot_og_egaptluser);
                break;
            case 17:
                tryAgainText.setText(R.string.photo_erom_tide_egaptluser);
                break;
            // Any page type not listed, including the default 0, hides the try-again button.
            default:
                tryAgainButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * True only when the grid mode is the template mode and the cached page type is 8.
     */
    private boolean isStoreMode() {
        return (EditorConfig.modeGrid == EditorConfig.MODE_TEMPLATE && tryAgainFunc == 8);
    }

    /**
     * Decodes the GIF's size off the main thread, then loads it on the main thread with Glide at
     * that size. If decoding fails, it loads at 480 by 480 instead.
     */
    private void loadImageRx(final File imageFile, final ImageView imageView, final ShareInfo item) {

        // Decoding runs on the io scheduler; the switch to the main thread before subscribe lets
        // the callbacks touch the ImageView.
        Observable.just(item.getPath())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(path -> decodeThumbnail(item, path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Pair pair) {
                        showThumbnail(pair);
                    }

                    // Any exception from the decode reaches here, and the GIF is still loaded at
                    // the fixed 480 by 480 override.
                    @Override
                    public void onError(Throwable e) {
                        final RequestBuilder requestBuilder = Glide.with(TheApplication.getAppContext())
                                .asGif() /* RequestManager.asGif() */
                                .override(480, 480);
                        requestBuilder.load(imageFile).into(imageView);

                    }

                    @Override
                    public void onComplete() {

                    }

                    // Casts the pair's values to int, so the decoder's result must hold integer
                    // width and height.
                    public void showThumbnail(Pair result) {
                        final RequestBuilder requestBuilder = Glide.with(TheApplication.getAppContext())
                                .asGif() /* RequestManager.asGif() */
                                .override((int) result.first, (int) result.second);
                        requestBuilder.load(imageFile).into(imageView);
                    }
                });

    }

    private static Pair decodeThumbnail(final ShareInfo item, String path) throws Exception {

        // Decodes from the item's own path. Exceptions from decode() propagate into the Rx chain
        // as errors.
        final ThumbnailDecoder decoder = new ThumbnailDecoder(item.getPath(), null);
        decoder.decode();
        return decoder.getResult();
    }

    /**
     * Each listener removes itself on the first global layout, so adjustButtonWidths runs at most
     * twice: once per button.
     */
    private void setupLayoutListeners() {
        tryAgainButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tryAgainButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        adjustButtonWidths();
                    }
                });

        removeAdsButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        removeAdsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        adjustButtonWidths();
                    }
                });
    }

    /**
     * Gives both buttons the same width, capped at 165dp. Example at density 3: a 495px cap;
     * widths 600 and 300 become 495 and 495.
     */
    private void adjustButtonWidths() {
        int removeAdsWidth = removeAdsButton.getWidth();
        int tryAgainWidth = tryAgainButton.getWidth();
        int maxLimit = DisplayUtils.dpToPx(context, 165);

        // Clamps each button to the cap first, so the matching below never exceeds 165dp.
        if (removeAdsWidth > maxLimit) {
            ViewGroup.LayoutParams removeParams = removeAdsButton.getLayoutParams();
            removeParams.width = maxLimit;
            removeAdsButton.setLayoutParams(removeParams);
            removeAdsButton.requestLayout();
            removeAdsWidth = maxLimit;
        }

        if (tryAgainWidth > maxLimit) {
            ViewGroup.LayoutParams tryAgainParams = tryAgainButton.getLayoutParams();
            tryAgainParams.width = maxLimit;
            tryAgainButton.setLayoutParams(tryAgainParams);
            tryAgainButton.requestLayout();
            tryAgainWidth = maxLimit;
        }

        // The narrower button is widened to the wider one. When the widths are equal, neither
        // branch runs.
        if (removeAdsWidth > tryAgainWidth) {
            ViewGroup.LayoutParams tryAgainParams = tryAgainButton.getLayoutParams();
            tryAgainParams.width = removeAdsWidth;
            tryAgainButton.setLayoutParams(tryAgainParams);
            tryAgainButton.requestLayout();
        }

        if (removeAdsWidth < tryAgainWidth) {
            ViewGroup.LayoutParams removeParams = removeAdsButton.getLayoutParams();
            removeParams.width = tryAgainWidth;
            removeAdsButton.setLayoutParams(removeParams);
            removeAdsButton.requestLayout();
        }
    }
}
