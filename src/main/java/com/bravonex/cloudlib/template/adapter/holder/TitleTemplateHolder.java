package com.bravonex.cloudlib.template.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;

/**
 * Holder for a section title row.
 */
public class TitleTemplateHolder extends BaseTemplateHolder {

    public ViewGroup titleContainer;
    public TextView title2;

    public TitleTemplateHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        title2 = itemView.findViewById(R.id.title);
        titleContainer = itemView.findViewById(R.id.title_container);
    }

    public void bindInfo(TemplateInfo info, int advertisingId) {
        // The title text is taken from getCoverPath; advertisingId is not used.
        title2.setText(info.getCoverPath());
    }
}
