package com.bravonex.app.cloud;

import android.content.Context;

import com.bravonex.app.cube.CubeManager;
import com.bravonex.cloudlib.CloudClientProxy;

/**
 * The app's side of the cloud library.
 */
public class CloudClientProxyImplement implements CloudClientProxy {
    /** The app's config is cube type 3 (ConfigReader): this reads its stored copy and refreshes it once. */
    @Override
    public void loadConfig(Context context) {
        CubeManager.getInstance().getCubeInfos(3, null);
    }
}
