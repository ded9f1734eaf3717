/*
 * Plays one looping video file on a TextureView, muted by default. The MediaPlayer follows the
 * surface: it is opened when the surface becomes available or a path is set while a surface
 * exists, and released when the path changes, the surface is destroyed or the view is detached.
 * The prepared flag gates every call on the player. playWhenReady holds the latest start/pause
 * request and applies it in onPrepared. applyScale sets the transform on prepare, on a video size
 * change, on a view size change and on a new scale type.
 */
package com.bravonex.cloudlib.sns.videolist.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one video file on a TextureView with a MediaPlayer, scaled as ScaleType says. start()
 * and play() before the player is ready are kept and done once it is. The video can be hidden
 * (kept transparent) while a still image shows beneath it.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        CENTER_CROP,
        FIT_CENTER,
        FIT_XY
    }

    /** The MediaPlayer events, handed on as they come. */
    public interface MediaPlayerCallback {
        void onPrepared(MediaPlayer mp);

        void onCompletion(MediaPlayer mp);

        void onBufferingUpdate(MediaPlayer mp, int percent);

        void onVideoSizeChanged(MediaPlayer mp, int width, int height);

        boolean onInfo(MediaPlayer mp, int what, int extra);

        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private MediaPlayer player;
    private Surface surface;
    private String path;
    private MediaPlayerCallback callback;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * True only from onPrepared until release(). Playback, volume and size calls are made only
     * while it is set.
     */
    private boolean prepared;
    private boolean playWhenReady;
    /**
     * Kept while no player exists and applied in onPrepared, so a mute() before preparing still
     * takes effect.
     */
    private boolean muted = true;
    private boolean videoHidden;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScale();
    }

    public void setMediaPlayerCallback(MediaPlayerCallback callback) {
        this.callback = callback;
    }

    public void setVideoPath(String path) {
        this.path = path;
        // The old player is dropped first. Without a surface yet, onSurfaceTextureAvailable opens
        // the new path later.
        release();
        if (surface != null) {
            openPlayer();
        }
    }

    private void openPlayer() {
        if (path == null) {
            return;
        }
        player = new MediaPlayer();
        player.setSurface(surface);
        player.setLooping(true);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            setMutedVolume();
            applyScale(); // the frame size is known now; a size change before this was not applied
            if (callback != null) {
                callback.onPrepared(mp);
            }
            if (playWhenReady) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (callback != null) {
                callback.onCompletion(mp);
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (callback != null) {
                callback.onBufferingUpdate(mp, percent);
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            applyScale();
            if (callback != null) {
                callback.onVideoSizeChanged(mp, width, height);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> callback != null && callback.onInfo(mp, what, extra));
        player.setOnErrorListener((mp, what, extra) -> callback != null && callback.onError(mp, what, extra));
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
        }
    }

    private void setMutedVolume() {
        if (player != null && prepared) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    /** Fits the video frame into the view as the scale type says. */
    private void applyScale() {
        if (player == null || !prepared || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float videoWidth = player.getVideoWidth();
        float videoHeight = player.getVideoHeight();
        // With an identity transform the TextureView stretches the frame to fill the view, which
        // is FIT_XY. An unknown frame size falls back to the same stretch.
        if (videoWidth == 0 || videoHeight == 0 || scaleType == ScaleType.FIT_XY) {
            setTransform(null);
            return;
        }
        // The view already stretches the frame, so scaling by sx/fit and sy/fit around the centre
        // restores the aspect ratio. For example, a 1920x1080 video in a 1000x1000 view gives sx
        // 1.92 and sy 1.08. CENTER_CROP uses fit 1.08, so the scale is (1.78, 1) and the sides are
        // cropped. FIT_CENTER uses fit 1.92, so the scale is (1, 0.5625) and there are bars above
        // and below.
        float sx = videoWidth / getWidth();
        float sy = videoHeight / getHeight();
        float fit = scaleType == ScaleType.CENTER_CROP ? Math.min(sx, sy) : Math.max(sx, sy);
        Matrix matrix = new Matrix();
        matrix.setScale(sx / fit, sy / fit, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    public void start() {
        playWhenReady = true;
        if (player != null && prepared) {
            player.start();
        }
    }

    public void play() {
        start();
    }

    public void pause() {
        playWhenReady = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Pauses and rewinds to the start. The player stays prepared, so start() plays again from the
     * beginning.
     */
    public void stop() {
        playWhenReady = false;
        if (player != null && prepared) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.seekTo(0);
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        muted = true;
        setMutedVolume();
    }

    public void unMute() {
        muted = false;
        setMutedVolume();
    }

    public void hideVideo() {
        videoHidden = true;
        // Only made transparent: the view stays laid out, so its surface and the player keep
        // running.
        setAlpha(0f);
    }

    public void showVideo() {
        videoHidden = false;
        setAlpha(1f);
    }

    public boolean isVideoHidden() {
        return videoHidden;
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the texture itself. The Surface wrapping it
        // was released just above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the player is released here. The Surface is released in onSurfaceTextureDestroyed.
        release();
        super.onDetachedFromWindow();
    }
}
