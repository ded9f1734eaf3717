/*
 * Holds fixed data for video backgrounds: the texture coordinates of a quad and the background
 * kinds with their numeric ids.
 */
package com.bravonex.app.release.videobackground;

public class VideoBackgroundConfig {
    private static final String TAG = VideoBackgroundConfig.class.getSimpleName();

    /**
     *  vertices coords
     *
     *      0     1
     *      2     3
     */

    public static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f, //0
            1.0f, 0.0f, //1
            0.0f, 1.0f, //2
            1.0f, 1.0f  //3
    };


    /**
     * Each constant carries a fixed id from 0 to 4 that getTypeById maps back to the constant.
     */
    public enum VideoBackgroundType {
        VIDEO_BACKGROUND_TYPE_UNKNOWN(0),
        VIDEO_BACKGROUND_TYPE_BLUR_CONTENT(1),
        VIDEO_BACKGROUND_TYPE_COLOR(2),
        VIDEO_BACKGROUND_TYPE_PATTERN(3),
        VIDEO_BACKGROUND_TYPE_FILE_IMAGE(4);

        private int mId = 0;

        VideoBackgroundType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear search over the constants by id, not by ordinal; an id that matches none, such as
         * 7, yields VIDEO_BACKGROUND_TYPE_UNKNOWN rather than null.
         */
        public static VideoBackgroundType getTypeById(int id) {
            for (VideoBackgroundType type : VideoBackgroundType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }

            return VIDEO_BACKGROUND_TYPE_UNKNOWN;
        }
    }
}
