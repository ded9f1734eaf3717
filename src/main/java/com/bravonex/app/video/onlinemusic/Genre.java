package com.bravonex.app.video.onlinemusic;

/**
 * One genre of the online music list, as the music server sends it; genre_id 0 is the device's own
 * music.
 */
public class Genre {
    public int genre_id;
    public String genre_title;
}
