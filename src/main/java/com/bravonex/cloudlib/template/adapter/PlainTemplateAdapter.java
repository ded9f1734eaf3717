/*
 * Shows templates that callers supply through addTemplates, interleaved with ad slots, and marks
 * each template row only with its download state. The item count adds the ad slots to the
 * templates, and getItem converts positions back with getTemplatePosition. The base class's
 * bindAdView gives this adapter's ad rows a key built from keyPrefix and the position.
 */
package com.bravonex.cloudlib.template.adapter;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.cloudlib.template.adapter.holder.DownloadTemplateHolder;

import java.util.LinkedList;
import java.util.List;

public class PlainTemplateAdapter extends BaseTemplateAdapter {

    /**
     * Kept apart from the base lists, so refreshTemplates never changes it.
     */
    private LinkedList<TemplateInfo> templates = new LinkedList<>();

    public PlainTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
    }

    @Override
    public void addTemplates(List<TemplateInfo> templates) {
        if (this.templates != null) {
            this.templates.addAll(templates);
        }
    }

    @Override
    public void clear() {
        if (templates != null && !templates.isEmpty()) {
            templates.clear();
        }
    }

    @Override
    public List<TemplateInfo> getTemplates() {
        return templates;
    }

    @Override
    public void release() {
        super.release();
        // The list is set to null only when it still had entries; an empty list stays allocated.
        if (templates != null && !templates.isEmpty()) {
            templates.clear();
            templates = null;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero rows even when ad slots exist, so ads never show alone.
        if (templates != null && !templates.isEmpty()) {
            return templates.size() + getAdCount();
        }
        return 0;
    }

    @Override
    public TemplateInfo getItem(int position) {
        int index = getTemplatePosition(position);
        if (index < 0
                || templates == null
                || index >= templates.size()) {
            return null;
        }
        return templates.get(index);
    }

    @Override
    protected void bindTemplateHolder(DownloadTemplateHolder holder, TemplateInfo info) {
        // Recycled holders are restyled in both branches, so a row never keeps the previous
        // template's state.
        if (downloadedTemplates.contains(info)) {
            DownloadTemplateHolder.setDownloadState(holder.title, DownloadState.DOWNLOADED);
        } else {
            DownloadTemplateHolder.setDownloadState(holder.title, DownloadState.UNDOWNLOAD);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
