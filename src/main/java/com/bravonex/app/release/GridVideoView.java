package com.bravonex.app.release;

import android.content.Context;
import android.widget.VideoView;

/**
 * A video cell of the video grid, laid out by its shape like the photo cells.
 */
public class GridVideoView extends VideoView {
    public ShapePath shapePath;

    public GridVideoView(Context context) {
        super(context);
    }
}
