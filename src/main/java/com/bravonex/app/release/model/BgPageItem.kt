/*
 * One background page: its entry list, its reassignable remote info, and optional local item.
 */
package com.bravonex.app.release.model

import com.bravonex.app.resources.background.BeiJingResourcesInfo
import com.bravonex.baselib.common.LocalBgItem

data class BgPageItem(val items:ArrayList<BgDataItem>, var remoteInfo: BeiJingResourcesInfo?, val localInfo: LocalBgItem?)
