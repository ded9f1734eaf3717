package com.bravonex.app.video;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.bravonex.app.R;
import com.bravonex.app.video.onlinemusic.Genre;
import com.bravonex.app.video.onlinemusic.LocalTrack;
import com.bravonex.app.video.onlinemusic.Track;
import com.bravonex.baselib.AppConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lists of the music selector: the genres (first the device's own music, then the online genres
 * of the music server) and the tracks of the chosen genre. Results reach the handler as
 * MSG_GENRES_LOADED and MSG_TRACKS_LOADED.
 */
public class MusicDataSource implements SourceFetchTask.RequestListener {
    public static final int MSG_GENRES_LOADED = 12288;
    public static final int MSG_TRACKS_LOADED = 12289;
    private static final int SOURCE_GENRES = -1;

    private final Context context;
    private final Handler handler;
    private final List<Genre> genres = new ArrayList<>();
    private final List<LocalTrack> tracks = new ArrayList<>();
    private int genreId = -1;

    public MusicDataSource(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        Genre device = new Genre();
        device.genre_title = context.getString(R.string.photo_cisum_lacol);
        genres.add(device);
    }

    public Handler getHandler() {
        return handler;
    }

    /** The genres and, last, the row of the music's licence note. */
    public int getGenreCount() {
        return genres.size() + 1;
    }

    /** The genre at position, or null for the licence row. */
    public Genre getGenre(int position) {
        return position >= 0 && position < genres.size() ? genres.get(position) : null;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public LocalTrack getTrack(int position) {
        return position >= 0 && position < tracks.size() ? tracks.get(position) : null;
    }

    /** The track of the chosen genre with this id, or null. */
    public LocalTrack findTrack(int trackId) {
        for (LocalTrack track : tracks) {
            if (track.getTrack().track_id == trackId) {
                return track;
            }
        }
        return null;
    }

    public void loadGenres() {
        fetch(SOURCE_GENRES, AppConfig.INSTANCE.getCdnApiUrl() + "/v1/music/genre");
    }

    /** Lists the tracks of the genre at position: the device's music at once, an online genre once fetched. */
    public void selectGenre(int position) {
        Genre genre = getGenre(position);
        if (genre == null) {
            return;
        }
        genreId = genre.genre_id;
        tracks.clear();
        if (genreId == 0) {
            tracks.addAll(queryDeviceTracks());
            handler.sendEmptyMessage(MSG_TRACKS_LOADED);
        } else {
            fetch(genreId, AppConfig.INSTANCE.getCdnApiUrl() + "/v1/music/track?genre_id=" + genreId);
        }
    }

    private void fetch(int sourceId, String url) {
        SourceFetchTask task = new SourceFetchTask(sourceId);
        task.setListener(this);
        task.execute(new SourceRequest(sourceId, url, false, true, 0));
    }

    /** The device's music files (ids negated so they never meet an online track's id). */
    private List<LocalTrack> queryDeviceTracks() {
        List<LocalTrack> found = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, MediaStore.Audio.Media.IS_MUSIC + " = ?", new String[]{"1"}, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                Track track = new Track();
                track.track_id = -cursor.getInt(0);
                track.track_title = cursor.getString(1);
                track.artist_name = cursor.getString(2);
                found.add(new LocalTrack(track, cursor.getString(3)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return found;
    }

    @Override
    public void onStarted(int requestId) {
    }

    /** Parsed on the fetch's thread, applied on the handler's. */
    @Override
    public void onContentLoaded(final int id, String content) {
        try {
            Gson gson = new Gson();
            if (id == SOURCE_GENRES) {
                final Genre[] online = gson.fromJson(JsonParser.parseString(content).getAsJsonObject().get("genres"), Genre[].class);
                handler.post(() -> {
                    genres.subList(1, genres.size()).clear();
                    genres.addAll(Arrays.asList(online));
                    handler.sendEmptyMessage(MSG_GENRES_LOADED);
                });
            } else {
                final Track[] online = gson.fromJson(JsonParser.parseString(content).getAsJsonObject().get("tracks"), Track[].class);
                handler.post(() -> {
                    if (id == genreId) {
                        tracks.clear();
                        for (Track track : online) {
                            tracks.add(new LocalTrack(track, null));
                        }
                        handler.sendEmptyMessage(MSG_TRACKS_LOADED);
                    }
                });
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished(int requestId, boolean result) {
        if (!result && requestId == SOURCE_GENRES) {
            handler.sendEmptyMessage(MSG_GENRES_LOADED);
        } else if (!result && requestId == genreId) {
            handler.sendEmptyMessage(MSG_TRACKS_LOADED);
        }
    }
}
