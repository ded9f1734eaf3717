package com.bravonex.baselib.sns.feed.visibility.items;

import android.view.View;

/**
 * An item of a scrolling feed that is told when it shows and hides and when it becomes the active
 * one.
 */
public interface IndexFeature {
    /** isFirstTime: the first time the item shows; position: its place in the feed. */
    void onVisible(boolean isFirstTime, int position);

    void onInvisible();

    void setActive(View view, int position);

    void deactivate(View view, int position);

    /** A tag telling this item apart from others, or null. */
    String getUniqueTag();
}
