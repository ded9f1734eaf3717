/*
 * Shows a video with a range slider and a scrollable thumbnail strip so the user can pick a time
 * window and preview it. On confirm it either trims that window into a new MP4 with FFmpeg or
 * reports the source file unchanged, and reports back through CropCallback. A caller picks a mode
 * with setVideoPath or setVideoWithSettings before the view is created. onCreateView then reads
 * the file's length, caps it, sizes the strip and slider, and loads the VideoView. Slider drags
 * and strip scrolls both pass through the scroll listener's onScroll, which turns the percent
 * handles plus the strip offset into startPosition and endPosition in milliseconds. While playing,
 * a PlayProgressTask thread advances playPosition and posts to uiHandler, which redraws the slider
 * and pauses at the window's end.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.ErrorHelper;
import com.bravonex.app.video.SaveProgressDialog;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.hlistview.AbsHListView;
import com.bravonex.baselib.image.PlaceholderImages;
import com.bravonex.baselib.view.MaterialRangeSlider;
import com.bravonex.ffmpeg.FFmpegManager;
import com.bravonex.ffmpeg.FFmpegTask;
import com.bravonex.ffmpeg.VideoCommandBuilder;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.videolib.cache.CacheReleaser;
import com.bravonex.videolib.core.MediaDecoder;
import com.bravonex.videolib.core.codec.EncoderSupport;
import com.bravonex.videolib.core.resources.ResourceHolder;
import com.bravonex.videolib.util.MediaInfo;
import com.bravonex.videolib.util.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video crop & preview screen. Displays the selected video with a draggable
 * range slider, thumbnail strip, and playback controls. Once the user
 * confirms the trim boundaries, {@link #exportCroppedVideo()} invokes
 * FFmpeg to produce the cropped clip.
 *
 * <p>Used from two entry points, configured differently:</p>
 * <ul>
 *   <li>{@link #setVideoPath(String)} &mdash; simple video editing</li>
 *   <li>{@link #setVideoWithSettings(String, CropResult)} &mdash; video collage</li>
 * </ul>
 */
public class VideoCropPreviewFragment extends CommonBaseFragment implements View.OnClickListener,
        View.OnTouchListener, VideoThumHorizontalScrollView.OnHSChangeListener, MaterialRangeSlider.RangeListener {

    /**
     * What codes for uiHandler: MSG_PAUSE is posted by PlayProgressTask at the window's end,
     * MSG_TIME_UPDATE asks the slider to redraw, and MSG_UPDATE_THUM hands a bitmap to the
     * slider's cache keyed by its time.
     */
    private static final int MSG_PAUSE = 1001;
    private static final int MSG_UPDATE_THUM = 1002;
    private static final int MSG_TIME_UPDATE = 1003;

    /**
     * Length cap in milliseconds for simple mode; longer files are cut to this window, and the
     * hint toast is shown for them.
     */
    private static final int MAX_VIDEO_DURATION_LIMIT = 60000;

    /**
     * Spacing between strip thumbnails; initViews picks one of these from the capped duration.
     */
    private static final int THUMB_INTERVAL_1S = 1000;
    private static final int THUMB_INTERVAL_2S = 2000;
    private static final int THUMB_INTERVAL_4S = 4000;
    private static final int THUMB_INTERVAL_6S = 6000;

    private VideoView videoView;
    private LinearLayout playLayout;
    private RelativeLayout playerLayout;
    private ImageView videoThumView;
    private VideoThumHorizontalScrollView thumbScroll;
    private AbsHListView.OnScrollListener thumbScrollListener;

    private MaterialRangeSlider timeSlider;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView totalTimeView;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;

    private List<MediaInfo> thumbItems;
    private ThumbAdapter thumbAdapter;

    private String videoPath;
    private TrimControlPanel trimPanel;
    private CropCallback callback;
    private Bitmap previewBitmap;

    private MediaInfo mediaInfo;

    private PlayProgressTask playTask;
    /**
     * Default collage cap; onCreateView replaces it with VideoGridUtils.getMaxClipMs() before
     * initViews reads it.
     */
    private long maxClipMs = 30000L;
    private Object videoLock = new Object();
    private Object waitLock = new Object();
    private Object progressLock = new Object();
    /**
     * Set when the player reports an error, under videoLock, so a thread waiting on that lock can
     * see it after notifyAll.
     */
    private AtomicBoolean errorFlag = new AtomicBoolean(false);
    private int savedVolume;
    private boolean volumeMuted;
    /**
     * Slider handles as percentages from 0 to 100 of duration; a collage caller may preset them
     * through setVideoWithSettings.
     */
    private float progressLow = 0;
    private float progressHigh = 100;
    /**
     * Window bounds in milliseconds of the source file, recomputed from the handles and the
     * strip's first visible thumbnail on every scroll.
     */
    private int startPosition;
    private int endPosition;
    /**
     * Length the slider spans after the mode's cap; rawDuration keeps the file's full length for
     * the strip and end checks.
     */
    private int duration;
    private int rawDuration;
    /**
     * Milliseconds the strip's scroll adds to the left handle, reused to put the start back after
     * playback ends.
     */
    private float playOffset;
    private boolean soundOn = false;
    /**
     * Set after restoring a saved strip position so the next onScroll refreshes the three time
     * labels once.
     */
    private boolean pendingFlag = false;
    private int pendingSeekIndex = -1;

    private int thumbWidth, thumbHeight;
    private int thumbCount = 15;
    /**
     * thumbIntervalMs is the spacing chosen from the interval constants, thumbStepMs is duration
     * divided by thumbCount, and thumbRemainder is the part of rawDuration left after whole steps.
     */
    private int thumbIntervalMs;
    private int thumbStepMs;
    private int thumbRemainder;

    private MediaDecoder mediaDecoder = null;
    private ResourceHolder encoderTask;
    private boolean initialized = false;
    private boolean scrolling;
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private boolean prepared = false;

    private ImageView soundStateView;

    /**
     * Values set in this class: 1 while playing, 2 after a pause, 3 while a slider handle is held,
     * 6 after it is released.
     */
    private int playState = 0;
    private int playPosition = 0;
    /**
     * True when the last change moved the start, so a drag preview seeks to startPosition; false
     * seeks to endPosition.
     */
    private boolean leftHandleMoved;

    private FFmpegTask ffmpegTask;

    private boolean collageMode = false;

    /**
     * Strip position to restore, as the first visible thumbnail and its left pixel offset; -1
     * means none, and both travel out in CropResult.
     */
    private int savedThumbIndex = -1;
    private int savedThumbOffset = -1;

    private boolean longVideoEnabled = false;

    private boolean simpleMode = false;
    private RelativeLayout toastLayout;

    /**
     * Reports whether the video is currently playing.
     */
    @Override
    public boolean onCancel() {
        return isPlaying();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Frees the player, decoder and caches when leaving, and clears callback so later completion
     * paths in notifyVideoReady and the FFmpeg observer skip it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        releaseResources();
        callback = null;
    }

    /**
     * Simple editing mode: sound on, the length capped at MAX_VIDEO_DURATION_LIMIT, and no saved
     * range to restore.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        soundOn = true;
        simpleMode = true;
        collageMode = false;
    }

    /**
     * Collage mode: the cap is maxClipMs and long-video intervals follow VideoGridUtils; when
     * settings is non-null, its strip position and handle percentages are restored into the fields
     * that initViews reads.
     */
    public void setVideoWithSettings(String path, CropResult settings) {
        videoPath = path;
        soundOn = true;
        collageMode = true;
        longVideoEnabled = VideoGridUtils.isLongVideoEnabled();
        simpleMode = false;

        if (settings != null) {
            savedThumbIndex = settings.thumbIndex;
            savedThumbOffset = settings.thumbOffset;
            progressLow = settings.progressLow;
            progressHigh = settings.progressHigh;
        }
    }

    public void setCropCallback(CropCallback callback) {
        this.callback = callback;
    }

    /**
     * If the layout fails to inflate twice, rootView stays null and the next call on it throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        try {
            rootView = inflater.inflate(R.layout.photo_weiverp_porc_oediv_tnemgarf, container, false);
        } catch (InflateException e) {
            System.gc();
            System.gc();

            try {
                rootView = inflater.inflate(R.layout.photo_weiverp_porc_oediv_tnemgarf, container, false);
            } catch (InflateException ex) {
                ex.printStackTrace();
            }
        }

        // Consume all touches so they don't reach the views underneath this fragment
        rootView.setOnTouchListener(this);

        // Must be read before initViews, which caps duration and decides whether to show the trim
        // panel from it.
        maxClipMs = VideoGridUtils.getMaxClipMs();
        initViews(rootView);
        bindButtons(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (prepared) {
            pausePlayback();
        }

        if (trimPanel != null) {
            trimPanel.hide();
        }

        if (volumeMuted) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    /**
     * A prepared video gets resumePlayback, which shows a still frame again; before preparation
     * only the mute is put back.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (prepared) {
            resumePlayback();
        } else if (volumeMuted) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Wires cancel and confirm to onClick and hides the undo and redo buttons this screen has no
     * use for.
     */
    private void bindButtons(View view) {
        view.findViewById(R.id.cancel_doodle).setOnClickListener(this);
        view.findViewById(R.id.btn_undo).setVisibility(View.GONE);
        view.findViewById(R.id.btn_redo).setVisibility(View.GONE);
        view.findViewById(R.id.confirm_doodle).setOnClickListener(this);
    }

    private void initViews(View rootView) {
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The music stream is muted here so the automatic start in onPrepared makes no sound. The
        // saved volume is put back 100 ms after preparation, when the clip fails or is too short, or
        // in releaseResources if the page goes before any of these; while it is still muted, onPause
        // puts it back for the time the page is away and onResume mutes it again.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        volumeMuted = true;

        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        // Player height scales the screen height by 378 * 3 / 1920, so a 1920 px tall screen gives
        // a 1134 px player.
        int playerHeight = (int) (getActivity().getResources().getDisplayMetrics().heightPixels * 378.0F * 3.0F / 1920.0F);

        playerLayout = rootView.findViewById(R.id.playerLayout);
        playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, playerHeight));
        playerLayout.setOnClickListener(this);

        toastLayout = rootView.findViewById(R.id.toast_layout);
        TextView toastTv = rootView.findViewById(R.id.toast_layout_tv);
        toastTv.setText(getString(R.string.photo_pit_51_ot_mirt,
                Integer.valueOf(60)));

        videoView = rootView.findViewById(R.id.videoview);

        startTimeView = rootView.findViewById(R.id.starttime);
        endTimeView = rootView.findViewById(R.id.endtime);
        totalTimeView = rootView.findViewById(R.id.totaltime);
        soundStateView = rootView.findViewById(R.id.sound_state);
        soundStateView.setOnClickListener(this);
        // The sound toggle is hidden in both modes the two setters configure, so toggleSound is
        // reached only when neither was called.
        if (simpleMode || collageMode) {
            soundStateView.setVisibility(View.GONE);
        }

        if (soundOn) {
            soundStateView.setBackgroundResource(R.drawable.photo_nodnuos_nci);
        } else {
            soundStateView.setBackgroundResource(R.drawable.photo_ffodnuos_nci);
        }

        timeSlider = rootView.findViewById(R.id.time_slider);
        timeSlider.setProgressLow(progressLow);
        timeSlider.setProgressHigh(progressHigh);
        timeSlider.setOnSeekBarChangeListener(this);

        mediaInfo = new MediaInfo();

        // Without a path nothing can be shown, so the page sends the user to the main activity and
        // stops setting up views.
        if (videoPath == null) {
            // Return to main page
            Intent intent = new Intent(getActivity(), MainPageActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
            return;
        }

        // The duration from MediaInfo drives everything after: the caps, the thumbnail interval
        // and the slider steps.
        mediaInfo.load(videoPath, -1, -1);
        duration = mediaInfo.getDuration();
        rawDuration = duration;

        // For example a 90000 ms file in simple mode gets duration 60000 while rawDuration stays
        // 90000, and the strip lets the window slide over the rest.
        if (simpleMode && duration > MAX_VIDEO_DURATION_LIMIT) {
            duration = MAX_VIDEO_DURATION_LIMIT;
        } else if (collageMode && duration > maxClipMs) {
            duration = (int) maxClipMs;
        }

        // The hint toast appears only when simple mode cut the file, and hideToastTask hides it
        // after 3 seconds.
        if (rawDuration > MAX_VIDEO_DURATION_LIMIT && simpleMode) {
            uiHandler.postDelayed(hideToastTask, 3000);
        } else {
            toastLayout.setVisibility(View.GONE);
        }

        // Longer videos use wider thumbnail intervals
        if (duration <= 15000) {
            thumbIntervalMs = THUMB_INTERVAL_1S;
            thumbCount = duration / THUMB_INTERVAL_1S;
        } else {
            if (longVideoEnabled) {
                if (duration <= 60100) {
                    thumbIntervalMs = THUMB_INTERVAL_2S;
                    thumbCount = duration / THUMB_INTERVAL_2S;
                } else if (duration <= 120100) {
                    thumbIntervalMs = THUMB_INTERVAL_4S;
                    thumbCount = duration / THUMB_INTERVAL_4S;
                } else {
                    thumbIntervalMs = THUMB_INTERVAL_6S;
                    thumbCount = duration / THUMB_INTERVAL_6S;
                }
            } else {
                // Without long-video support anything over 15 s uses 2 s steps; a 45000 ms clip
                // gets thumbCount 22.
                thumbIntervalMs = THUMB_INTERVAL_2S;
                thumbCount = duration / THUMB_INTERVAL_2S;
            }
        }

        // thumbCount is 0 when the duration is shorter than one interval, such as 800 ms / 1000,
        // and such a clip cannot be trimmed, so the volume is put back and the page returns to the
        // main activity.
        if (thumbCount == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            volumeMuted = false;
            // Return to main page
            Intent intent = new Intent(getActivity(), MainPageActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
            return;
        }

        // Gives the slider as many steps as visible thumbnails so each step lines up with one
        // thumbnail.
        timeSlider.setStepCount(thumbCount, collageMode, longVideoEnabled, duration);

        playLayout = rootView.findViewById(R.id.video_play);
        playLayout.setVisibility(View.GONE);
        playLayout.setOnClickListener(this);

        videoThumView = rootView.findViewById(R.id.videoviewThumb);

        // The path is set 100 ms later rather than at once; seeking to the low handle lets a
        // restored range open on its first frame.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.setVideoPath(videoPath);
                videoView.seekTo((int) (duration * (progressLow / 100)));
            }
        }, 100);

        // Restores the volume, wakes any thread on videoLock with errorFlag set, and marks the
        // page prepared so onClick no longer ignores taps; returning false leaves the VideoView's
        // own error handling in place.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                ToastUtils.show(getActivity(), "Video Error");
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                volumeMuted = false;
                synchronized (videoLock) {
                    errorFlag.set(true);
                    videoLock.notifyAll();
                }
                prepared = true;
                return false;
            }
        });
        // Starts playback muted so the first frame renders, seeks to the window start, sets the
        // labels, and pauses 100 ms later.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Later prepare callbacks, or one after an error, are ignored.
                if (prepared) {
                    return;
                }

                mediaPlayer = mp;
                videoView.start();

                // With a restored strip position the labels are left to onScroll, which runs
                // through pendingFlag; otherwise the window comes straight from the handle
                // percentages.
                if (savedThumbIndex > 0) {
                    videoView.seekTo(startPosition);
                } else {
                    videoView.seekTo((int) (duration * (progressLow / 100)));
                    // For duration 30000 with handles at 20 and 80, the start is 6000, the end
                    // 24000 and the total label shows 18000 ms.
                    String limitedLength = TimeFormatter.format((int) (duration * progressHigh / 100 - duration * progressLow / 100));
                    totalTimeView.setText("Total " + limitedLength);
                    startPosition = (int) (duration * (progressLow / 100));
                    endPosition = (int) (duration * (progressHigh / 100));
                    endTimeView.setText(TimeFormatter.format(endPosition));
                    startTimeView.setText(TimeFormatter.format(startPosition));
                }

                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();

                prepared = true;

                playLayout.setVisibility(View.VISIBLE);

                // After 100 ms of muted play the first frame is on screen, so the video is paused
                // and the user's music volume comes back.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoView.pause();
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        volumeMuted = false;
                    }
                }, 100);
            }
        });
        // playOffset is added as the existing comment says; for example handle low 10 on a 60000
        // ms duration with offset 4000 gives a start of 10000.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                pausePlayback();
                // After playback ends, the position goes back to the range start. playOffset, the
                // strip's scroll offset, is added and the result is clamped at 0.
                startPosition = Math.max((int) (duration * (progressLow / 100) + playOffset), 0);
                playPosition = startPosition;
                videoView.seekTo(playPosition);
            }
        });

        // The trim panel is only shown from the layout listener in initThumbnails, and hidden in
        // onPause.
        trimPanel = new TrimControlPanel((ViewGroup) rootView.findViewById(R.id.trim_control_panel));

        initThumbnails(rootView);
    }

    /**
     * Builds the strip for the whole file, spaced so that thumbCount thumbnails fill the visible
     * width, then restores a saved scroll position.
     */
    private void initThumbnails(View rootView) {
        if (thumbCount == 0) {
            return;
        }

        int w = getResources().getDisplayMetrics().widthPixels;
        int dp18 = (int) (18 * getResources().getDisplayMetrics().density);

        // thumbNum covers rawDuration, so for a file longer than the cap the strip holds more
        // items than fit and can scroll.
        int thumbNum = rawDuration / thumbIntervalMs;
        // Each thumbnail takes an equal share of the width between two 18 dp margins; at 1080 px,
        // density 3 and 12 slider thumbs this is ceil(972 / 12) = 81 px.
        thumbWidth = (int) (Math.ceil((w - dp18 * 2) / (float) (timeSlider.getThumbNum())));
        thumbHeight = (int) (65 * getResources().getDisplayMetrics().density);
        // The step is the time one thumbnail stands for; a 60000 ms duration with 30 thumbnails
        // gives 2000 ms.
        thumbStepMs = duration / thumbCount;

        thumbItems = new ArrayList<>();
        for (int i = 0; i < thumbNum; i++) {
            MediaInfo item = new MediaInfo();
            item.path = videoPath;
            item.timeMs = (int) (thumbStepMs * i);
            thumbItems.add(item);
        }

        // For rawDuration 91500, thumbNum 45 and step 2000 the remainder is 1500 ms, which
        // onScroll adds when the strip reaches its end.
        thumbRemainder = (int) (rawDuration - thumbNum * thumbStepMs);

        thumbScroll = rootView.findViewById(R.id.time_thumb);
        thumbScroll.setThumnailNum(thumbCount);
        thumbScroll.setOnHSChangeListener(this);

        ViewGroup.LayoutParams lp = thumbScroll.getLayoutParams();
        lp.height = thumbHeight;
        thumbScroll.setLayoutParams(lp);

        thumbAdapter = new ThumbAdapter();
        thumbScroll.setAdapter(thumbAdapter);

        // Kept in a field because onRangeSliding calls its onScroll directly to recompute the
        // window without a real scroll.
        thumbScroll.setOnScrollListener(thumbScrollListener = new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                // Scrolling has stopped.
                if (scrollState == AbsHListView.SCROLL_STATE_IDLE) {
                    // Once scrolling stops, the preview shows the new start frame.
                    videoView.seekTo(startPosition);

                    View child = thumbScroll.getChildAt(0);

                    if (child != null) {
                        // The first child's left edge and the first visible index are saved so
                        // notifyVideoReady can return them and a later visit can restore the same
                        // strip position.
                        savedThumbOffset = child.getLeft();
                        savedThumbIndex = view.getFirstVisiblePosition();
                    }
                }

                // Labels are refreshed on every scroll state change, not only on idle.
                String lengthStr = TimeFormatter.format(endPosition - startPosition);
                totalTimeView.setText("Total " + lengthStr);
                startTimeView.setText(TimeFormatter.format(startPosition));
                endTimeView.setText(TimeFormatter.format(endPosition));
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // scrolling comes from onDragStateChanged, so a finger drag of the strip counts as
                // a start change for the seek that follows.
                if (scrolling) {
                    leftHandleMoved = true;
                } else {
                    leftHandleMoved = false;
                }
                // The start is the left handle's share of duration plus one step per scrolled
                // thumbnail; duration 60000, handle 10 and first item 5 with 2000 ms steps give
                // 6000 + 10000 = 16000.
                startPosition = Math.max((int) (duration * (progressLow / 100) + thumbStepMs * firstVisibleItem), 0);
                playOffset = thumbStepMs * firstVisibleItem;
                int lengthLimit = (int) (duration * ((progressHigh / 100 - progressLow / 100)));
                // The end is found the same way, kept at least the handle span, capped at
                // rawDuration, then pushed 50 ms later; with handle 50 in that example it is
                // max(40000, 24000) = 40000, then 40050.
                endPosition = Math.min(Math.max((int) (duration * (progressHigh / 100) + thumbStepMs * firstVisibleItem), lengthLimit), rawDuration) + 50;

                // When the strip can scroll (it has more thumbnails than thumbCount) and its last
                // thumbnail is visible, the leftover milliseconds that did not fill a whole step
                // (thumbRemainder) are added to both ends, so the window can reach the file's end.
                if (thumbItems.size() > thumbCount && firstVisibleItem + visibleItemCount == thumbItems.size()) {
                    endPosition = endPosition + thumbRemainder;
                    startPosition = startPosition + thumbRemainder;
                    playOffset += thumbRemainder;
                }

                // Runs once after a restored position, since onScrollStateChanged may not fire for
                // a programmatic selection.
                if (pendingFlag) {
                    String lengthStr = TimeFormatter.format(endPosition - startPosition);
                    totalTimeView.setText("Total " + lengthStr);
                    startTimeView.setText(TimeFormatter.format(startPosition));
                    endTimeView.setText(TimeFormatter.format(endPosition));
                    pendingFlag = false;
                }
            }
        });

        // Index 0 needs no restore, since the strip already starts there.
        if (savedThumbIndex > 0) {
            thumbScroll.setSelectionFromLeft(savedThumbIndex, savedThumbOffset);
            pendingFlag = true;
        }

        // One-shot listener: after the first layout the trim panel is shown when the file exceeds
        // the collage cap, then the listener removes itself.
        ViewTreeObserver vto = thumbScroll.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (rawDuration > maxClipMs) {
                    trimPanel.show();
                }

                thumbScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Holds the thumbnail view so recycled rows skip findViewById.
     */
    private class ThumbHolder {
        public ImageView thumbView;
    }

    /**
     * Serves one row per entry of thumbItems; each row shows the frame at that entry's timeMs.
     */
    private class ThumbAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return thumbItems != null ? thumbItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getMediaItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public MediaInfo getMediaItem(int position) {
            return thumbItems != null ? thumbItems.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbHolder holder = null;

            // Size is set only when a row is first inflated; recycled rows keep the size from
            // then.
            if (convertView == null) {
                holder = new ThumbHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.photo_meti_bmuht_oediv, null, false);
                holder.thumbView = convertView.findViewById(R.id.video_thum);

                ViewGroup.LayoutParams lp = holder.thumbView.getLayoutParams();
                lp.width = thumbWidth;
                lp.height = thumbHeight;

                holder.thumbView.setLayoutParams(lp);

                convertView.setTag(holder);
            } else {
                holder = (ThumbHolder) convertView.getTag();
            }

            // The item is stored as the view's tag, which ties the row to its timestamp.
            if (thumbItems != null) {
                MediaInfo item = thumbItems.get(position);
                holder.thumbView.setTag(item);

                if (thumbWidth > 0 && thumbHeight > 0) {
                    // Glide's frame option takes microseconds, so the timestamp is multiplied by
                    // 1000 as a long.
                    RequestOptions option = new RequestOptions().frame(item.timeMs * 1000L);
                    // Frames are not cached on disk and are decoded at the thumbnail size; a zero
                    // size skips loading and leaves the view as it was.
                    Glide.with(VideoCropPreviewFragment.this).asBitmap().load(item.path).apply(option)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().placeholder(PlaceholderImages.getDefaultPlaceholder())
                            .override(thumbWidth, thumbHeight).into(holder.thumbView);
                }
            }

            return convertView;
        }
    }

    /**
     * Starts video playback from the start position.
     */
    private void startPlayback() {
        // Full volume is set on the MediaPlayer itself; drags set it to 0 in onRangeSliding.
        setVolumeFromPercent(100);
        videoThumView.setVisibility(View.GONE);
        playLayout.setVisibility(View.GONE);

        // playPosition starts at the window start because PlayProgressTask measures elapsed time
        // from it.
        playPosition = startPosition;
        videoView.start();
        videoView.seekTo(startPosition);

        // A task exists only while playing; pausePlayback drops it, so each start creates one new
        // thread.
        if (playTask == null) {
            playTask = new PlayProgressTask();
            new Thread(playTask).start();
        }

        // Wakes a task still blocked after posting MSG_PAUSE.
        synchronized (waitLock) {
            waitLock.notifyAll();
        }

        // The range handles are hidden during playback and shown again on pause.
        timeSlider.setRangeSlideVisible(false);
        playState = 1;
    }

    /**
     * Pauses video playback.
     */
    private void pausePlayback() {
        playLayout.setVisibility(View.VISIBLE);
        videoView.pause();

        // The task is stopped and dropped here, and startPlayback creates a fresh one. Stopping
        // wakes a thread that is still waiting on waitLock, so it ends.
        if (playTask != null) {
            playTask.stop();
            playTask = null;
        }

        // The play marker goes back to the window start, so the slider's progress ratio becomes 0.
        playPosition = startPosition;
        timeSlider.setRangeSlideVisible(true);
        playState = 2;
    }

    /**
     * Shows a still frame after returning to the page: seeks to the window start, plays 100 ms and
     * pauses again.
     */
    private void resumePlayback() {
        playLayout.setVisibility(View.VISIBLE);

        // Both branches seek to startPosition; after a pause playPosition is also reset to it.
        if (playState != 2) {
            videoView.seekTo(startPosition);
        } else {
            playPosition = startPosition;
            videoView.seekTo(playPosition);
        }

        videoView.start();

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.pause();
            }
        }, 100);
        videoThumView.setVisibility(View.GONE);
    }

    /**
     * Tells whether the video is running.
     *
     * @return {@code true} running, {@code false} otherwise
     */
    private boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Releases all allocated resources.
     */
    private void releaseResources() {
        // The bitmap is recycled only if it is still valid, since a second recycle would fail.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if (mediaInfo != null) {
            mediaInfo.release();
            mediaInfo = null;
        }

        // Stopping the task ends its thread even if it is blocked on waitLock.
        if (playTask != null) {
            playTask.stop();
        }

        if (videoView != null) {
            videoView.stopPlayback();
        }

        if (mediaDecoder != null) {
            mediaDecoder.release();
        }

        if (encoderTask != null) {
            encoderTask.release();
        }

        // Detaching the adapter ends thumbnail loading for rows that are no longer shown.
        if (thumbScroll != null) {
            thumbScroll.setAdapter(null);
        }

        CacheReleaser.release();
        uiHandler.removeCallbacks(hideToastTask);

        if (volumeMuted) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    /**
     * Decodes metadata and notifies the callback.
     */
    private void notifyVideoReady(String path) {
        // Reads the given file's length and size through a temporary MediaDecoder and releases it
        // before building the result.
        MediaDecoder decoder = new MediaDecoder(path);
        decoder.prepare();

        duration = decoder.getDuration();
        int width = decoder.getWidth();
        int height = decoder.getHeight();

        decoder.release();

        CropResult result = new CropResult();
        result.path = path;
        // The range is the whole given file; for an exported clip that is exactly the trimmed
        // window.
        result.startTime = duration * 0.0f;
        result.endTime = duration * 1f;
        result.duration = duration;
        result.width = width;
        result.hasSound = soundOn;
        result.height = height;
        // The strip position and handle percentages go back to the caller so setVideoWithSettings
        // can restore the same view later.
        result.thumbIndex = savedThumbIndex;
        result.thumbOffset = savedThumbOffset;
        result.progressLow = progressLow;
        result.progressHigh = progressHigh;

        // Notify gallery that a file has been created on external storage
        if (!collageMode && getActivity() != null) {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));
        }

        if (callback != null) {
            callback.onFinish(result);
        }
    }

    /**
     * Hides the length-limit hint; posted 3 seconds after setup and removed in releaseResources.
     */
    Runnable hideToastTask = new Runnable() {
        @Override
        public void run() {
            if (toastLayout != null) {
                toastLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Handles UI events and performs UI update.
     */
    private Handler uiHandler = new Handler() {
        // Runs on the thread that created the fragment, so the task thread changes views only
        // through these messages.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_PAUSE:
                    // The pause only happens if the video is still playing, so a late MSG_PAUSE
                    // after a manual pause does nothing.
                    if (videoView.isPlaying()) {
                        pausePlayback();

                        // The start is rebuilt from the handle and strip offset, as in
                        // onCompletion.
                        startPosition = Math.max((int) (duration * (progressLow / 100) + playOffset), 0);
                        playPosition = startPosition;
                    }
                    break;
                case MSG_UPDATE_THUM:
                    // The slider caches the bitmap under the frame time as a string key.
                    String time = msg.arg1 + "";
                    timeSlider.cacheBitmap(time, (Bitmap) msg.obj);
                    break;
                case MSG_TIME_UPDATE:
                    timeSlider.redraw();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Swaps the icon first, then flips soundOn, which notifyVideoReady passes as hasSound.
     */
    private void toggleSound() {
        if (soundOn) {
            soundStateView.setBackgroundResource(R.drawable.photo_ffodnuos_nci);
        } else {
            soundStateView.setBackgroundResource(R.drawable.photo_nodnuos_nci);
        }

        soundOn = !soundOn;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // All taps are ignored until the video is prepared or has failed, so the playback and
        // export code never sees an unprepared player.
        if (!prepared) {
            return;
        }

        if (id == R.id.cancel_doodle) {
            if (callback != null) {
                callback.onCancel();
            }
        } else if (id == R.id.confirm_doodle) {
            // Playback stops before exporting so the preview does not keep running under the
            // dialog.
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }

            // Export runs when the device lacks encoder support for videos 1280 px or larger on
            // either side, or in either mode; since both setters set one of these flags, the else
            // branch runs only when neither mode was configured.
            if ((!EncoderSupport.isSupported() && (videoWidth >= 1280 || videoHeight >= 1280))
                    || simpleMode || collageMode) {
                exportCroppedVideo();
            } else {
                // Reports the source file as chosen and then closes through onCancel.
                notifyVideoReady(videoPath);

                if (callback != null) {
                    callback.onCancel();
                }
            }
        } else if (id == R.id.video_play) {
            // Tapping the play button starts only if stopped, and tapping the player pauses only
            // if playing.
            if (!isPlaying()) {
                startPlayback();
            }
        } else if (id == R.id.playerLayout) {
            if (isPlaying()) {
                pausePlayback();
            }
        } else if (id == R.id.sound_state) {
            toggleSound();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return true;
    }

    /**
     * Holding a slider handle pauses playback and enters state 3, in which onRangeSliding previews
     * frames.
     */
    @Override
    public void onTouchDown() {
        if (playState == 1) {
            pausePlayback();
        }

        videoThumView.setVisibility(View.GONE);
        playState = 3;
    }

    @Override
    public void onRangeSliding(MaterialRangeSlider view, int low, int high, int thumbLeft, int thumbRight) {
        // Whichever handle changed decides the preview seek; if both change in one call, the high
        // handle wins.
        if (progressLow != low) {
            progressLow = low;
            leftHandleMoved = true;
        }

        if (progressHigh != high) {
            progressHigh = high;
            leftHandleMoved = false;
        }

        // The handles moved without the strip scrolling, so the range is worked out as a scroll does.
        int firstVisible = thumbScroll.getFirstVisiblePosition();
        // onScroll overwrites leftHandleMoved from the scrolling flag, so the value chosen above
        // is saved and put back around the call.
        boolean leftMoved = leftHandleMoved;
        thumbScrollListener.onScroll(thumbScroll, firstVisible, thumbScroll.getLastVisiblePosition() - firstVisible + 1, thumbItems.size());
        leftHandleMoved = leftMoved;
        playPosition = startPosition;
        String lengthStr = TimeFormatter.format(endPosition - startPosition);
        totalTimeView.setText("Total " + lengthStr);
        startTimeView.setText(TimeFormatter.format(startPosition));
        endTimeView.setText(TimeFormatter.format(endPosition));

        layoutTimeLabels(thumbLeft, thumbRight);

        // During a drag the player is silenced and stepped: started if needed, seeked to the moved
        // handle and paused, which shows that frame.
        if (playState == 3) {
            setVolumeFromPercent(0);

            if (!videoView.isPlaying()) {
                videoView.start();
            }

            // Dragging the left handle shows the new start frame; dragging the right one shows the
            // end.
            if (leftHandleMoved) {
                videoView.seekTo(startPosition);
            } else {
                videoView.seekTo(endPosition);
            }

            videoView.pause();
        }
    }

    private void layoutTimeLabels(int thumbLeft, int thumbRight) {
        // If the left label and the right label overlap, move the left label to the left
        // of its thumb and the right label to the right of its thumb.
        if (thumbLeft + startTimeView.getWidth() > thumbRight - endTimeView.getWidth()) {
            thumbLeft -= startTimeView.getWidth();
            thumbRight += endTimeView.getWidth();
        }

        // With thumbs at 100 and 200 px and labels 60 px wide, 160 > 140 so they move to 40 and
        // 260, giving margins of 40 and 200.
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) startTimeView.getLayoutParams();
        leftParams.leftMargin = thumbLeft;
        startTimeView.setLayoutParams(leftParams);

        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) endTimeView.getLayoutParams();
        rightParams.leftMargin = thumbRight - endTimeView.getWidth();
        endTimeView.setLayoutParams(rightParams);
    }

    /**
     * Sets volume of audio.
     *
     * @param percent volume of audio, the range is 0~100
     */
    private void setVolumeFromPercent(int percent) {
        // Maps percent on a logarithmic curve: 100 gives volume 1, 90 gives 1 - ln 10 / ln 100 =
        // 0.5, and 0 gives 0.
        double logBase = 100;
        double percentVolume = 100 - percent > 0 ? Math.log(100 - percent) : 0;
        float volume = (float) (1 - percentVolume / Math.log(logBase));

        // The call is skipped before the player is prepared, and a player in the wrong state only
        // logs.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                Logger.errorWithThrowable("[setVolume]", e);
            }
        }
    }

    /**
     * Releasing a handle leaves state 3, so later slider events stop seeking.
     */
    @Override
    public void onTouchUp() {
        playState = 6;
    }

    /**
     * Fraction of the window played, for the slider's progress mark; a play position of 16000 in
     * 10000 to 40000 gives 0.2.
     */
    @Override
    public float getThumbRatio() {
        return (float) (playPosition - startPosition) / (endPosition - startPosition);
    }

    /**
     * Returns the thumbnail interval in milliseconds as the slider's step value.
     */
    @Override
    public int getMaxSteps() {
        return thumbIntervalMs;
    }

    /**
     * Records whether the strip is being dragged, which onScroll reads into leftHandleMoved.
     */
    @Override
    public void onDragStateChanged(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * Label placement waits for the next layout so the labels have measured widths; the listener
     * removes itself after one run.
     */
    @Override
    public void onRangeChanged(final int startInSeek, final int endInSeek) {
        ViewTreeObserver vto = endTimeView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                layoutTimeLabels(startInSeek, endInSeek);
                endTimeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Trims the selected range into a new file with FFmpeg, showing a progress dialog.
     */
    private void exportCroppedVideo() {
        // Cancelling the dialog cancels the running FFmpeg job and stops the task handle.
        final SaveProgressDialog progressDialog = new SaveProgressDialog(getActivity());
        progressDialog.setListener(new SaveProgressDialog.SaveCancelListener() {
            @Override
            public void onSaveCancelled() {
                FFmpegManager.getInstance().cancel();
                if (ffmpegTask != null) {
                    ffmpegTask.stop();
                }
            }
        });

        // The start is given to FFmpeg as a formatted time and the length as decimal seconds; 6000
        // to 24050 ms gives "18.05".
        String startTime = TimeFormatter.format(startPosition);
        String lengthSeconds = String.valueOf((endPosition - startPosition) / 1000f);
        final float totalSeconds = (endPosition - startPosition) / 1000f;
        // Each export gets a new file name from the current time in milliseconds, under the
        // collage video directory in collage mode.
        final String outputPath;
        if (collageMode) {
            outputPath = SavePath.getSavePath(getActivity()) + ImageLibPaths.getCollageVideoDir() + File.separator
                    + "CollageMaker_Video_Crop_" + Calendar.getInstance().getTimeInMillis() + ".mp4";
        } else {
            outputPath = SavePath.getSavePath(getActivity()) + File.separator + "CollageMaker_Video_Crop_"
                    + Calendar.getInstance().getTimeInMillis() + ".mp4";
        }
        String[] command = new VideoCommandBuilder().buildTrimVideoArgs(videoPath, startTime, lengthSeconds, outputPath);

        // FFmpeg output lines arrive in onNext and feed the progress dialog.
        ffmpegTask = FFmpegManager.getInstance().executeArgsWithTimeout(command, new ResourceObserver() {
            @Override
            public void onNext(Object o) {
                parseProgress((String) o);
            }

            @Override
            public void onStart() {
                // In collage mode the output directory is created before FFmpeg writes into it; a
                // failure is only logged.
                if (collageMode) {
                    String dir = SavePath.getSavePath(TheApplication.getAppContext()) + ImageLibPaths.getCollageVideoDir();
                    File file = new File(dir);
                    if ((!file.exists() || !file.isDirectory()) && !file.mkdirs()) {
                        Logger.error("Failed to create: " + dir);
                    }
                }
            }

            @Override
            public void onComplete() {
                // The dialog is dismissed only while the activity is alive.
                if (!isActivityDestroyed()) {
                    progressDialog.dismissDialog();
                }

                // Outside collage mode an output over 20971520 bytes shows a warning instead of
                // the result.
                if (!collageMode && getActivity() != null && !TextUtils.isEmpty(outputPath)) {
                    File file = new File(outputPath);
                    Logger.debug("f.length() = " + file.length());
                    // Warn when the output exceeds 20 MB
                    if (file.length() > 20971520L) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.photo_eltit_tmil_deecxe_ezis_oediv))
                                .setMessage(getActivity().getString(R.string.photo_spit_tmil_deecxe_ezis_oediv,
                                        Integer.valueOf(20)))
                                .setNegativeButton(getActivity().getString(R.string.photo_ko_esab),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                FFmpegManager.getInstance().cancel();
                                            }
                                        }).show();
                        // An oversized clip is not reported to the callback; the dialog's button
                        // only calls cancel on FFmpegManager.
                        return;
                    }
                }

                // Reads the new file's own length and size and hands them to the callback.
                notifyVideoReady(outputPath);
            }

            @Override
            public void onError(Throwable e) {
                if (!isActivityDestroyed()) {
                    progressDialog.dismissDialog();
                }

                // One specific error message gets an error dialog; any other error closes the
                // screen through onCancel.
                if ("Audio encoding failed".equals(e.getMessage())) {
                    ErrorHelper.showError(getActivity(), 800);
                } else if (callback != null) {
                    callback.onCancel();
                }
            }

            /**
             * Reads the "time=" token of an FFmpeg output line and updates the progress dialog.
             */
            public void parseProgress(String line) {
                if (!TextUtils.isEmpty(line)) {
                    for (String token : line.split(" ")) {
                        if (token.startsWith("time=")) {
                            // Splitting "time=00:01:30.50" on ':' gives minutes from parts[1] and
                            // seconds from the last part; with 120 s selected that is 90.5 / 120 *
                            // 100 = 75.
                            String[] parts = token.split(":");
                            float minutes = Float.parseFloat(parts[1]);
                            float seconds = 0.0f;
                            try {
                                seconds = Float.parseFloat(parts[parts.length - 1]);
                            } catch (NumberFormatException e) {
                                Logger.errorWithThrowable("[generateVideoGrid] Failed to parse ffmpeg result: "
                                        + e.getMessage(), e);
                            }
                            // Progress is the encoded time as a percentage of the selected length
                            // in seconds.
                            int progress = (int) ((minutes * 60.0f + seconds) / totalSeconds * 100.0f);
                            progressDialog.updateProgress(progress);
                            return;
                        }
                    }
                }
            }
        }, 10);
    }

    /**
     * Result channel to the host: onFinish carries the chosen clip, onCancel closes the screen.
     */
    public interface CropCallback {
        public void onCancel();

        public void onFinish(CropResult result);
    }

    /**
     * Tracks playback on its own thread by wall-clock time rather than by polling the player, and
     * stops at the window end.
     */
    public class PlayProgressTask implements Runnable {
        private AtomicBoolean stopped = new AtomicBoolean(false);

        @Override
        public void run() {
            // The window is read once when the thread starts; changes made later apply to the next
            // task.
            int endPos = endPosition, startPos = startPosition, progress;
            long start = System.currentTimeMillis();

            while (!stopped.get()) {
                try {
                    synchronized (progressLock) {
                        if (stopped.get()) {
                            break;
                        }

                        // Elapsed time since start plus the start position, minus the marker, is
                        // how far the marker lags behind.
                        progress = startPos + (int) (System.currentTimeMillis() - start) - playPosition;

                        // The marker moves, and the slider redraws, only in steps of at least 50
                        // ms.
                        if (progress >= 50) {
                            playPosition = (int) (System.currentTimeMillis() - start) + startPos;
                            Message m = Message.obtain(uiHandler, MSG_TIME_UPDATE);
                            uiHandler.sendMessage(m);
                        }
                    }

                    // The 50 ms margin stops playback just before the selected end or the real end
                    // of the file. After posting MSG_PAUSE the thread blocks on waitLock until
                    // startPlayback or stop notifies it.
                    if (playPosition + 50 > endPos || playPosition + 50 > rawDuration) {
                        Message m = Message.obtain(uiHandler, MSG_PAUSE);
                        uiHandler.sendMessage(m);

                        synchronized (waitLock) {
                            try {
                                if (!stopped.get()) {
                                    waitLock.wait();
                                }
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * The flag is set under progressLock so a loop pass already inside that block finishes
         * first, then waitLock is notified so a blocked thread wakes and sees the flag.
         */
        public void stop() {
            synchronized (progressLock) {
                stopped.set(true);
            }
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }
}
