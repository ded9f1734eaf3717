package com.bravonex.app.video;

import android.content.Context;
import android.os.Handler;

import com.bravonex.app.video.onlinemusic.LocalTrack;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * The music on this device for the video grid: downloads online tracks into the app's music folder
 * and keeps their index there (music/tracks.json, written through FileCryptoUtils), and the track
 * the user chose. A finished download reaches the data source's handler as MSG_TRACK_DOWNLOADED
 * (obj: the LocalTrack), a failed one as MSG_DOWNLOAD_FAILED (arg1: the track's id).
 */
public class MusicManager {
    public static final int MSG_TRACK_DOWNLOADED = 12291;
    public static final int MSG_DOWNLOAD_FAILED = 12292;

    private final File dir;
    private final File index;
    private final MusicDataSource dataSource;
    private final Map<Integer, LocalTrack> downloaded = new ConcurrentHashMap<>();
    private LocalTrack selectedTrack;

    public MusicManager(Context context, MusicDataSource dataSource) {
        this.dataSource = dataSource;
        dir = new File(context.getFilesDir(), "music");
        index = new File(dir, "tracks.json");
        String json = FileCryptoUtils.readEncryptedFile(index.getPath());
        if (json != null) {
            for (LocalTrack track : new Gson().fromJson(json, LocalTrack[].class)) {
                downloaded.put(track.getTrack().track_id, track);
            }
        }
    }

    public boolean isTrackDownloaded(int trackId) {
        return getDownloadedTrack(trackId) != null;
    }

    /** The downloaded track, or the device's own track, with this id whose file is here; else null. */
    public LocalTrack getDownloadedTrack(int trackId) {
        LocalTrack track = downloaded.get(trackId);
        if (track == null) {
            track = dataSource.findTrack(trackId);
        }
        return track != null && track.getTrackPath() != null && new File(track.getTrackPath()).exists() ? track : null;
    }

    public void selectTrack(LocalTrack track) {
        selectedTrack = track;
    }

    public LocalTrack getSelectedTrack() {
        return selectedTrack;
    }

    /** Downloads the listed track with this id in the background. */
    public void requestTrack(final int trackId) {
        final LocalTrack listed = dataSource.findTrack(trackId);
        final Handler handler = dataSource.getHandler();
        if (listed == null || listed.getTrack().mp3_url == null) {
            handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_FAILED, trackId, 0));
            return;
        }
        new Thread(() -> {
            String url = listed.getTrack().mp3_url;
            File file = new File(dir, trackId + url.substring(url.lastIndexOf('.')));
            // Each download has its own file, renamed to the track's when whole: a second Get of this
            // track while it downloads would otherwise rewrite, or on failure delete, the track's file.
            File part = new File(file.getPath() + "." + System.nanoTime());
            try {
                download(url, part);
                part.renameTo(file);
                LocalTrack track = new LocalTrack(listed.getTrack(), file.getPath());
                synchronized (downloaded) {
                    downloaded.put(trackId, track);
                    FileCryptoUtils.writeEncryptedFile(index.getPath(), new Gson().toJson(downloaded.values()));
                }
                handler.sendMessage(handler.obtainMessage(MSG_TRACK_DOWNLOADED, track));
            } catch (Exception e) {
                e.printStackTrace();
                part.delete();
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_FAILED, trackId, 0));
            }
        }).start();
    }

    private static void download(String url, File file) throws Exception {
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            conn.disconnect();
        }
    }
}
