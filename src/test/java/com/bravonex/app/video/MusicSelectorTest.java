package com.bravonex.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.MusicConfessActivity;
import com.bravonex.app.release.VideoGridJobTest;
import com.bravonex.app.video.onlinemusic.LocalTrack;
import com.bravonex.testing.Media;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The video grid's music tool: the selector lists the device's music and the online genres and hands a chosen track to the grid. */
@RunWith(RobolectricTestRunner.class)
public class MusicSelectorTest {

    @Test
    public void listsDeviceAndOnlineMusicShowsTheLicenceAndHandsADownloadedTrackToTheVideoGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EditorActivity editor = VideoGridJobTest.openVideoGrid();
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media._ID, 7);
        song.put(MediaStore.Audio.Media.TITLE, "Mine");
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        File mine = Media.tone(new File(app.getCacheDir(), "mine.mp3"), 1);
        song.put(MediaStore.Audio.Media.DATA, mine.getPath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);

        editor.findViewById(R.id.editor_menu).findViewWithTag("music").performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        ActivityController<MusicSelectorActivity> picker = Robolectric.buildActivity(MusicSelectorActivity.class, open).setup();
        MusicSelectorActivity selector = picker.get();
        ListView genres = selector.findViewById(R.id.music_genre_list);
        ListView tracks = selector.findViewById(R.id.music_track_list);
        assertEquals(1, tracks.getAdapter().getCount());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mine.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tracks.performItemClick(null, 0, 0); // Mine's preview plays
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer preview = ReflectionHelpers.getField(selector, "player");
        assertTrue(preview.isPlaying());
        picker.pause().stop(); // Home: the preview stops and its row is let go
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertEquals(-1, ((MusicTrackAdapter) tracks.getAdapter()).selectedPosition);
        picker.restart().resume();
        StandIn.await(() -> genres.getAdapter().getCount() == 4);
        View row = genres.getAdapter().getView(1, null, genres); // a genre's row, reused for the licence tips at the end
        assertEquals("", ((TextView) genres.getAdapter().getView(3, row, genres).findViewById(R.id.slidingmenu_music_name)).getText().toString());

        genres.performItemClick(null, 3, 0);
        Intent licence = shadowOf(selector).getNextStartedActivity();
        MusicConfessActivity confess = Robolectric.buildActivity(MusicConfessActivity.class, licence).setup().get();
        assertEquals("https://creativecommons.org/", ((TextView) confess.findViewById(R.id.dec_license)).getText().toString());

        genres.performItemClick(null, 1, 0);
        View mineRow = tracks.getChildAt(0); // Mine's row, tapped before the genre's tracks come
        float x = (mineRow.getLeft() + mineRow.getRight()) / 2f, y = (mineRow.getTop() + mineRow.getBottom()) / 2f;
        tracks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tracks.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        StandIn.await(() -> tracks.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        tracks.getChildAt(2).findViewById(R.id.slidingmenu_music_state_get_btn).performClick(); // Tone G, whose file the server lacks
        Handler handler = ReflectionHelpers.getField(selector, "handler");
        for (long end = System.currentTimeMillis() + 30000; !handler.hasMessages(MusicManager.MSG_DOWNLOAD_FAILED) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(handler.hasMessages(MusicManager.MSG_DOWNLOAD_FAILED)); // Tone G's failure is queued
        java.net.ServerSocket held = new java.net.ServerSocket(0); // Tone E's downloads end when the test says
        held.setSoTimeout(10000);
        String url = "http://127.0.0.1:" + held.getLocalPort() + "/tone_e.mp3";
        ((LocalTrack) tracks.getAdapter().getItem(1)).getTrack().mp3_url = url;
        tracks.getChildAt(1).findViewById(R.id.slidingmenu_music_state_get_btn).performClick(); // Tone E's Get, before Tone G's failure is seen
        Configuration land = new Configuration(selector.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = selector.getResources().getConfiguration().screenWidthDp;
        selector = picker.configurationChange(land).get(); // the phone turns while Tone E downloads: Pop and the loading row stay
        // An earlier Get's download of the other track finishing now is not handed to the editor.
        selector.handleMessage(Message.obtain(null, MusicManager.MSG_TRACK_DOWNLOADED, tracks.getAdapter().getItem(0)));
        assertFalse(selector.isFinishing());
        java.net.Socket first = held.accept();
        shadowOf(Looper.getMainLooper()).idle(); // the Get has stopped the preview
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tracks.performItemClick(null, 1, 0); // Tone E's loading row tapped: its preview plays and its Get shows again
        shadowOf(Looper.getMainLooper()).idle();
        View get = tracks.getChildAt(1).findViewById(R.id.slidingmenu_music_state_get_btn);
        assertEquals(View.VISIBLE, get.getVisibility());
        get.performClick(); // and is tapped while the first download runs
        java.net.Socket second = held.accept();
        held.close();
        byte[] mp3 = java.nio.file.Files.readAllBytes(new File("stubs/server/data/files/music/tone_e.mp3").toPath());
        first.getInputStream().read(new byte[4096]);
        first.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + mp3.length + "\r\n\r\n").getBytes());
        first.getOutputStream().write(mp3);
        first.close(); // the first comes in whole
        StandIn.await(selector::isFinishing);
        assertEquals(1, ((MusicTrackAdapter) tracks.getAdapter()).getState()); // Tone G's failure left Tone E's row loading
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals("Tone E", result.getStringExtra(MusicSelectorActivity.EXTRA_MUSIC_NAME));
        File file = new File(result.getStringExtra(MusicSelectorActivity.EXTRA_MUSIC_PATH));
        second.getInputStream().read(new byte[4096]);
        second.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
        second.getOutputStream().write(mp3, 0, 0x400);
        second.close(); // the network is lost part way through the second (chunked: a JVM takes a short Content-Length body as whole)
        StandIn.await(() -> ((MusicTrackAdapter) tracks.getAdapter()).getState() == 0); // its failure is seen
        assertEquals(mp3.length, file.length()); // the editor's track is whole
        assertTrue(new MusicManager(app, new MusicDataSource(app, selector.getMainThreadHandler())).isTrackDownloaded(102));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(editor).receiveResult(open, shadowOf(selector).getResultCode(), result);
        StandIn.await(() -> file.getPath().equals(ImageContainer.getInstance().getVideoMusicPath()));
    }

    /** A fetched list is decoded whole: a character split across two 8 KiB reads comes through intact. */
    @Test
    public void aFetchedListKeepsACharacterSplitAcrossItsReads() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8191; i++) text.append('a');
        text.append("\u00e9\u00fc");
        File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "genres.json");
        java.nio.file.Files.write(list.toPath(), text.toString().getBytes());
        String[] got = new String[1];
        SourceFetchTask task = new SourceFetchTask(-1);
        task.setListener(new SourceFetchTask.RequestListener() {
            public void onStarted(int requestId) {}
            public void onContentLoaded(int id, String content) { got[0] = content; }
            public void onFinished(int requestId, boolean result) {}
        });
        assertTrue(task.fetchSources(new SourceRequest(-1, list.getPath(), false, true, 0)));
        assertEquals(text.toString(), got[0]);
    }
}
