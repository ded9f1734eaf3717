/*
 * Gives a resource a source code for reports, based on its value type, its product status and the
 * user's premium state.
 */
package com.bravonex.baselib.stat.source;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;

public class ResourceSourceUtils {

    public static class SourceResolver {

        /**
         * Checks run in order and later matches overwrite earlier ones, so 99 stays only when none
         * match; for example, a product resource with value type 2 reports 4, not 3. A null
         * argument throws.
         */
        public static byte resolveSource(BaseResourcesInfo filterInfo) {
            byte i = 99;
            if (filterInfo.getValueType() == 4) {
                i = 1;
            }
            if (filterInfo.getValueType() == 0 && !IabUtils.isPremiumUser()) {
                i = 2;
            }
            if (ResourceStateUtils.isProductType(filterInfo)) {
                i = 3;
            }
            if (filterInfo.getValueType() == 0 && IabUtils.isPremiumUser()) {
                i = 4;
            }
            if (filterInfo.getValueType() == 2) {
                i = 4;
            }
            return i;
        }

    }

}
