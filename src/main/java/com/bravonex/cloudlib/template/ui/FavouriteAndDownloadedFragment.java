/*
 * Shows a template list with pull-to-refresh switched off. The shared text view is set to a string
 * resource before the base class builds the list, and the base adapter is then attached directly,
 * with no header or footer.
 */
package com.bravonex.cloudlib.template.ui;

import android.os.Bundle;
import android.view.View;

import com.bravonex.cloudlib.R;

/**
 * Description : 已下载收藏的模板页面
 */
public class FavouriteAndDownloadedFragment extends TemplateFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setEnabled(false);
    }

    @Override
    protected void setupRecyclerView(View view) {
        textView.setText(getString(R.string.photo_wen_etiruovaf_on_etalpmet_duolc));
        super.setupRecyclerView(view);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
