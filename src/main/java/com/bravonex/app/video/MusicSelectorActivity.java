package com.bravonex.app.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.app.R;
import com.bravonex.app.release.MusicConfessActivity;
import com.bravonex.app.video.onlinemusic.LocalTrack;
import com.bravonex.baselib.common.ToastUtils;

import java.io.File;

/**
 * Picks the music of a video grid: the genres on the left (the device's music, the online genres,
 * last the licence note), the chosen genre's tracks on the right. Tapping a track plays a preview;
 * its get button hands the track (downloaded first when online) back to the editor as the result
 * (EXTRA_MUSIC_PATH, EXTRA_MUSIC_NAME, EXTRA_MUSIC_ID).
 */
public class MusicSelectorActivity extends AppCompatActivity implements Handler.Callback {
    public static final String EXTRA_MUSIC_PATH = "music_path";
    public static final String EXTRA_MUSIC_NAME = "music_name";
    public static final String EXTRA_MUSIC_ID = "music_id";
    /** Sent by MusicTrackAdapter when a track's get button is pressed: the preview stops. */
    private static final int MSG_STOP_PREVIEW = 12290;

    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private MusicDataSource dataSource;
    private MusicManager musicManager;
    private GenreListAdapter genreAdapter;
    private MusicTrackAdapter trackAdapter;
    private MediaPlayer player;
    private int requestedTrackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_rotceles_cisum_ytivitca);
        findViewById(R.id.music_back).setOnClickListener(v -> finish());
        dataSource = new MusicDataSource(this, handler);
        musicManager = new MusicManager(this, dataSource);

        ListView genreList = findViewById(R.id.music_genre_list);
        genreAdapter = new GenreListAdapter(this, dataSource);
        genreList.setAdapter(genreAdapter);
        genreList.setOnItemClickListener((parent, view, position, id) -> onGenreClick(position));

        ListView trackList = findViewById(R.id.music_track_list);
        trackAdapter = new MusicTrackAdapter(this, dataSource, musicManager);
        trackList.setAdapter(trackAdapter);
        trackList.setOnItemClickListener((parent, view, position, id) -> onTrackClick(position));

        dataSource.loadGenres();
        dataSource.selectGenre(0);
    }

    private void onGenreClick(int position) {
        if (dataSource.getGenre(position) == null) {
            startActivity(new Intent(this, MusicConfessActivity.class));
            return;
        }
        releasePlayer();
        genreAdapter.setSelectedPosition(position, true);
        dataSource.selectGenre(position);
        trackAdapter.notifyDataSetChanged();
    }

    /** Plays the track's preview; tapping the playing track pauses it and again resumes it. */
    private void onTrackClick(int position) {
        if (position == trackAdapter.selectedPosition && player != null && trackAdapter.getState() != 1) {
            if (player.isPlaying()) {
                player.pause();
                trackAdapter.setState(4);
            } else {
                player.start();
                trackAdapter.setState(3);
            }
            return;
        }
        releasePlayer();
        LocalTrack track = dataSource.getTrack(position);
        if (track == null) {
            return;
        }
        String source = track.getTrackPath() != null && new File(track.getTrackPath()).exists()
                ? track.getTrackPath() : track.getTrack().mp3_url;
        if (TextUtils.isEmpty(source)) {
            return;
        }
        trackAdapter.selectedPosition = position;
        trackAdapter.setState(1);
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnPreparedListener(mp -> {
                mp.start();
                trackAdapter.setState(3);
            });
            player.setOnCompletionListener(mp -> trackAdapter.setState(4));
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
            trackAdapter.setState(0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MusicDataSource.MSG_GENRES_LOADED:
                genreAdapter.notifyDataSetChanged();
                return true;
            case MusicDataSource.MSG_TRACKS_LOADED:
                trackAdapter.selectedPosition = -1;
                trackAdapter.notifyDataSetChanged();
                return true;
            case MSG_STOP_PREVIEW:
                releasePlayer();
                return true;
            case MusicManager.MSG_TRACK_DOWNLOADED:
                LocalTrack track = (LocalTrack) msg.obj;
                if (track.getTrack().track_id != requestedTrackId) {
                    return true;
                }
                musicManager.selectTrack(track);
                onLocalTrackSelected(track.getTrack().track_id, track.getTrackPath(), track.getTrack().track_title);
                return true;
            case MusicManager.MSG_DOWNLOAD_FAILED:
                if (msg.arg1 != requestedTrackId) {
                    return true;
                }
                trackAdapter.setState(0);
                ToastUtils.show(this, getString(R.string.photo_deliaf_daolnwod_cisum));
                return true;
            default:
                return false;
        }
    }

    /** Hands the chosen track on the device back to the editor. */
    public void onLocalTrackSelected(int trackId, String path, String name) {
        releasePlayer();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_MUSIC_PATH, path).putExtra(EXTRA_MUSIC_NAME, name)
                .putExtra(EXTRA_MUSIC_ID, trackId));
        finish();
    }

    /** An online track is being downloaded: its row shows the loading state until it is here. */
    public void onOnlineTrackSelected(LocalTrack track) {
        requestedTrackId = track.getTrack().track_id;
        trackAdapter.setState(1);
    }

    /** Out of sight (Home, the licence page): the preview stops and its row is let go, as a genre tap does. */
    @Override
    protected void onStop() {
        releasePlayer();
        trackAdapter.clearSelection();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
