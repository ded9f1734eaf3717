/*
 * Holder for a title row: findViews binds a text view and its container, and bindInfo writes one
 * string from the TemplateInfo into that text view; the inherited image loader is not called here.
 */
package com.bravonex.cloudlib.template.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;

public class TitleTemplateHolder extends BaseTemplateHolder {

    public ViewGroup titleContainer;
    public TextView titleText;

    public TitleTemplateHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        titleText = itemView.findViewById(R.id.title);
        titleContainer = itemView.findViewById(R.id.title_container);
    }

    public void bindInfo(TemplateInfo info, int position) {
        // The title text is taken from getCoverPath; position is not used.
        titleText.setText(info.getCoverPath());
    }
}
