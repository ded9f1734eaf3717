package com.bravonex.app.release;

import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.video.MusicSelectorActivity;
import com.bravonex.baselib.view.MaterialRangeSlider;
import com.bravonex.testing.Media;
import com.bravonex.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The video grid: picked clips play in the grid's cells; save exports an MP4 of them with the chosen music. */
@RunWith(RobolectricTestRunner.class)
public class VideoGridJobTest {

    /** A clip in the gallery, as the device's media framework reports it: duration, size, sound, a red first frame. */
    static File addClip(String name, int seconds, boolean audio, long modified) {
        File file = Media.clip(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), seconds, audio);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DURATION, seconds * 1000);
        values.put(MediaStore.Video.VideoColumns.RESOLUTION, "160x120");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** A saved watermark comes back on the next collage: the next test's starts without one, and as a new collage. */
    @After
    public void forgetSavedWatermarks() {
        ParcelCopier.saveWatermarkItems(null);
        ReflectionHelpers.setStaticField(EditorActivity.class, "pendingContinue", false); // a trim left open starts no editor to take it
        ReflectionHelpers.setStaticField(EditorActivity.class, "pendingAdd", 0); // nor an add-photo picker left open
        ImageContainer.getInstance().setBackUpImages(null); // with the collage it backed up
        // the name slot typed in forgets its name
        java.util.ArrayList<com.bravonex.app.watermark.model2.TextItem2> names = com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.loadNameItems(true); // the slots as they start
        com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.saveNameItems(names);
        com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.saveNameAttrib(names.get(0).getId(), new com.bravonex.app.release.model2.TextLayerParams());
    }

    /** Main page grid card, the picker with two clips picked, the editor as a video grid. */
    public static EditorActivity openVideoGrid() throws Exception {
        TestMediaStore.install();
        addClip("b.mp4", 2, false, 100);
        addClip("a.mp4", 2, true, 200);
        Media.hostAmfService();
        return EditorJobsTest.pickTwo();
    }

    /** The editor's save with free space on the device: the result page's intent, once the export is done. */
    public static Intent saveVideo(EditorActivity editor) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000); // free space
        editor.findViewById(R.id.editor_save).performClick();
        StandIn.await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void pickedClipsPlayInTheCellsAndSaveExportsThemWithTheMusic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File music = Media.tone(new File(app.getFilesDir(), "music/101.mp3"), 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        EditorActivity editor = openVideoGrid();
        File first = new File(Environment.getExternalStorageDirectory(), "DCIM/a.mp4");
        assertEquals(0, EditorConfig.editMode); // a video grid is the grid's mode
        GridVideoView cell = (GridVideoView) editor.findViewById(R.id.editor_canvas).findViewWithTag(0);
        assertEquals(first.getPath(), ReflectionHelpers.getField(cell, "path"));
        assertTrue(ReflectionHelpers.<Boolean>getField(cell, "playWhenReady"));
        EditorJobsTest.screen.pause().stop(); // another screen over the editor: the clips pause
        assertFalse(ReflectionHelpers.<Boolean>getField(cell, "playWhenReady"));
        EditorJobsTest.screen.restart().resume(); // back: they play again
        assertTrue(ReflectionHelpers.<Boolean>getField(cell, "playWhenReady"));

        editor.openTool("music");
        Intent selector = shadowOf(editor).getNextStartedActivity();
        assertEquals(MusicSelectorActivity.class.getName(), selector.getComponent().getClassName());
        shadowOf(editor).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putExtra(MusicSelectorActivity.EXTRA_MUSIC_PATH, music.getPath())
                .putExtra(MusicSelectorActivity.EXTRA_MUSIC_NAME, "Tone A"));
        StandIn.await(() -> music.getPath().equals(ImageContainer.getInstance().getVideoMusicPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EditorJobsTest.tool(editor, "music").isSelected());
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "loader"), "mediaPlayer");
        assertTrue(player.isPlaying());
        EditorJobsTest.screen.pause().stop(); // the music pauses with the clips
        assertFalse(player.isPlaying());
        EditorJobsTest.screen.restart().resume();
        assertTrue(player.isPlaying());
        cell = (GridVideoView) editor.findViewById(R.id.editor_canvas).findViewWithTag(0); // a.mp4, a clip with sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        cell.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), cell.getWidth(), cell.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, shadowOf(ReflectionHelpers.<MediaPlayer>getField(cell, "player")).getLeftVolume(), 0f); // its sound plays with the music, as the save mixes them

        java.util.List<Integer> shown = new java.util.ArrayList<>(); // the waiting page's percentages
        ((TextView) editor.findViewById(R.id.progress_view)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(android.text.Editable s) { shown.add(Integer.parseInt(s.toString())); }
        });
        File saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        for (int i = 1; i < shown.size(); i++) { // it never goes back, but from the exporter's own 21 to the encode's start at 10
            assertTrue(shown.toString(), shown.get(i) >= shown.get(i - 1) || shown.get(i - 1) == 21);
        }
        assertTrue(saved.getName().endsWith(".mp4"));
        assertEquals(0, saved.getParentFile().list((dir, name) -> name.startsWith("Collage_")).length); // the frame is only the encode's input
        assertEquals("video,audio", Media.streams(saved));
        assertEquals(2000, Media.durationMs(saved), 200);
        String tone = "bandpass=f=660:width_type=q:w=5"; // the music's tone, not the clip's 440 Hz one
        assertTrue(Media.maxVolumeDb(saved, 1.3, 0.6, tone, tone) > -32); // the 1 s track repeats to the video's end
        String clipTone = "bandpass=f=440:width_type=q:w=5";
        assertTrue(Media.maxVolumeDb(saved, 0.2, 0.6, clipTone, clipTone) > -32); // and the clip's own sound is mixed in
        assertEquals("overlay=5:5", ImageContainer.getInstance().getImages()[0].adjustment.media.buildOverlayFilter()); // inside the border

        editor.openTool("ratio"); // a re-layout reloads the music: it still loops
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(10).performClick();
        EditorJobsTest.screen.pause().stop(); // Home pressed during the load: the music stays still while the editor is away
        GridJobsTest.waitForCanvas(editor);
        player = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "loader"), "mediaPlayer");
        assertFalse(player.isPlaying());
        EditorJobsTest.screen.restart().resume();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        File unopenable = new File(app.getFilesDir(), "music/103.mp3"); // a track the player cannot open: Tone A stays the music
        ShadowMediaPlayer.addException(DataSource.toDataSource(unopenable.getPath()), new java.io.IOException("unopenable"));
        editor.openTool("music");
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(MusicSelectorActivity.EXTRA_MUSIC_PATH, unopenable.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(music.getPath(), ImageContainer.getInstance().getVideoMusicPath());

        File broken = new File(app.getFilesDir(), "music/102.mp3"); // a track ffmpeg cannot trim: the save ends with an error
        java.nio.file.Files.write(broken.toPath(), "not audio".getBytes());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        editor.openTool("music");
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(MusicSelectorActivity.EXTRA_MUSIC_PATH, broken.getPath()));
        StandIn.await(() -> broken.getPath().equals(ImageContainer.getInstance().getVideoMusicPath()));
        io.reactivex.schedulers.TestScheduler timers = new io.reactivex.schedulers.TestScheduler(); // the 15-second "still processing" warning's clock
        io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);
        try {
            editor.findViewById(R.id.editor_save).performClick();
            StandIn.await(() -> editor.getString(R.string.editor_error_code, 145).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            timers.advanceTimeBy(16, java.util.concurrent.TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        assertEquals(editor.getString(R.string.editor_error_code, 145), org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); // no "taking too long" warning for the failed save
        assertFalse(EditorConfig.isProcessing()); // the waiting page is gone
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text is drawn
    public void aTextOverAClipShowsInTheSavedVideo() throws Exception {
        TestMediaStore.install();
        addClip("b.mp4", 2, false, 100);
        addClip("a.mp4", 4, true, 200); // the 2 s b.mp4 loops in its cell, the right one, until a.mp4 ends
        Media.hostAmfService();
        EditorActivity editor = EditorJobsTest.pickTwo();
        TextItem text = TextJobsTest.addText(editor, "Hello");
        text.setTextColor(Color.rgb(200, 100, 40), true); // a colour the clips do not show
        View cell = editor.findViewById(R.id.editor_canvas).findViewWithTag(0);
        text.setTransform(1.5f, 1.5f, 0, cell.getLeft() + (cell.getWidth() - text.getItemWidth()) / 2f,
                cell.getTop() + (cell.getHeight() - text.getItemHeight()) / 2f); // inside the clip's cell
        File saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        Bitmap frame = BitmapFactory.decodeFile(Media.frame(saved, 1, new File(saved.getParent(), "frame.png")).getPath());
        int coloured = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int p = frame.getPixel(x, y);
                coloured += Math.abs(Color.red(p) - 200) + Math.abs(Color.green(p) - 100) + Math.abs(Color.blue(p) - 40) < 40 ? 1 : 0;
            }
        }
        assertTrue(coloured > 1000); // the text, laid over the clip
        Bitmap early = BitmapFactory.decodeFile(Media.frame(saved, 2.3, new File(saved.getParent(), "early.png")).getPath());
        Bitmap late = BitmapFactory.decodeFile(Media.frame(saved, 3.25, new File(saved.getParent(), "late.png")).getPath());
        Bitmap before = BitmapFactory.decodeFile(Media.frame(saved, 1.25, new File(saved.getParent(), "before.png")).getPath()); // mid-frame of the 10 fps clips
        int moved = 0, repeated = 0;
        for (int x = late.getWidth() / 2 + 10; x < late.getWidth() - 10; x++) {
            for (int y = 10; y < late.getHeight() - 10; y++) {
                moved += Math.abs(Color.red(early.getPixel(x, y)) - Color.red(late.getPixel(x, y))) > 40 ? 1 : 0;
                repeated += Math.abs(Color.red(before.getPixel(x, y)) - Color.red(late.getPixel(x, y))) > 40 ? 1 : 0;
            }
        }
        assertTrue("moved " + moved, moved > 1000); // b.mp4 plays again after its 2 s, not held at its last frame
        assertTrue("repeated " + repeated, repeated < 1000); // and it is b.mp4 in that cell: 2 s on, the same frame, where a.mp4's moved on
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a clip's file decodes to no bitmap, as on a device
    public void theBlurToolLaysTheFirstClipsFrameBlurredUnderTheCells() throws Exception {
        EditorActivity editor = openVideoGrid();
        BackgroundJobsTest.clickTool(editor, "blur");
        BackgroundImageView background = BackgroundJobsTest.find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class);
        Bitmap drawn = Bitmap.createBitmap(background.getMeasuredWidth(), background.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        StandIn.await(() -> {
            background.draw(new Canvas(drawn));
            return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) == Color.RED;
        });
        File saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        Bitmap frame = BitmapFactory.decodeFile(Media.frame(saved, 1, new File(saved.getParent(), "frame.png")).getPath());
        int margin = frame.getPixel(1, frame.getHeight() / 2); // the outer spacing shows the blur, not the plain colour
        assertTrue(Integer.toHexString(margin), Color.red(margin) > 200 && Color.green(margin) < 60 && Color.blue(margin) < 60);

        // a pack's image in the margin, the pack removed in My items and the editor back: the save has the image the canvas still shows
        BackgroundJobsTest.forgetDots(); // not downloaded, whatever ran before
        editor.onBackPressed();
        BackgroundJobsTest.clickTool(editor, "border");
        SeekBar outer = editor.findViewById(R.id.outer_seek_bar);
        outer.setProgress(50);
        shadowOf(outer).getOnSeekBarChangeListener().onStopTrackingTouch(outer); // let go
        editor.onBackPressed();
        BackgroundJobsTest.clickTool(editor, "background");
        StandIn.await(() -> ((RecyclerView) editor.findViewById(R.id.cb_right_panel_1)).getAdapter().getItemCount() == 7);
        BackgroundJobsTest.layDots(editor);
        BackgroundJobsTest.removeLaidDots();
        editor.getPhotoView().clearSelectedStatus();
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = editor.findViewById(R.id.editor_canvas);
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        frame = BitmapFactory.decodeFile(Media.frame(saved, 1, new File(saved.getParent(), "dots.png")).getPath());
        int k = frame.getWidth() / shown.getWidth(), s = frame.getPixel(2 * k, 2 * k), c = shown.getPixel(2, 2);
        assertTrue(Integer.toHexString(s) + " saved, shown " + Integer.toHexString(c), BackgroundJobsTest.distance(s, c) < 30);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a clip's file decodes to no bitmap, as on a device
    public void aSingleClipsBlurredBackgroundShowsInTheSavedVideosMargins() throws Exception {
        TestMediaStore.install();
        addClip("a.mp4", 2, true, 200);
        Media.hostAmfService();
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 1));
        BackgroundImageView background = BackgroundJobsTest.find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class);
        Bitmap drawn = Bitmap.createBitmap(background.getMeasuredWidth(), background.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        StandIn.await(() -> {
            background.draw(new Canvas(drawn));
            return drawn.getPixel(1, drawn.getHeight() / 2) == Color.RED; // the margin shows the clip's frame blurred
        });
        // the background tool's gallery left without a photo: the canvas laid out again (a ratio) keeps the blur
        BackgroundJobsTest.clickTool(editor, "background");
        StandIn.await(() -> ((RecyclerView) editor.findViewById(R.id.cb_right_panel_1)).getAdapter() != null);
        BackgroundJobsTest.clickItem(editor, 1);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(2).performClick();
        GridJobsTest.waitForCanvas(editor);
        BackgroundImageView relaid = BackgroundJobsTest.find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class);
        StandIn.await(() -> {
            relaid.draw(new Canvas(drawn));
            return drawn.getPixel(1, drawn.getHeight() / 2) == Color.RED;
        });
        File saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        Bitmap frame = BitmapFactory.decodeFile(Media.frame(saved, 1, new File(saved.getParent(), "frame.png")).getPath());
        int margin = frame.getPixel(1, frame.getHeight() / 2); // and so does the saved video's
        assertTrue(Integer.toHexString(margin), Color.red(margin) > 200 && Color.green(margin) < 60 && Color.blue(margin) < 60);

        // a colour picked, then the border's spacing moved (the canvas laid out again): the colour stays, not the blur
        BackgroundJobsTest.clickTool(editor, "background");
        StandIn.await(() -> ((RecyclerView) editor.findViewById(R.id.cb_right_panel_1)).getAdapter().getItemCount() == 7);
        BackgroundJobsTest.clickItem(editor, 2);
        StandIn.await(() -> editor.findViewById(10002) != null);
        editor.findViewById(10002).performClick();
        editor.onBackPressed();
        editor.onBackPressed();
        BackgroundJobsTest.clickTool(editor, "border");
        SeekBar outer = editor.findViewById(R.id.outer_seek_bar);
        outer.setProgress(30);
        shadowOf(outer).getOnSeekBarChangeListener().onStopTrackingTouch(outer); // let go
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundJobsTest.find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class).draw(new Canvas(drawn));
        assertEquals("fffff3e0", Integer.toHexString(drawn.getPixel(1, drawn.getHeight() / 2)));

        // a photo of the gallery under this clip; the next single clip from the main page has the blur again
        BackgroundJobsTest.clickTool(editor, "background");
        BackgroundJobsTest.clickItem(editor, 1);
        File photo = new File(editor.getCacheDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        assertTrue(ImageContainer.getInstance().getBgPath().contains("bg_image_"));
        EditorActivity next = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 1));
        BackgroundImageView nextBackground = BackgroundJobsTest.find(next.findViewById(R.id.editor_canvas), BackgroundImageView.class);
        StandIn.await(() -> {
            nextBackground.draw(new Canvas(drawn));
            return drawn.getPixel(1, drawn.getHeight() / 2) == Color.RED;
        });
    }

    @Test
    public void theBorderToolsOuterSpacingAtItsMaximumLeavesTheClipsTheirCells() throws Exception {
        EditorActivity editor = openVideoGrid();
        ViewGroup canvas = editor.findViewById(R.id.editor_canvas);
        View playing = canvas.findViewWithTag(0);
        BackgroundJobsTest.clickTool(editor, "border");
        SeekBar outer = editor.findViewById(R.id.outer_seek_bar);
        outer.setPressed(true); // a finger on the bar
        outer.setProgress(100); // a drag step: the clip plays on in its cell, not made again from its start
        assertTrue(canvas.findViewWithTag(0) == playing && ReflectionHelpers.<Boolean>getField(playing, "playWhenReady"));
        outer.setPressed(false);
        shadowOf(outer).getOnSeekBarChangeListener().onStopTrackingTouch(outer); // let go: laid out at the new spacing
        shadowOf(Looper.getMainLooper()).idle();
        for (int tag = 0; tag < 2; tag++) { // each clip keeps a tenth of the canvas at least
            ViewGroup.LayoutParams clip = canvas.findViewWithTag(tag).getLayoutParams();
            assertTrue(clip.width + "x" + clip.height, clip.width >= canvas.getLayoutParams().width / 10 && clip.height >= canvas.getLayoutParams().height / 10);
        }
        int narrow = canvas.findViewWithTag(0).getLayoutParams().width;
        outer.setProgress(0); // a key's step, no finger on the bar and no drag end: laid out at once
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(canvas.findViewWithTag(0).getLayoutParams().width > narrow);
        // four clips at the widest outer spacing, then a layout of narrower cells: the spacing is cut to them, no clip a sliver
        TestMediaStore.install();
        for (String n : new String[] {"d", "c", "b", "a"}) {
            addClip(n + ".mp4", 2, n.equals("a"), 50 + n.charAt(0));
        }
        Media.hostAmfService();
        EditorActivity four = BackgroundJobsTest.widestOuterSpacingThenFourColumns(
                EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 4)));
        ViewGroup columns = four.findViewById(R.id.editor_canvas);
        int first = columns.findViewWithTag(0).getLayoutParams().width;
        assertTrue(String.valueOf(first), first >= columns.getLayoutParams().width / 20); // it was 1 px wide, on the canvas and in the save
    }

    @Test
    public void aCanvasRatioGivingAnOddSideSavesAVideoOfEvenSides() throws Exception {
        EditorActivity editor = openVideoGrid();
        TextItem text = TextJobsTest.addText(editor, "Hello");
        View canvas = editor.findViewById(R.id.editor_canvas);
        float y = text.getCenter()[1] / canvas.getLayoutParams().height;
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(2).performClick(); // Original: the first clip's 4:3
        GridJobsTest.waitForCanvas(editor);
        assertEquals(4 / 3f, ImageContainer.getInstance().getScale(), 0.01f);
        text.updateMatrix();
        assertEquals(y, text.getCenter()[1] / canvas.getLayoutParams().height, 0.01f); // the text's centre keeps its place on the new canvas
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(10).performClick(); // 1.91:1, a frame of odd width
        GridJobsTest.waitForCanvas(editor);
        String[] size = Media.size(new File(ShareInfo.fromIntent(saveVideo(editor)).getPath())).split("x");
        assertEquals(0, Integer.parseInt(size[0]) % 2);
        assertEquals(0, Integer.parseInt(size[1]) % 2);
    }

    @Test
    public void aPhoneClipStoredTurnedKeepsItsShownAspectInTheSave() throws Exception {
        File turned = new File(Environment.getExternalStorageDirectory(), "DCIM/b.mp4"); // stored 160x120, shown 120x160
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(turned.getPath()), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        saveVideo(openVideoGrid());
        assertEquals("scale=532:710,crop=354:710:89:0", ImageContainer.getInstance().getImages()[1].adjustment.media.buildScaleFilter()); // 3:4, not 4:3
    }

    @Test
    public void aClipPickedOnTheEditCardPlaysInTheEditor() throws Exception {
        TestMediaStore.install();
        File clip = addClip("a.mp4", 2, true, 100);
        Media.hostAmfService();
        PhotoSelectorActivity picker = EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvEdit, PhotoSelectorActivity.class), 1);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(ImageContainer.getInstance().isChooseVideoOnSingleEdit());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        StandIn.await(() -> !editor.isProcessing());
        assertEquals(clip.getPath(), ReflectionHelpers.getField(editor.findViewById(R.id.editor_canvas).findViewWithTag(0), "path"));
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, saveVideo(editor)).setup().get();
        page.findViewById(R.id.try_again_btn).performClick();
        assertEquals(5, shadowOf(page).getResultIntent().getByteExtra("try_again_fun", (byte) 0)); // the Edit card's picker again
        // its Add tool opens the picker, as a Grid card's video grid's does (not "no more than 1")
        editor.findViewById(R.id.editor_menu).findViewWithTag("add").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.add_photo_to_grid).performClick();
        assertEquals("com.bravonex.app.release.PhotoSelectorActivity", shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // the Batch card's picker, photos only, says the gallery of one clip has no photos
        View photos = (View) PickerScreens.grid(EditorJobsTest.openPicker(R.id.llMulti, PhotoSelectorWithLayoutActivity.class), "tab_image").getParent();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.empty_view).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.photo_eltit_ytpme_otohp_dirg), ((TextView) photos.findViewById(R.id.empty_title)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a clip's file decodes to no bitmap, as on a device
    public void theLayoutStripOffersLayoutsForAPhotoAndAClip() throws Exception {
        TestMediaStore.install();
        addClip("a.mp4", 2, true, 200);
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 100);
        PhotoSelectorWithLayoutActivity picker = EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2);
        RecyclerView strip = picker.findViewById(R.id.picker_layout_strip);
        PickerScreens.waitFor(() -> strip.getAdapter().getItemCount() > 1);
        strip.measure(1080, 400);
        strip.layout(0, 0, 1080, 400);
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.preview_item).performClick();
        assertEquals("grid_2_2", ImageContainer.getInstance().getLayoutPackageIndex());
    }

    @Test
    public void aPhotoPickedWithAClipStaysAPhotoInItsCell() throws Exception {
        TestMediaStore.install();
        addClip("a.mp4", 2, true, 200);
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 100);
        Media.hostAmfService();
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2));
        ImageParams photo = ImageContainer.getInstance().getImages()[1];
        assertFalse(photo.isVideo);
        assertFalse(editor.findViewById(R.id.editor_canvas).findViewWithTag(1) instanceof GridVideoView); // no player over the photo
        assertNotNull(((MaskedImageView) editor.findViewById(R.id.grid_layout).findViewById(2)).getBitmap()); // the photo shows, as in the save
        assertFalse(photo.hasExtra()); // no clip for the export
        editor.openTool("sequential"); // one clip in turn plays as it does alone
        File saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        assertTrue(saved.exists());
    }

    @Test
    public void aClipCoversItsCellInThePreviewAsInTheSave() throws Exception {
        EditorActivity editor = openVideoGrid();
        TextureView cell = (GridVideoView) editor.findViewById(R.id.editor_canvas).findViewWithTag(0);
        // the player of a 160x120 clip, prepared
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ImageContainer.getInstance().getImages()[0].adjustment.path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 120);
        });
        cell.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), cell.getWidth(), cell.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        RectF drawn = new RectF(0, 0, cell.getWidth(), cell.getHeight());
        cell.getTransform(null).mapRect(drawn);
        drawn.offset(cell.getLeft(), cell.getTop());
        View slot = ((View) cell.getParent()).findViewById(1);
        assertTrue(drawn + " over " + slot.getWidth() + "x" + slot.getHeight(), drawn.contains(slot.getLeft() + 1, slot.getTop() + 1, slot.getRight() - 1, slot.getBottom() - 1));
        assertEquals(160f / 120, drawn.width() / drawn.height(), 0.01); // the clip's shape, not stretched
    }

    @Test
    public void theWaitingPagesCancelStopsTheExportAndFreesTheEditor() throws Exception {
        EditorActivity editor = openVideoGrid();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000); // free space
        editor.findViewById(R.id.editor_save).performClick();
        editor.findViewById(R.id.cancel_btn).performClick();
        assertFalse(editor.isLocked());
        StandIn.await(() -> !editor.getPhotoView().lock); // the frame's render ended: it unlocks the canvas last
        shadowOf(Looper.getMainLooper()).idle(); // the rendered frame reaches the editor, which drops it
        assertNull(shadowOf(editor).peekNextStartedActivity()); // no result page
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new File(SavePath.getSavePath(editor)).toPath())) {
            assertFalse(files.anyMatch(f -> f.toString().endsWith(".mp4"))); // no export
        }
        editor.findViewById(R.id.editor_save).performClick(); // saved again, the phone turned at once: the rebuilt editor takes the export on
        EditorActivity turned = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> shadowOf(turned).peekNextStartedActivity() != null);
        File export = new File(ShareInfo.fromIntent(shadowOf(turned).getNextStartedActivity()).getPath());
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new File(SavePath.getSavePath(editor)).toPath())) {
            assertEquals(java.util.Collections.singletonList(export.toPath()), files.filter(f -> f.toString().endsWith(".mp4")).collect(java.util.stream.Collectors.toList())); // its one export
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved video's frames are read
    public void inSequentialPlayAClipAfterASilentOneKeepsItsSound() throws Exception {
        TestMediaStore.install();
        addClip("b.mp4", 2, true, 100);
        addClip("a.mp4", 2, false, 200); // the silent clip plays first
        Media.hostAmfService();
        EditorActivity editor = EditorJobsTest.pickTwo();
        editor.openTool("sequential");
        File saved = new File(ShareInfo.fromIntent(saveVideo(editor)).getPath());
        assertTrue(Media.maxVolumeDb(saved, 2.2, 1.5) > -30); // the second clip's tone
        Bitmap[] f = new Bitmap[4];
        for (int i = 0; i < 4; i++) {
            f[i] = BitmapFactory.decodeFile(Media.frame(saved, 0.5 + i, new File(saved.getParent(), "at" + i + ".png")).getPath());
        }
        int still = 0, moved = 0; // the second clip, in the right cell: held while the first plays, then playing
        for (int x = f[0].getWidth() / 2 + 10; x < f[0].getWidth() - 10; x++) {
            for (int y = 10; y < f[0].getHeight() - 10; y++) {
                still += Math.abs(Color.red(f[0].getPixel(x, y)) - Color.red(f[1].getPixel(x, y))) > 40 ? 1 : 0;
                moved += Math.abs(Color.red(f[2].getPixel(x, y)) - Color.red(f[3].getPixel(x, y))) > 40 ? 1 : 0;
            }
        }
        assertTrue("still " + still + ", moved " + moved, still < 100 && moved > 1000);
        assertFalse(EditorJobsTest.tool(EditorJobsTest.pickTwo(), "sequential").isSelected()); // a new video grid starts without it
    }

    @Test
    public void inSequentialPlayOnlyTheFirstClipPlays() throws Exception {
        EditorActivity editor = openVideoGrid();
        editor.openTool("sequential");
        assertFalse(ReflectionHelpers.<Boolean>getField(editor.findViewById(R.id.editor_canvas).findViewWithTag(1), "playWhenReady")); // it waits for the first
    }

    /** The trim screen of a clip of this length, tapped in a video grid (with a text on it, and no watermark: the one a save kept was deleted), with its left handle dragged right by steps. */
    private static VideoCuttingActivity trimDragged(int seconds, float steps, boolean withText) throws Exception {
        TestMediaStore.install();
        addClip("b.mp4", 2, false, 100);
        addClip("a.mp4", seconds, true, 200);
        Media.hostAmfService();
        EditorActivity editor = EditorJobsTest.pickTwo();
        if (withText) {
            TextJobsTest.addText(editor, "Hello");
            editor.onBackPressed();
            PhotoView photo = WatermarkJobsTest.addName(editor);
            ParcelCopier.saveWatermarkItems(photo.getWaterMarkItems()); // as a save keeps it
            photo.delWaterMarkItem(photo.getWaterMarkItems().get(0), true);
        }
        View cell = editor.findViewById(R.id.editor_canvas).findViewWithTag(0);
        cell.performClick();
        cell.performClick(); // a double tap
        Intent trim = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoCuttingActivity.class.getName(), trim.getComponent().getClassName());
        assertNull("one trim screen", shadowOf(editor).getNextStartedActivity());
        VideoCuttingActivity cutting = Robolectric.buildActivity(VideoCuttingActivity.class, trim).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((VideoView) cutting.findViewById(R.id.videoview)).getOnPreparedListener().onPrepared(new MediaPlayer());

        MaterialRangeSlider slider = cutting.findViewById(R.id.time_slider);
        int left = (slider.getWidth() - slider.getThumWidth() * slider.getThumbNum()) / 2; // the left handle, at the clip's start
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, left + slider.getThumWidth() * steps, 1, 0));
        slider.draw(new Canvas());
        return cutting;
    }

    @Test
    public void aTrimOfACellNoLongerInTheGridIsLeftWithoutACrash() throws Exception {
        ImageContainer.getInstance().setImages(new ImageParams[] {new ImageParams("a.mp4")});
        Intent trim = new Intent(RuntimeEnvironment.getApplication(), VideoCuttingActivity.class)
                .putExtra("entry", "video_grid_trim").putExtra("image_index", 1); // the second cell, gone since
        assertTrue(Robolectric.buildActivity(VideoCuttingActivity.class, trim).setup().get().isFinishing());
    }

    @Test
    public void aTappedClipIsTrimmedAndComesBackToTheGrid() throws Exception {
        VideoCuttingActivity cutting = trimDragged(10, 4.5f, true); // to 4.5 s of the 10 s
        Intent trim = cutting.getIntent();
        cutting.findViewById(R.id.confirm_doodle).performClick(); // the last 5.5 s
        StandIn.await(() -> shadowOf(cutting).peekNextStartedActivity() != null);
        Intent back = shadowOf(cutting).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), back.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, back).setup().get();
        StandIn.await(() -> !editor.isLocked());
        assertEquals(1, editor.getPhotoView().getTextItemSize()); // the canvas's text is kept
        assertEquals(0, editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE)); // the deleted watermark stays deleted
        CropResult clip = ImageContainer.getInstance().getImages()[0].adjustment;
        assertTrue(clip.modified);
        assertTrue(clip.path.contains("CollageMaker_Video_Crop_"));
        assertEquals(5500, Media.durationMs(new File(clip.path)), 200); // not cut to whole seconds

        VideoCuttingActivity again = Robolectric.buildActivity(VideoCuttingActivity.class, trim).setup().recreate().get(); // the clip tapped again, the screen turned
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing()); // not thrown out to the main page
        assertNull(shadowOf(again).getNextStartedActivity());
        shadowOf((VideoView) again.findViewById(R.id.videoview)).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("00:04.500", ((TextView) again.findViewById(R.id.starttime)).getText().toString()); // the handles where they were left
        again.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)); // Back held: a down, two repeats, an up
        again.dispatchKeyEvent(new KeyEvent(0, 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        again.dispatchKeyEvent(new KeyEvent(0, 550, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 2));
        again.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        again.dispatchKeyEvent(new KeyEvent(700, 700, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)); // and pressed again at once
        again.dispatchKeyEvent(new KeyEvent(700, 750, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(EditorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(again).getNextStartedActivity()); // one editor, not one per repeat or press

        android.media.AudioManager audio = (android.media.AudioManager) again.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0); // the phone's media volume
        ActivityController<VideoCuttingActivity> leftAtOnce = Robolectric.buildActivity(VideoCuttingActivity.class, trim).setup(); // left by Back before the clip is prepared
        leftAtOnce.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        leftAtOnce.get().dispatchKeyEvent(new KeyEvent(0, 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(EditorActivity.class.getName(), shadowOf(leftAtOnce.get()).getNextStartedActivity().getComponent().getClassName());
        leftAtOnce.pause().stop().destroy();
        assertEquals("Back before the clip is prepared leaves the volume as it was", 5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        ActivityController<VideoCuttingActivity> leftForHome = Robolectric.buildActivity(VideoCuttingActivity.class, trim).setup(); // Home pressed before the clip is prepared
        shadowOf(Looper.getMainLooper()).idle();
        leftForHome.pause().stop();
        assertEquals("the phone has its volume while the trim screen is away", 5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        leftForHome.restart().resume();
        assertEquals("muted again till the clip is prepared", 0, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        leftForHome.pause().stop().destroy();
        VideoCuttingActivity unplayable = Robolectric.buildActivity(VideoCuttingActivity.class, trim).setup().get();
        shadowOf((VideoView) unplayable.findViewById(R.id.videoview)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("a clip that cannot play leaves the volume as it was", 5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ImageContainer.getInstance().getImages()[0].name), MediaMetadataRetriever.METADATA_KEY_DURATION, "800"); // a clip under 1 s
        editor.findViewById(R.id.editor_canvas).findViewWithTag(0).performClick(); // tapped in the grid
        VideoCuttingActivity tooShort = Robolectric.buildActivity(VideoCuttingActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        assertTrue(tooShort.isFinishing()); // back to the main page
        assertEquals(5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)); // not left muted
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, shadowOf(tooShort).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.llScrapbook).performClick(); // a new collage: the scrapbook's full-screen canvas, not a 1:1 one
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 300);
        ViewGroup.LayoutParams canvas = EditorJobsTest.edit(EditorJobsTest.pick(Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get(), 1)).findViewById(R.id.editor_canvas).getLayoutParams();
        assertTrue(canvas.height > canvas.width);
    }

    @Test
    public void theLeftoverOfAClipLongerThanTheStripIsAddedOnlyWhenTheStripsEndShows() throws Exception {
        // 31 s: fifteen 2 s thumbnails, all on screen with nothing to scroll, so the 1 s over is never added
        assertEquals("00:02.100", ((TextView) trimDragged(31, 1, false).findViewById(R.id.starttime)).getText().toString());
        // 41 s: twenty 2 s thumbnails and 1 s over, fifteen of them (the 30 s limit) on screen at the strip's start
        VideoCuttingActivity cutting = trimDragged(41, 5, false);
        assertEquals("00:09.900", ((TextView) cutting.findViewById(R.id.starttime)).getText().toString());

        RuntimeEnvironment.setQualifiers("+land"); // the phone turned sideways
        ActivityController<VideoCuttingActivity> screen = Robolectric.buildActivity(VideoCuttingActivity.class, cutting.getIntent()).setup();
        VideoCuttingActivity turned = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        View thumb = ((ViewGroup) ((ViewGroup) turned.findViewById(R.id.time_thumb)).getChildAt(0)).getChildAt(0);
        assertEquals(thumb.getWidth(), ((MaterialRangeSlider) turned.findViewById(R.id.time_slider)).getThumWidth(), 1); // the handles span the strip, not its first sliver
        screen.pause().stop().restart().start().resume(); // Home and back while the scroll hint, shown the second time, plays
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, turned.findViewById(R.id.hint_mask).getVisibility()); // not left dark over the strip
        shadowOf((VideoView) turned.findViewById(R.id.videoview)).getOnPreparedListener().onPrepared(new MediaPlayer());
        View cancel = turned.findViewById(R.id.cancel_doodle), window = turned.getWindow().getDecorView();
        int[] at = new int[2];
        // sideways the strip reaches over the bar's top: the bar hides that part, so no handle shows where a touch is Cancel's
        android.graphics.drawable.Drawable ground = turned.findViewById(R.id.video_crop_bar).getBackground();
        assertTrue(ground != null && ground.getOpacity() == android.graphics.PixelFormat.OPAQUE);
        cancel.getLocationInWindow(at); // and a tap there is still Cancel's
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + cancel.getWidth() / 2f, at[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + cancel.getWidth() / 2f, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(turned.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the trimmed clip's frame is read
    public void aClipTrimmedWithTheStripScrolledKeepsItsRangeAfterAPreviewAndOpensAgainWhereTheStripWas() throws Exception {
        VideoCuttingActivity cutting = trimDragged(41, 0, false);
        int[] handles = new int[2], bar = new int[2]; // the player takes 59% of this 470dp screen: the strip clears Cancel/Confirm only without an action bar
        cutting.findViewById(R.id.time_slider).getLocationInWindow(handles);
        cutting.findViewById(R.id.video_crop_bar).getLocationInWindow(bar);
        assertTrue(handles[1] + cutting.findViewById(R.id.time_slider).getHeight() <= bar[1]);
        VideoThumHorizontalScrollView strip = cutting.findViewById(R.id.time_thumb);
        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.x = wheel.y = 10;
        wheel.setAxisValue(MotionEvent.AXIS_HSCROLL, 3f); // a two-finger sideways swipe on a touchpad: no finger lifts
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {mouse},
                new MotionEvent.PointerCoords[] {wheel}, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0);
        strip.dispatchGenericMotionEvent(scroll);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11.000", ((TextView) cutting.findViewById(R.id.starttime)).getText().toString()); // the labels show the start the cut takes
        android.widget.VideoView preview = cutting.findViewById(R.id.videoview);
        preview.seekTo(12000); // the same scroll again at the strip's end: it does not move, nor does the preview
        strip.dispatchGenericMotionEvent(scroll);
        assertEquals(12000, preview.getCurrentPosition());
        strip.scrollTo(((ViewGroup) strip.getChildAt(0)).getChildAt(3).getLeft(), 0); // 6 s on
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 170, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        long t = android.os.SystemClock.uptimeMillis(); // a quick swipe: the strip stops where the finger lifts, as its labels say
        for (int i = 0; i < 4; i++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 200 - 20 * i, 10, 0));
        }
        int lifted = strip.getScrollX();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            strip.computeScroll();
        }
        assertEquals(lifted, strip.getScrollX());
        String start = ((TextView) cutting.findViewById(R.id.starttime)).getText().toString();
        shadowOf((VideoView) cutting.findViewById(R.id.videoview)).getOnCompletionListener().onCompletion(null); // the preview played to its end
        cutting.findViewById(R.id.confirm_doodle).performClick();
        StandIn.await(() -> shadowOf(cutting).peekNextStartedActivity() != null);
        File cut = new File(ImageContainer.getInstance().getImages()[0].adjustment.path), clip = new File(Environment.getExternalStorageDirectory(), "DCIM/a.mp4");
        assertEquals(30000, Media.durationMs(cut), 300); // 30 s from the start label's time (checked below), not from 0 s
        Bitmap first = BitmapFactory.decodeFile(Media.frame(cut, 0, new File(cut.getParent(), "first.png")).getPath());
        Bitmap at0 = BitmapFactory.decodeFile(Media.frame(clip, 0, new File(cut.getParent(), "at0.png")).getPath());
        double at = Integer.parseInt(start.substring(0, 2)) * 60 + Double.parseDouble(start.substring(3)); // the start label's time, mm:ss.SSS
        Bitmap atStart = BitmapFactory.decodeFile(Media.frame(clip, at, new File(cut.getParent(), "atStart.png")).getPath());
        long from0 = 0, fromStart = 0;
        for (int x = 0; x < first.getWidth(); x++) {
            for (int y = 0; y < first.getHeight(); y++) {
                from0 += BackgroundJobsTest.distance(first.getPixel(x, y), at0.getPixel(x, y));
                fromStart += BackgroundJobsTest.distance(first.getPixel(x, y), atStart.getPixel(x, y));
            }
        }
        assertTrue(fromStart + " from " + start + ", " + from0 + " from 0 s", fromStart * 2 < from0); // its first frame is the clip's at the start, not at 0 s

        VideoCuttingActivity again = Robolectric.buildActivity(VideoCuttingActivity.class, cutting.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((VideoView) again.findViewById(R.id.videoview)).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(start, ((TextView) again.findViewById(R.id.starttime)).getText().toString());

        Bitmap green = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(cut.getPath()), 0, green); // the cut's first frame as a device reads it, a.mp4's at 0 s red
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(cutting).getNextStartedActivity()).setup().get();
        StandIn.await(() -> !editor.isLocked());
        BackgroundJobsTest.clickTool(editor, "blur");
        BackgroundImageView background = BackgroundJobsTest.find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class);
        Bitmap drawn = Bitmap.createBitmap(background.getMeasuredWidth(), background.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        int x = drawn.getWidth() / 2, y = drawn.getHeight() / 2;
        StandIn.await(() -> {
            background.draw(new Canvas(drawn));
            return drawn.getPixel(x, y) == Color.RED || drawn.getPixel(x, y) == Color.GREEN;
        });
        assertEquals("the blur shows the cut's first frame, not the cut-away start", Color.GREEN, drawn.getPixel(x, y));
    }

    public static class PreviewHost extends androidx.fragment.app.Fragment implements VideoPreviewDialog.Listener {
        boolean cancelled;
        @Override public void onCancel() { cancelled = true; }
        @Override public void onPost(VideoPreviewDialog.VideoInfo info) { }
    }

    @Test
    public void thePreviewDialogsCloseButtonReachesItsHost() {
        MainPageActivity main = com.bravonex.app.AppStart.mainPage();
        PreviewHost host = new PreviewHost();
        main.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        VideoPreviewDialog preview = new VideoPreviewDialog();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("filePath", new File(Environment.getExternalStorageDirectory(), "clip.mp4").getPath());
        preview.setArguments(args);
        preview.showNow(host.getChildFragmentManager(), "preview");
        preview.getDialog().findViewById(R.id.close_btn).performClick();
        assertTrue(host.cancelled); // no listener was ever set
    }
}
