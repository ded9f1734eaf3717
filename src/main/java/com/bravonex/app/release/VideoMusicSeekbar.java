/*
 * A seek bar that ignores touch input while its music-off flag is set.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VideoMusicSeekbar extends SeekBar {
    private boolean musicOff;

    public VideoMusicSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoMusicSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (musicOff) {
            // Reports the touch as not handled, so the thumb does not move under the finger while
            // the flag is set.
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setMusicOff(boolean off) {
        musicOff = off;
    }
}
