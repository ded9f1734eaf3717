/*
 * Holder whose findViews looks up nothing, so every inherited view field stays null.
 */
package com.bravonex.cloudlib.template.adapter.holder;

import android.view.View;

public class MinimalTemplateHolder extends BaseTemplateHolder {

    public MinimalTemplateHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
    }
}
