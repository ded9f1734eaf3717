package com.bravonex.baselib.sns.data.response.indexfeature;

/**
 * An item of the home feed's hot block.
 */
public class HotFeatureDetailData extends IndexFeatureDetailDataBase {
}
