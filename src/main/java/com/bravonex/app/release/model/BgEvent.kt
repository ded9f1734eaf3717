/*
 * Event sent once a page's remote background resource info has loaded.
 */
package com.bravonex.app.release.model

import com.bravonex.app.resources.background.BeiJingResourcesInfo

sealed class BgEvent {
    class ResourceLoaded(val pageIndex: Int, val info:BeiJingResourcesInfo):BgEvent()
}
