package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.videolib.core.MediaDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * The loader of the video grid (edit mode 0): the clips are laid out in the cells of the grid
 * layout for their count, each cell a GridVideoView that plays its clip in a loop, or all clips one
 * after another in sequential play. The chosen music (VideoMusicController) plays along with the
 * clips' own sound, as the save mixes them. Each clip's CropResult (file, duration, size, sound) is
 * read while loading.
 */
public class VideoGridLoader extends VideoMusicController {
    private final List<GridVideoView> cells = new ArrayList<>();
    private Bitmap[] photos;
    boolean away; // the editor out of sight (onStop to onRestart): a load ending then leaves the clips and the music still

    public VideoGridLoader(Activity activity, ImageParams[] params, LoaderHandler loaderHandler) {
        super(activity);
        this.imageParams = params;
        this.loaderHandler = loaderHandler;
        musicInfo = ImageContainer.getInstance().getVideoMusicInfo() != null ? ImageContainer.getInstance().getVideoMusicInfo() : "";
        musicStartTime = ImageContainer.getInstance().getVideoMusicStartTime();
        musicOff = ImageContainer.getInstance().getVideoMusicOff();
    }

    /** Gives each clip its cell of the layout for this clip count, then reads the clips. */
    @Override
    public void load() {
        GridItemInfo layout = LayoutResourcesViewModel.instance.getGridLayouts(0, imageParams.length)
                .getLayoutByPackage(ImageContainer.getInstance().getLayoutPackageIndex());
        List<GridShapeConfig> shapes = BitmapLoader.getInstance().getShapeConfigList(activity, layout);
        renderers.clear();
        float minPercent = 100f;
        for (int i = 0; i < imageParams.length; i++) {
            if (i < shapes.size()) {
                ShapePath shape = new ShapePath();
                BitmapLoader.getInstance().applyShapeConfig(shape, shapes.get(i));
                imageParams[i].state = shape;
                minPercent = Math.min(minPercent, Math.min(shape.maxX, shape.maxY));
            }
            CollageItemRenderer renderer = new CollageItemRenderer();
            renderer.index = i;
            renderer.template = imageParams[i].state;
            renderers.add(renderer);
        }
        // The smallest cell side, in percent of the canvas, bounds the border panel's spacing and corner sliders,
        // and spacing set for wider cells is cut to it, as the panel's syncSeekBars cuts it.
        ImageContainer.getInstance().setMinPrecent(minPercent);
        loaderHandler.sendProgress(30, 0);
        photos = new Bitmap[imageParams.length];
        int thumbnailHeight = BitmapLoader.getThumbnailSize(activity);
        new Thread(() -> {
            for (int i = 0; i < imageParams.length; i++) {
                readClip(imageParams[i]);
                if (!imageParams[i].isVideo) { // a photo's cell shows it as a photo grid's does
                    photos[i] = BitmapLoader.getInstance().load(imageParams[i], thumbnailHeight, (int) (thumbnailHeight * 0.75f), false);
                }
            }
            renderers.get(0).loadBitmap(imageParams[0]); // the first clip's frame, which the blur background reads
            loaderHandler.sendEmptyMessage(LoaderHandler.MSG_LOADED);
        }).start();
    }

    /** A clip not trimmed yet plays whole: its file, length (ms), frame size and sound. */
    private static void readClip(ImageParams params) {
        if (!params.isVideo) {
            return; // a photo stays in its MaskedImageView, its bitmap loaded in load()
        }
        if (params.adjustment == null) {
            params.adjustment = new CropResult();
            params.adjustment.path = params.path != null ? params.path : params.name;
        }
        CropResult clip = params.adjustment;
        if (clip.duration <= 0) {
            MediaDecoder decoder = new MediaDecoder(clip.path);
            decoder.prepare();
            clip.duration = decoder.getDuration();
            clip.endTime = clip.duration;
            clip.width = decoder.getWidth();
            clip.height = decoder.getHeight();
            clip.hasSound = decoder.hasAudio();
            decoder.release();
        }
    }

    /** The grid's cells, a playing GridVideoView over each; tapping one reports its index. */
    @Override
    public void attachToLayout(RelativeLayout layout, View.OnTouchListener touch, View.OnClickListener click) {
        if (layout == null) {
            return;
        }
        contentLayout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.photo_hgih_savnac, null);
        LinearLayout gridLayout = contentLayout.findViewById(R.id.grid_layout);
        BitmapLoader.getInstance().loadGrid(gridLayout, activity, imageParams, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.width = gridLayout.getLayoutParams().width;
        params.height = gridLayout.getLayoutParams().height;
        layout.setLayoutParams(params);
        RelativeLayout frame = (RelativeLayout) gridLayout.getChildAt(0);
        addBackgroundUnder(frame, params.width, params.height);

        layout.removeAllViews();
        layout.addView(contentLayout);

        stopCells();
        cells.clear();
        for (int i = 0; i < imageParams.length; i++) {
            View cell = gridLayout.findViewById(i + 1);
            if (cell == null) {
                continue;
            }
            if (!imageParams[i].isVideo) {
                ((MaskedImageView) cell).setBitmap(photos[i]);
                continue;
            }
            GridVideoView video = new GridVideoView(activity);
            video.shapePath = imageParams[i].state;
            video.setTag(i);
            video.setOnClickListener(click);
            frame.addView(video, new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) cell.getLayoutParams()));
            cells.add(video);
        }
        if (musicPath == null && ImageContainer.getInstance().getVideoMusicPath() != null) {
            loadMusic(ImageContainer.getInstance().getVideoMusicPath());
        }
        refreshVideoGrid();
    }

    /** A border bar moving (state 1) leaves the clips playing on; the grid takes the new spacing when it is let go (2). */
    @Override
    public void switchMode(int state) {
        if (state != 1) {
            super.switchMode(state);
        }
    }

    /** Takes the track chosen in the music selector; it plays once prepared. */
    public void setMusic(String path, String name) {
        musicName = name != null ? name : "";
        applyOnPrepared = true;
        loadMusic(path);
    }

    public List<GridVideoView> getCells() {
        return cells;
    }

    @Override
    void applyVideoMusic() {
        musicInfo = musicName; // refreshVideoGrid, which onPrepared runs next, starts the music looping unless the editor is away
    }

    /** Plays every clip from its start (in turn in sequential play) with the music from its start; nothing while the editor is away. */
    @Override
    void refreshVideoGrid() {
        if (away) {
            return;
        }
        final boolean sequential = ImageContainer.getInstance().getVideoGridSequentialPlay();
        final boolean music = musicPath != null && !musicOff;
        for (int i = 0; i < cells.size(); i++) {
            GridVideoView cell = cells.get(i);
            final GridVideoView next = cells.get((i + 1) % cells.size());
            cell.setVideoPath(imageParams[(Integer) cell.getTag()].adjustment.path);
            cell.setOnPreparedListener(mp -> mp.setLooping(!sequential));
            cell.setOnCompletionListener(mp -> {
                if (sequential) {
                    next.start();
                }
            });
            if (!sequential || i == 0) {
                cell.start();
            } else {
                cell.pause(); // it waits for the clip before it
            }
        }
        if (music && mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            seekTo(0);
            mediaPlayer.start();
        }
    }

    /** The editor is out of sight: a cell's texture keeps its player, so the clips and the music pause. */
    void pauseCells() {
        away = true;
        for (GridVideoView cell : cells) {
            cell.pause();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void stopCells() {
        for (GridVideoView cell : cells) {
            cell.stop();
        }
    }

    @Override
    public void saveState() {
    }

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

    @Override
    public void release() {
        released = true;
        stopCells();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
    }
}
