/*
 * Shows the combined list that the base constructor builds: favourite templates, then local ones,
 * each group behind a header row. Each template row is marked with its download state. For
 * non-premium users it also gets a drawable when the template has value type 0 and TemplateManager
 * does not report it as unlocked.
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

public class AllTemplateAdapter extends BaseTemplateAdapter {

    /**
     * Read once when the adapter is built, so a purchase made while it is alive does not change
     * the markers until a new adapter is created.
     */
    private boolean premiumUser = IabUtils.isPremiumUser();

    public AllTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
    }

    @Override
    public void addTemplates(List<TemplateInfo> templates) {
        // Appends after the existing rows without adding a header entry.
        allTemplates.addAll(templates);
    }

    @Override
    public int getItemCount() {
        return allTemplates.size();
    }

    @Override
    public TemplateInfo getItem(int position) {
        return allTemplates.get(position);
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
        return allTemplates;
    }

    @Override
    protected void bindTemplateHolder(DownloadTemplateHolder holder, TemplateInfo info) {
        // Membership uses the list's contains, so it depends on how TemplateInfo defines equality.
        boolean downloaded = downloadedTemplates.contains(info);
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
        if (downloaded) {
            DownloadTemplateHolder.setDownloadState(holder.title,
                    DownloadState.DOWNLOADED);
        } else {
            DownloadTemplateHolder.setDownloadState(holder.title,
                    DownloadState.UNDOWNLOAD);
        }
    }
}
