/*
 * Checked exception carrying only a message string.
 */
package com.bravonex.ffmpeg;

public class FFmpegException extends Exception {
    public FFmpegException(String message) {
        super(message);
    }
}
