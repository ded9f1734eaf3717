package com.bravonex.app.video.onlinemusic;

/**
 * One track of the online music list, as the music server sends it (the field names are its JSON
 * names); a device track has only its id, title and artist.
 */
public class Track {
    public int track_id;
    public String track_title;
    public String artist_name;
    public String thumb_url;
    public String mp3_url;
}
