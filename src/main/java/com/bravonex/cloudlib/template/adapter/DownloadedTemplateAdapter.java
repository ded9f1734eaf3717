/*
 * Lists only the locally stored templates that the base constructor loaded and marks each as
 * downloaded. Its options button is shown only when TemplateUtils.isKnownTemplateId rejects the
 * template's id.
 */
package com.bravonex.cloudlib.template.adapter;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.cloudlib.template.adapter.holder.DownloadTemplateHolder;

import java.util.List;

public class DownloadedTemplateAdapter extends BaseTemplateAdapter {
    public DownloadedTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
    }

    @Override
    public void addTemplates(List<TemplateInfo> templates) {
        downloadedTemplates.addAll(templates);
    }

    @Override
    public int getItemCount() {
        // The null check covers the state after release, which sets downloadedTemplates to null.
        return downloadedTemplates != null ? downloadedTemplates.size() : 0;
    }

    @Override
    public TemplateInfo getItem(int position) {
        return downloadedTemplates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void clear() {
    }

    @Override
    public List<TemplateInfo> getTemplates() {
        return downloadedTemplates;
    }

    @Override
    protected void bindTemplateHolder(DownloadTemplateHolder holder, TemplateInfo info) {
        // Visibility is set in both branches because holders are recycled and may still carry the
        // other state.
        if (TemplateUtils.isKnownTemplateId(info.getTemplateId())) {
            holder.optionsButton.setVisibility(View.GONE);
        } else {
            holder.optionsButton.setVisibility(View.VISIBLE);
        }
        // The title is always styled as downloaded, since every row here comes from the local
        // list.
        DownloadTemplateHolder.setDownloadState(holder.title, DownloadState.DOWNLOADED);
    }
}
