package com.bravonex.app.video.onlinemusic;

/**
 * A track of the music list with the file it plays from on this device: a downloaded online track
 * or the device's own music; the path is null while an online track is not downloaded.
 */
public class LocalTrack {
    public Track track;
    private String trackPath;

    public LocalTrack(Track track, String trackPath) {
        this.track = track;
        this.trackPath = trackPath;
    }

    public Track getTrack() {
        return track;
    }

    public String getTrackPath() {
        return trackPath;
    }
}
