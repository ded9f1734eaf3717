/*
 * Lists the favourite templates loaded from TemplateManager, one row per template with no ad
 * offset. Each row is marked with its download state. For non-premium users it also gets a
 * drawable when the template has value type 0 and TemplateManager does not report it as unlocked.
 */
package com.bravonex.cloudlib.template.adapter;

import android.view.View;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.cloudlib.template.adapter.holder.DownloadTemplateHolder;

import java.util.List;

public class OnlineTemplateAdapter extends BaseTemplateAdapter {

    /**
     * Read once at construction; a later purchase takes effect only in a new adapter.
     */
    private boolean premiumUser = IabUtils.isPremiumUser();

    public OnlineTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
    }

    @Override
    public void addTemplates(List<TemplateInfo> templates) {
        // Appends to the same list that the base constructor filled and refreshTemplates rebuilds,
        // so a refresh drops templates added here.
        onlineTemplates.addAll(templates);
    }

    @Override
    public int getItemCount() {
        return onlineTemplates.size();
    }

    @Override
    public TemplateInfo getItem(int position) {
        return onlineTemplates.get(position);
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
        return onlineTemplates;
    }

    @Override
    protected void bindTemplateHolder(DownloadTemplateHolder holder, TemplateInfo info) {
        boolean downloaded = downloadedTemplates.contains(info);
        // The drawable is set or hidden in every branch because recycled holders keep their
        // previous visibility.
        if (!downloaded && !premiumUser && info.getValueType() == 0) {
            if (TemplateManager.getInstance().isUnlocked(info)) {
                holder.hotIcon.setVisibility(View.GONE);
            } else {
                holder.hotIcon.setImageResource(R.drawable.photo_kcol_etalpmet_bilduolc);
                holder.hotIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }
        // A template counts as downloaded when the local list contains it according to
        // TemplateInfo equality.
        if (downloaded) {
            DownloadTemplateHolder.setDownloadState(holder.title,
                    DownloadState.DOWNLOADED);
        } else {
            DownloadTemplateHolder.setDownloadState(holder.title,
                    DownloadState.UNDOWNLOAD);
        }
    }
}
