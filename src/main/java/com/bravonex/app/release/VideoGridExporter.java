/*
 * Exports a video grid in two phases. performSave renders the still frame through a CollageBuilder
 * on a new thread, sized like the photo renderers, and keeps that builder in collage so
 * toMediaClip can read each cell's bounds. exportVideoGrid then chains ffmpeg stages: an optional
 * music trim, the grid encode that overlays the clips on the frame, and for sequential play an
 * audio mix and then a mux. Each stage replaces videoTask and progressSubscription and writes
 * progress, so cancel stops the running stage and the timeout warning reads the latest value.
 */
package com.bravonex.app.release;

import android.graphics.RectF;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.common.util.FileUtils;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.config.Logger;
import com.bravonex.ffmpeg.FFmpegManager;
import com.bravonex.ffmpeg.FFmpegTask;
import com.bravonex.ffmpeg.MediaClip;
import com.bravonex.ffmpeg.VideoCommandBuilder;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.videolib.util.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class VideoGridExporter extends BaseSaveActivity {

    private BaseGridLoader gridView;
    /**
     * True for a preview render: canvas sides are rounded to even, screen modes differ, and status
     * 2 replaces statuses 8 and 21.
     */
    private boolean isPreview;
    /**
     * Last percentage posted by an encode stage; the timeout warning checks whether it has passed
     * 80.
     */
    private int progress;
    /**
     * Fixed in the constructor and read by every stage to choose the sequential path and its
     * durations.
     */
    private boolean sequentialPlay;
    /**
     * Subscription of the ffmpeg stage that started last; cancel disposes it.
     */
    private Disposable progressSubscription;
    /**
     * Task of the current ffmpeg stage; each stage replaces it, so cancel stops the one that is
     * running.
     */
    private FFmpegTask videoTask;
    private Disposable timeoutSubscription = null;
    /**
     * Set from the music controller in performSave and read only through isKeepAspect.
     */
    private boolean keepAspect = false;
    /**
     * Builder of the rendered frame, kept for toMediaClip; it stays null until performSave has
     * run.
     */
    private CollageBuilder collage;

    public VideoGridExporter(EditorActivity activity, ImageParams[] params, LoaderHandler loaderHandler
            , PhotoView photoView, BaseGridLoader gridLoader, DoodleView doodleView, boolean previews) {
        this.activity = activity;
        this.items = params;
        this.uiHandler = loaderHandler;
        this.photoView = photoView;
        this.gridView = gridLoader;
        this.doodleView = doodleView;
        this.isPreview = previews;
        progress = 0;
        // One clip plays the same in turn as together; the sequential graph needs two or more.
        sequentialPlay = ImageContainer.getInstance().getVideoGridSequentialPlay() && getSortedClips(true).size() > 1;
    }

    @Override
    public void performSave() {
        ViewGroup.LayoutParams params = gridView.gridContainer.getLayoutParams();
        int width = params.width;
        int height = params.height;
        int w;
        int h;
        float ratio;
        // A scale above 1 pins the height to maxSize; otherwise the width is pinned. When maxSize
        // is 2560 the other side is capped at 4096 and the pinned side shrinks with it; maxSize
        // keeps the tier, so an out-of-memory save steps down from it (handleSaveError).
        // Example: a 1000x500 container at scale 1 gives 2560x1280.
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

        // Preview renders skip statuses 8 and 21 and post 2 once setup is done.
        if (!isPreview)
            uiHandler.sendStatus(8, 1);
        // keepAspect is only updated when the grid is a VideoMusicController with a music path;
        // otherwise it keeps its value.
        if(gridView instanceof VideoMusicController){
            VideoMusicController musicController = (VideoMusicController)gridView;
            if (musicController.musicPath  != null){
                keepAspect = musicController.isFlagSet(musicController.musicPath);
            }
        }
        // In preview the canvas sides go through roundToEven. The builder gets screen mode 2 in
        // preview, else 1 or 2 depending on device performance, while getScreenMode returns 10 in
        // preview.
        CollageBuilder builder = new CollageBuilder(activity, roundToEven(w), roundToEven(h), items, isPreview ? 2 : (DeviceCapabilities.isHighPerformance(activity) ? 1 : 2), uiHandler, photoView, doodleView);

        // the canvas blurs a single clip's background by default, without the container's type saying so
        int bgType = gridView.backgroundView.getLastBackgroundType() == 2 ? 2 : ImageContainer.getInstance().getBgType();
        String bgPath = ImageContainer.getInstance().getBgPath();
        builder.setBackground(ImageContainer.getInstance().isNoBg(), bgType, bgPath, gridView.backgroundView.imageIfFileGone(bgPath));
        builder.setFrameStyle(gridView.backgroundView.frameStyle);
        builder.setScale(ratio);
        builder.setPurchased(isPurchased());
        builder.setPreview(isPreview);

        if(ImageContainer.getInstance().getGridMode() == 4){
            builder.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if(!ImageContainer.getInstance().isNoBg()){
            builder.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),ImageContainer.getInstance().getBgColor(),ImageContainer.getInstance().getBgPattenIndex0(),ImageContainer.getInstance().getBgPattenIndex1());
        }
        float space = ImageContainer.getInstance().getScale() < 1.0f ? w: h;
        float dynamicOffset = ImageContainer.getInstance().getOuter_space();

        // Spaced layouts on a background get a small extra margin
        if (gridView.layoutMode != 0 && !ImageContainer.getInstance().isNoBg() &&  (dynamicOffset != 0 || ImageContainer.getInstance().getInner_space() != 0))
            dynamicOffset = dynamicOffset / 100 + 0.0047916663f;
        else
            dynamicOffset /= 100;
        // Example: at scale 1, a 1000x500 container gives h = 1280, so an outer space of 2 with
        // the margin becomes (0.02 + 0.0047916663) × 1280 ≈ 31.7 px.
        dynamicOffset *= space;
        builder.setSpacing(dynamicOffset, dynamicOffset, ratio);

        if (!isPreview)
            uiHandler.sendStatus(21, 1);
        else
            uiHandler.sendStatus(2, 1);

        // collage is assigned before the thread starts, so toMediaClip can read cell bounds once
        // the export begins; runBuilder is the final copy that the Runnable captures.
        final CollageBuilder runBuilder = collage = builder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSave(runBuilder);
            }
        }).start();
    }

    /**
     * Only in preview, an odd non-zero side goes up by one, e.g. 1707 becomes 1708. Zero, even
     * values and every value outside preview are returned unchanged.
     */
    private int roundToEven(int value){
        return isPreview && value !=0 && value % 2 != 0 ? value + 1 : value;
    }
    @Override
    public int getScreenMode() {
        return isPreview ? 10 : (DeviceCapabilities.isHighPerformance(activity) ? 1 : 2);
    }

    @Override
    protected void setOutputPath(String outputPath) {
        // hasExtra is the same test getSortedClips uses to pick clips. When any item passes it,
        // the rendered frame's path goes to the handler as MSG_PROCESS_PATH instead of being
        // stored and media-scanned like a still image.
        boolean cutout = false;
        for(ImageParams param : items){
            if (param.hasExtra()){
                cutout = true;
                break;
            }
        }
        if(cutout){
            Message msg = Message.obtain();
            msg.what = LoaderHandler.MSG_PROCESS_PATH;
            msg.obj = outputPath;
            uiHandler.sendMessage(msg);
        }else {
            this.outputPath = outputPath;

            if (!TextUtils.isEmpty(this.outputPath)) {
                scanMediaFile(activity, this.outputPath);
            }
        }
    }

    private void startTimeout() {
        // An earlier timer is disposed first, so repeated exports keep only one pending warning.
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
        // Warn the user when encoding is still far from done after the timeout
        timeoutSubscription = Completable.complete().delay(15L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on the main thread 15 seconds after the start. The message shows
                        // only when progress is 80 or less and the activity is an EditorActivity.
                        if (!(progress > 80) && activity != null && activity instanceof EditorActivity) {
                            ((EditorActivity) activity).showMessage(R.string.photo_gnol_oot_emit_gnissecorp_gv);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Starts encoding from the rendered frame at originalVideoPath. It starts the warning timer
     * and creates the temp directory under the save path that the trim and sequential outputs use.
     * It then either trims the music first or encodes with no second audio, and it returns the
     * first stage's task.
     */
    public FFmpegTask exportVideoGrid(final String originalVideoPath) {
        startTimeout();
        new File(SavePath.getSavePath(activity) + ImageLibPaths.FilterAnalytics.getTempDir()).mkdirs();
        if (ImageContainer.getInstance().getVideoMusicPath() != null){
            return mixMusic(originalVideoPath);
        }else {
            return encodeVideoGrid(originalVideoPath,"");
        }
    }

    /**
     * Cuts the chosen music, from its start time and for the grid's duration (sequential or not),
     * into a temp file with the same extension named by the current millis. When the trim
     * completes, the grid encode starts with that file, or with "" if the file does not exist, so
     * the video is encoded without music. On error, ffmpeg is cancelled and a save error with no
     * code is dispatched.
     */
    public FFmpegTask mixMusic(final String videoPath) {
        //ここでオーディオファイルのトリミングを行う。
        final String path = ImageContainer.getInstance().getVideoMusicPath();
        String ext = FileUtils.getExtension(path);
        final String trimAudioStart = TimeFormatter.format(ImageContainer.getInstance().getVideoMusicStartTime());
        final int audioDuration = sequentialPlay ? VideoGridUtils.getSequentialDuration() :VideoGridUtils.getDuration();

        final String trimmedPath = SavePath.getSavePath(activity)
                + ImageLibPaths.FilterAnalytics.getTempDir() + "/CollageMaker_"
                + System.currentTimeMillis() + "."+ext;

        VideoCommandBuilder videoCommandBuilder = new VideoCommandBuilder();
        String[] options = videoCommandBuilder.buildTrimAudioArgs(trimAudioStart,path, trimmedPath,String.valueOf(audioDuration));
        videoTask = FFmpegManager.getInstance().executeArgs(options, new ResourceObserver<String>() {

            @Override
            public void onSubscribe(final Disposable disposable) {
                progressSubscription = disposable;
            }

            @Override
            public void onNext(String line) {
                onOutput(line);
            }

            public void onOutput(String out) {

            }
            @Override
            public void onError(Throwable e) {
                Logger.errorWithThrowable("[trim] onError() called with: e = [" + e.getMessage() + "]", e);
                FFmpegManager.getInstance().cancel();
                dispatchSaveError(null);
            }

            @Override
            public void onComplete() {
                File trimmedFile = new File(trimmedPath);
                String newPath= "";
                if  (trimmedFile.exists()){
                    newPath = trimmedPath;
                }
                videoTask = encodeVideoGrid(videoPath,newPath);
            }
        });
        // Returns the trim task; onComplete later replaces videoTask with the encode task.
        return videoTask;
    }


    /**
     * Returns a created .mp4 path, or null. When the stored save directory is missing and cannot
     * be made, a directory named by the app-name resource under external storage is used and
     * stored as the new save path. If creating the file fails, the same file name is tried once
     * more there. A single Calendar reading gives both attempts the same millis.
     */
    private String getVideoSavePath() {
        Calendar now = Calendar.getInstance();
        String savePath = SavePath.getSavePath(activity);
        if (!StorageUtils.exists(savePath) && !StorageUtils.mkdirs(savePath)) {
            savePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/" + activity.getString(R.string.photo_eman_ppa);
            if (!StorageUtils.exists(savePath)) {
                if (StorageUtils.mkdirs(savePath)) {
                    SavePath.setSavePath(activity, savePath);
                } else {
                    Logger.error("[getVideoGridSavePath] failed to create video grid: " + savePath);
                    return null;
                }
            } else {
                SavePath.setSavePath(activity, savePath);
            }
        }
        String videoPath = savePath + File.separator + "CollageMaker_" + now.getTimeInMillis()
                + ".mp4";
        videoPath = StorageUtils.createFile(videoPath);

        if (videoPath == null) {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + activity.getString(R.string.photo_eman_ppa);
            videoPath = savePath + File.separator + "CollageMaker_" + now.getTimeInMillis()
                    + ".mp4";
            videoPath = StorageUtils.createFile(videoPath);
            if (videoPath == null) {
                Logger.error("[getVideoGridSavePath] failed to create video grid: " + savePath);
                return null;
            } else {
                SavePath.setSavePath(activity, savePath);
            }
        }
        return videoPath;
    }

    /**
     * Temp paths for the sequential stages, one for the silent video and one for the mixed audio;
     * they share a directory and name pattern and differ only by extension.
     */
    private String getSequentialVideoPath() {
        return SavePath.getSavePath(activity)
                + ImageLibPaths.FilterAnalytics.getTempDir() + File.separator
                + "CollageMaker_sequential_"
                + System.currentTimeMillis()
                + ".mp4";
    }
    private String getSequentialAudioPath() {
        return SavePath.getSavePath(activity)
                + ImageLibPaths.FilterAnalytics.getTempDir() + File.separator
                + "CollageMaker_sequential_"
                + System.currentTimeMillis()
                + ".aac";
    }

    /**
     * Encodes the frame at input to a new file with each clip laid over it. audioPath is added as
     * a second audio track when it is non-empty, and the decoration overlay is added when its file
     * exists.
     */
    public FFmpegTask encodeVideoGrid(String input, String audioPath) {
        final String output = getVideoSavePath();
        final VideoCommandBuilder builder = new VideoCommandBuilder();

        // An empty output path is reported as error 2, and the encode does not start.
        if (TextUtils.isEmpty(output)) {
            dispatchSaveError(new CollageBuilder.CollageError(2, ""));
            return null;
        }
        // Non-sequential clips are ordered longest first; sequential clips keep their item order.
        List<ImageParams> clips = getSortedClips(sequentialPlay);
        for(int i =0; i < clips.size();i++){
            builder.addClip(toMediaClip(clips.get(i)));
        }

        final int duration = sequentialPlay ? VideoGridUtils.getSequentialDuration() :VideoGridUtils.getDuration();
        builder.setSourcePath(input);
        builder.setOutputPath(output);
        // Sequential play first writes a silent video and a separate audio path, which
        // encodeSequentialAudio and encodeAudioFile handle afterwards.
        if (sequentialPlay) {
            builder.setSilentOutputPath(getSequentialVideoPath());
            builder.setAudioOutputPath(getSequentialAudioPath());
        }
        builder.setDuration(duration);
        if (!TextUtils.isEmpty(ImageContainer.getInstance().getVideoGridDecorationPath())
                && new File(ImageContainer.getInstance().getVideoGridDecorationPath()).exists()) {
            builder.setOverlay(ImageContainer.getInstance().getVideoGridDecorationPath(),
                    ImageContainer.getInstance().getVideoGridDecorationOffsetX(),
                    ImageContainer.getInstance().getVideoGridDecorationOffsetY());
        }
        if(!TextUtils.isEmpty(audioPath)){
            builder.setSecondAudioPath(audioPath);
        }

        return videoTask = FFmpegManager.getInstance().executeCommand(builder, new ResourceObserver<String>() {

            @Override
            public void onSubscribe(final Disposable disposable) {
                progressSubscription = disposable;
            }

            @Override
            public void onNext(String out) {
                parseProgress(out);
            }

            public void parseProgress(String out) {
                if (TextUtils.isEmpty(out)) return;

                String[] pieces = out.split(" ");
                for (String s : pieces) {
                    if (s.startsWith("time=")) {
                        String[] time = s.split(":");
                        float encodedTime = parseTimeSeconds(time);
                        final int progressWeight = (sequentialPlay) ? 60 : 90; // In sequential play, we will also process audio, so increase remain the work to split progress
                        // Example: time=00:00:12.50 with a duration of 25 gives 12.5/25 × 90 + 10
                        // = 55, or 40 with the sequential weight of 60. This stage spans 10 to
                        // 100, or 10 to 70 when the audio stages follow.
                        progress = ((int) ((encodedTime / duration) * progressWeight)) + 10;
                        uiHandler.sendStatus(progress, 1);
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                CollageBuilder.CollageError collageError = null;
                // Only the exact message "Audio encoding failed" maps to error code 3; any other
                // failure is dispatched without a code.
                if (e != null && "Audio encoding failed".equals(e.getMessage())) {
                    collageError = new CollageBuilder.CollageError(3, "");
                }
                dispatchSaveError(collageError);
            }

            @Override
            public void onComplete() {
                // Sequential output is not final here; outputPath is set only after the mux in
                // encodeAudioFile.
                if (sequentialPlay) {
                    videoTask = encodeSequentialAudio(builder);
                } else {
                    outputPath = output;

                    if (!TextUtils.isEmpty(outputPath)) {
                        scanMediaFile(activity, outputPath);
                    }
                }
            }
        },sequentialPlay,30);
    }

    /**
     * The clip of item as ffmpeg lays it over the rendered frame: scaled to cover its cell as the
     * frame draws it, inside the spacing (sides even, as the encoder needs), cropped to the cell
     * around its centre, placed at the cell's corner.
     */
    private MediaClip toMediaClip(ImageParams item) {
        CropResult clip = item.adjustment;
        RectF cell = new RectF();
        // Needs collage from performSave; the cell's bounds give both the target size and the
        // overlay position.
        collage.cellPath(item.state).computeBounds(cell, true);
        // Example: a 301x200 cell and a 1920x1080 clip give cellWidth 302 and cellHeight 200.
        // cover is max(0.157, 0.185) = 0.185, the scaled size is 356x200, and the crop is 302x200
        // from offset (27, 0).
        int cellWidth = even(cell.width());
        int cellHeight = even(cell.height());
        // Math.max(1, …) keeps a zero clip size from dividing by zero.
        float cover = Math.max(cellWidth / (float) Math.max(1, clip.width), cellHeight / (float) Math.max(1, clip.height));
        // Taking the max with the cell size keeps rounding from making the scaled clip smaller
        // than the cell.
        int width = Math.max(cellWidth, even(clip.width * cover));
        int height = Math.max(cellHeight, even(clip.height * cover));
        // The MediaClip is stored on the item's adjustment as well as being returned.
        clip.media = new MediaClip();
        clip.media.setPath(clip.path);
        clip.media.setDuration(clip.duration);
        clip.media.setHasAudio(clip.hasSound);
        clip.media.setSize(width, height);
        clip.media.setCrop(cellWidth, cellHeight, (width - cellWidth) / 2, (height - cellHeight) / 2);
        clip.media.setOverlayPosition(Math.round(cell.left), Math.round(cell.top));
        return clip.media;
    }

    private static int even(float value) {
        // Nearest even integer, at least 2: 301 halves to 150.5, rounds to 151 and gives 302,
        // while 0.4 gives 2.
        return Math.max(2, Math.round(value / 2f) * 2);
    }

    /**
     * Takes a time= token split on colons and returns the second piece × 60 plus the third piece,
     * e.g. "time=00:01:23.45" gives 83.45. Any other piece count gives 0. A piece that fails to
     * parse, and any piece after it, counts as 0, and the error is logged.
     */
    private float parseTimeSeconds(String[] time) {
        float encodedTime = 0f;
        if (time != null && time.length == 3) {
            float min = 0f;
            float sec = 0f;
            try {
                min = Float.parseFloat(time[1]);
                sec = Float.parseFloat(time[2]);
            } catch (NumberFormatException e) {
                Logger.errorWithThrowable(
                        "[generateVideoGrid] Failed to parse ffmpeg result: " + e.getMessage(), e);
            }
            encodedTime = min * 60f + sec;
        }
        return encodedTime;
    }

    /**
     * Collects the items whose hasExtra is true. Unless play is sequential, they are sorted by
     * adjustment.duration, longest first, and Collections.sort keeps equal durations in item
     * order.
     */
    private List<ImageParams> getSortedClips(boolean sequentialPlay) {
        List<ImageParams> readyToSort = new ArrayList<>();
        for (ImageParams item : items) {
            if (item.hasExtra()) {
                readyToSort.add(item);
            }
        }

        if (! sequentialPlay) {
            Collections.sort(readyToSort, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return compareClips((ImageParams) first, (ImageParams) second);
                }

                public int compareClips(ImageParams clip1, ImageParams clip2) {
                    if (clip1.adjustment.duration > clip2.adjustment.duration) {
                        return -1;
                    } else if (clip1.adjustment.duration < clip2.adjustment.duration) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        return readyToSort;
    }

    /**
     * Second sequential stage: runs ffmpeg's audio mix for the builder, posts progress from 70 to
     * 80, then starts the mux.
     */
    private FFmpegTask encodeSequentialAudio(final VideoCommandBuilder builder) {
        final int duration = (int)builder.getDuration();
        return FFmpegManager.getInstance().executeAudioMix(builder, new ResourceObserver<String>() {
            @Override
            public void onSubscribe(final Disposable disposable) {
                progressSubscription = disposable;
            }

            @Override
            public void onNext(String out) {
                parseProgress(out);
            }

            public void parseProgress(String out) {
                if (TextUtils.isEmpty(out)) return;
                String[] pieces = out.split(" ");
                for (String s : pieces) {
                    if (s.startsWith("time=")) {
                        String[] time = s.split(":");
                        float encodedTime = parseTimeSeconds(time);
                        // Example: 6 s of a 12 s duration gives 0.5 × 10 + 70 = 75.
                        progress = ((int)((encodedTime / duration) * 10)) + 70;
                        uiHandler.sendStatus(progress, 1);
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.errorWithThrowable("[createSequentialAudioFile] onError() called with: = ["
                        + (e != null? e.getMessage() : "null") + "]", e);
                dispatchSaveError(null);
            }

            @Override
            public void onComplete() {
                videoTask = encodeAudioFile(builder);
            }
        },10);
    }

    /**
     * Final sequential stage: muxes through the builder and posts progress from 80 to 100. It then
     * stores and scans the output path set in encodeVideoGrid.
     */
    private FFmpegTask encodeAudioFile(VideoCommandBuilder builder) {
        final int duration = (int)builder.getDuration();
        final String finalOutput = builder.getOutputPath();
        return videoTask = FFmpegManager.getInstance().executeMux(builder, new ResourceObserver<String>(){
            @Override
            public void onSubscribe(final Disposable disposable) {
                progressSubscription = disposable;
            }

            @Override
            public void onNext(String out) {
                parseProgress(out);
            }

            public void parseProgress(String out) {
                if (TextUtils.isEmpty(out)) return;
                String[] pieces = out.split(" ");
                for (String s : pieces) {
                    if (s.startsWith("time=")) {
                        String[] time = s.split(":");
                        float encodedTime = parseTimeSeconds(time);
                        // Example: 9 s of a 12 s duration gives 0.75 × 20 + 80 = 95.
                        progress = ((int)((encodedTime / duration) * 20)) + 80;
                        uiHandler.sendStatus(progress, 1);
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.errorWithThrowable("[createSequentialAudioFile] onError() called with: = ["
                        + (e != null? e.getMessage() : "null") + "]", e);
                dispatchSaveError(null);
            }

            @Override
            public void onComplete() {
                outputPath = finalOutput;
                if (!TextUtils.isEmpty(outputPath)) {
                    scanMediaFile(activity, outputPath);
                }
            }
        },10);
    }

    /** A failed export warns no more that it is taking long. */
    @Override
    protected void dispatchSaveError(CollageBuilder.CollageError error) {
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
        super.dispatchSaveError(error);
    }

    /** The waiting page's cancel: the frame goes unsaved, and the timeout warning, the progress and the encoding stop. */
    @Override
    public void cancel() {
        super.cancel();
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
        }
        if (progressSubscription != null) {
            progressSubscription.dispose();
        }
        // videoTask holds the stage that is running, so only that stage needs stopping.
        if (videoTask != null) {
            videoTask.stop();
        }
    }

    /**
     * Read after performSave; it stays false unless the music controller set it.
     */
    public boolean isKeepAspect() {
        return  keepAspect;
    }
}
