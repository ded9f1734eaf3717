package com.bravonex.app.release;

import android.content.Context;
import android.media.MediaPlayer;

import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView;

/**
 * A video cell of the video grid, laid out by its shape like the photo cells; the clip covers the
 * cell, centre-cropped, as in the saved video.
 */
public class GridVideoView extends TextureVideoView implements TextureVideoView.MediaPlayerCallback {
    public ShapePath shapePath;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;

    public GridVideoView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setMediaPlayerCallback(this);
        unMute(); // the clip's sound, mixed with the music as the save mixes it
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (onPrepared != null) {
            onPrepared.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onCompletion != null) {
            onCompletion.onCompletion(mp);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
