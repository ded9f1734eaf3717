/*
 * Maps a resource's lock state to a report code: state 3 gives 21, states 1 or 2 give 22, and any
 * other state or a null resource gives -1.
 */
package com.bravonex.baselib.stat.event;

import com.bravonex.baselib.resources.BaseResourcesInfo;

public class LockStateMapper {

    public static byte lockStateOf(BaseResourcesInfo baseResourcesInfo) {
        byte lockState = -1;
        if (baseResourcesInfo == null) {
            return lockState;
        }

        if (baseResourcesInfo.getLockState() == 3) {
            lockState = 21;
        } else if (baseResourcesInfo.getLockState() == 2
                || baseResourcesInfo.getLockState() == 1) {
            lockState = 22;
        }
        return lockState;
    }
}
