/*
 * Plays the background music of a video editing screen on top of a grid loader. loadMusic replaces
 * the MediaPlayer and prepares the chosen file, falling back to the last good file if that fails.
 * onPrepared then makes the pending path current, reads its duration, may apply it through the
 * subclass hooks, and runs any deferred seek. seekTo maps a timeline position onto the music
 * offset and drives the fade-out volume. resetVideoMusic copies the music state into the
 * ImageContainer singleton.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.videolib.christmas.TransitionType;
import com.bravonex.videolib.core.TransitionUtils;

import java.util.HashMap;
import java.util.Locale;

public abstract class VideoMusicController extends BaseGridLoader implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    MediaPlayer mediaPlayer;
    String musicPath;
    /**
     * Path now being prepared; it becomes musicPath only in onPrepared, so a failed load leaves
     * musicPath on the last music that loaded.
     */
    String pendingMusicPath;
    String musicInfo = "";
    String musicName = "";
    int musicDuration;
    int musicStartTime = 0; //music start position
    int playPosition = 0;
    boolean pendingSeek = false;
    /**
     * Seek target as a fraction of the music window, used once preparation finishes.
     */
    float seekRatio = 0;
    boolean seekable = true;
    boolean applyOnPrepared = false;
    boolean musicOff = false;
    TransitionType transitionType = TransitionType.OFF;
    /**
     * Clip window in milliseconds; 15000 by default.
     */
    int clipEndTime = 15 * 1000;
    int clipStartTime = 0;
    boolean fadeOutEnabled = false;
    /**
     * Point, in percent of the window, where the fade-out reaches silence.
     */
    int fadeEndPosition = 100;
    /**
     * Last volume set, so setVolume is called only when the value changes.
     */
    float currentVolume = 1.0f;
    boolean musicLoaded = false;
    private HashMap<String, Boolean> flagMap = new HashMap<>();

    public VideoMusicController(Activity activity) {
        super(activity);
    }

    protected void loadMusic(String path) {
        // Set before loading starts, so it stays true even if the file cannot be prepared.
        musicLoaded = true;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        pendingMusicPath = path;
        // A seek is needed only if a ratio or start offset is set, and it waits for onPrepared.
        if (seekRatio != 0 || musicStartTime != 0) {
            pendingSeek = true;
        }
        try {
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setDataSource(path);
            // Each new source starts out seekable; onInfo clears this if the player reports
            // otherwise.
            seekable = true;
            mediaPlayer.prepare();
            logFormat(path);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(60936, path);
            // fall back to the previously prepared music
            if (musicPath != null) {
                pendingMusicPath = musicPath;
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(musicPath);
                    mediaPlayer.prepare();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Both files failed, so the music is cleared, and resetVideoMusic stores a
                    // null path in the container.
                    musicPath = null;
                    resetVideoMusic();
                }
            }
        }
    }

    private void logFormat(String path) {
        // Takes the text after the last dot, e.g. "song.MP3" gives "mp3"; a path with no dot is
        // kept whole, since lastIndexOf returns -1.
        String format = TextUtils.isEmpty(path) ? "" : "Format error";
        try {
            if (!TextUtils.isEmpty(path)) {
                format = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception ignored) {
        }
        CrashReporter.logMessage("Select music format: " + format);
    }

    void resetVideoMusic() {
        EditorConfig.isUndoEnabled = false;
        applyOnPrepared = false;
        musicOff = false;
        musicStartTime = 0;
        // Stores the current path and info, with the start time zeroed and music switched on.
        ImageContainer.getInstance().setVideoMusicPath(musicPath);
        ImageContainer.getInstance().setVideoMusicInfo(musicInfo);
        ImageContainer.getInstance().setVideoMusicOff(false);
        ImageContainer.getInstance().setVideoMusicStartTime(0);
    }

    boolean isMusicEnabled() {
        return TransitionUtils.isActive(transitionType);
    }

    void seekTo(int position) {
        // Kept even on early return, so a later reload seeks to the latest position.
        playPosition = position;
        if (musicOff || musicPath == null) {
            return;
        }
        if (mediaPlayer == null) {
            loadMusic(musicPath);
        }

        if (seekable) {
            // The position is scaled to a percentage of the music window, e.g. 7500 of a
            // 15000 ms window passes 50 to updateVolume.
            int musicTime = isMusicEnabled() ? 15000 : clipEndTime - clipStartTime;
            updateVolume(position * 100 / musicTime);
            try {
                // Target is the start offset plus the position, capped at the duration: offset
                // 20000 plus 7500 in a 25000 ms file gives 25000.
                mediaPlayer.seekTo(Math.min(musicStartTime + playPosition, mediaPlayer.getDuration()));
            } catch (Throwable ignored) {
            }
        }
    }

    void updateVolume(int playTime) {
        float volume = 1f;
        if (fadeOutEnabled) {
            // Volume falls linearly over the last 30 percent points: fade end 100 at playTime 85
            // leaves 15, so volume 0.5.
            int remainTime = Math.max(0, fadeEndPosition - playTime);
            if (remainTime < 30) {
                volume = remainTime / 30f;
            }
            if (volume < 0) {
                volume = 0;
            }
        }

        if (volume != currentVolume) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
            currentVolume = volume;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        musicPath = pendingMusicPath;
        // If no name was set, the last path segment is used as the name.
        if (TextUtils.isEmpty(musicName) && !TextUtils.isEmpty(musicPath)) {
            musicName = musicPath.substring(musicPath.lastIndexOf("/") + 1);
        }
        musicDuration = mp.getDuration();
        if (applyOnPrepared) {
            applyVideoMusic();
            resetVideoMusic();
            try {
                if (ImageContainer.getInstance().isVideoGridMode()) {
                    // Any failed cast or missing fragment is ignored, so the music is still
                    // applied.
                    FragmentBottomMain fragmentBottomMain = (FragmentBottomMain) ((EditorActivity) activity).getEditorFragmentManager().findFragmentByTag("FragmentBottomMain");
                    fragmentBottomMain.updateMusicState(true);
                }
            } catch (Exception ignored) {
            }
        }
        if (ImageContainer.getInstance().isVideoGridMode()) {
            refreshVideoGrid();
        }
        if (pendingSeek) {
            // Turns the ratio back into a position, e.g. 0.5 of a 15000 ms window seeks to 7500.
            seekTo((int) (seekRatio * (isMusicEnabled() ? 15000 : clipEndTime - clipStartTime)));
            pendingSeek = false;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            seekable = false;
        }
        // Returning false leaves the info event marked as not handled.
        return false;
    }

    abstract void applyVideoMusic();

    abstract void refreshVideoGrid();

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    public boolean isFlagSet(String key) {
        // A missing key or null value both count as false.
        if (flagMap.containsKey(key) && flagMap.get(key) != null) {
            return flagMap.get(key);
        }
        return false;
    }
}
