/*
 * Gson-mapped feed card data holding a layout type and a title color. It also acts as an
 * IndexFeature, so the feed's visibility tracking can call back into it. Only onVisible does work,
 * reporting the card with its position; the other callbacks do nothing and getUniqueTag returns
 * null.
 */
package com.bravonex.baselib.sns.data.response.indexfeature;

import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bravonex.baselib.stat.event.CardEvent;
import com.bravonex.baselib.sns.feed.visibility.items.IndexFeature;

public class SupportUsFeatureDetailData extends IndexFeatureDetailDataBase implements IndexFeature {
    public Integer getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    @Expose
    @SerializedName("layoutType")
    private Integer layoutType;

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    @Expose
    @SerializedName("titleColor")
    private String titleColor;

    // ---------------------  IndexFeature ----------------------
    @Override
    public void onVisible(boolean isFirstTime, int position) {
        // Reports only on repeat showings; the first time the card becomes visible nothing is
        // sent.
        if (!isFirstTime) {
            CardEvent.reportSupportUs(this, position);
        }
    }

    @Override
    public void onInvisible() {

    }

    @Override
    public void setActive(View view, int position) {

    }

    @Override
    public void deactivate(View view, int position) {

    }

    @Override
    public String getUniqueTag() {
        return null;
    }
}
