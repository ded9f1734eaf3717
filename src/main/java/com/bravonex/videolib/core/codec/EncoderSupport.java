/*
 * Scans the regular codec list and returns true at the first encoder whose supported types include
 * video/avc, the H.264 MIME type, ignoring case; returns false when none does.
 */
package com.bravonex.videolib.core.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Whether the device has an H.264 video encoder of its own.
 */
public class EncoderSupport {

    public static boolean isSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
