/*
 * Gives the image library's ImageClientProxy its app-specific answers: home and store activity
 * classes, save paths, candidate save resolutions, photo format and edit mode. Candidate save
 * lengths are built largest first, optionally prefixed with device-dependent larger sizes, then
 * trimmed by BitmapLoader against the source file. Seven reporting and handling hooks have empty
 * bodies, and isEventOn returns false for every event.
 */
package com.bravonex.app.filter;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.BugTracker;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.DeviceCapabilities;
import com.bravonex.app.release.SavePath;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.RegionHelper;
import com.bravonex.imagelib.ImageClientProxy;
import com.bravonex.imagelib.core.BitmapLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageClientProxyImplement implements ImageClientProxy {

    public Class<?> getHomeActivityClass() {
        return MainPageActivity.class;
    }

    @Override
    public void setBugTracker(String bugTracker) {
        BugTracker.setTracker(bugTracker);
    }

    @Override
    public Class<?> getStoreClass() {
        return StoreActivity.class;
    }

    @Override
    public Integer[] getSaveLengths(Context context, String srcPath) {
        // These are the base candidate lengths, in descending order.
        Integer[] targetLengths = {1660, 1024, 960, 720, 640, 480, 320};

        ArrayList<Integer> arrayLengths = new ArrayList<Integer>(Arrays.asList(targetLengths));
        // Each flag inserts at index 0. With both flags on, the list starts 2048, 1660, 1660,
        // 1024, because the high-res flag adds a second 1660 ahead of the base one.
        if (DeviceCapabilities.isHighResSaveEnabled(context)) {
            arrayLengths.add(0, 1660);
        }

        if (DeviceCapabilities.isMaxResSaveEnabled(context)) {
            arrayLengths.add(0, 2048);
        }

        Integer[] actualLengths = new Integer[arrayLengths.size()];
        arrayLengths.toArray(actualLengths);
        // BitmapLoader narrows the candidates for the given source file, and that result is what
        // callers receive.
        Integer[] result = BitmapLoader.filterSaveLengths(context, srcPath, actualLengths, -1);
        Log.d("getSaveLengths", "save min length is " + Arrays.toString(result));
        return result;
    }

    public Integer[] getSaveLengths(Context context, String srcPath, int minDisplayLength) {
        Integer[] targetLengths;
        // At 1280 or more, 1920 leads the list; 1080, for example, gives the seven-entry list
        // starting at 1660. This overload does not consult the device flags.
        if (minDisplayLength >= 1280) {
            targetLengths = new Integer[]{1920, 1660, 1024, 960, 720, 640, 480, 320};
        } else {
            targetLengths = new Integer[]{1660, 1024, 960, 720, 640, 480, 320};
        }

        ArrayList<Integer> arrayLengths = new ArrayList<Integer>(Arrays.asList(targetLengths));

        Integer[] actualLengths = new Integer[arrayLengths.size()];
        arrayLengths.toArray(actualLengths);
        Integer[] result = BitmapLoader.filterSaveLengths(context, srcPath, actualLengths, -1);
        Log.d("getSaveLengths", "save min length is " + Arrays.toString(result));
        return result;
    }

    @Override
    public String getSavePath(Context context) {
        return SavePath.getSavePath(context);
    }

    public void reportUnSupportMediaCodec(int modelId) {

    }

    public void reportMediaCodecConfigFailed(int level, String op, int width, int height) {

    }

    public void reportFPS(int modeId, String tag, int fps) {

    }

    public void handleException(Context context, int code, String message) {

    }

    public void savePID(Bundle savedInstanceState) {
        // Both process checks delegate to RegionHelper, using the saved-state bundle.
        RegionHelper.savePid(savedInstanceState);
    }

    public boolean isNewProcess(Bundle savedInstanceState) {
        return RegionHelper.isNewProcess(savedInstanceState);
    }

    public void reportEglCoreCreateFailed(String message) {

    }

    public void reportIncompleteFrameBuffer(int status, int width, int height) {

    }

    public boolean isEventOn(Context context, ImageClientProxy.EventType eventType) {
        return false;
    }

    public void reportResolutionToInfoc(int videoLevel, int videoWidth, int videoHeight) {

    }

    @Override
    public String getDefaultPath(Context context) {
        // The default folder is a string resource placed directly under the external storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.photo_eman_ppa);
    }

    public int getPhotoFormat(Context context) {
        // Returns 1 when the device setting selects PNG and 2 otherwise.
        return DeviceCapabilities.isPngFormat(context) ? 1 : 2;
    }

    @Override
    public boolean isSingleEditMode() {
        // True only when the shared EditorConfig mode equals MODE_SINGLE.
        return EditorConfig.editMode == EditorConfig.MODE_SINGLE;
    }

}
