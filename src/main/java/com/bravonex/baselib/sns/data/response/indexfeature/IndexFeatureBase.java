package com.bravonex.baselib.sns.data.response.indexfeature;

/**
 * A block of the home feed as the server sends it; subclasses hold its list of items.
 */
public abstract class IndexFeatureBase {
}
