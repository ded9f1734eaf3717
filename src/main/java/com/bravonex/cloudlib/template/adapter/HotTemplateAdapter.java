/*
 * Shows templates interleaved with ad slots. Each row is marked new when its id is above a stored
 * threshold, and shows either a text action, a premium flag or the download-state title. Positions
 * count template rows plus ad rows, and getItem maps them back through getTemplatePosition. The
 * threshold is read from default shared preferences once per adapter. The highest id bound so far
 * is written back, so rows that are new now still show the marker until a later adapter reads the
 * updated value.
 */
package com.bravonex.cloudlib.template.adapter;

import android.preference.PreferenceManager;
import android.view.View;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.ads.AdUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.cloudlib.template.adapter.holder.DownloadTemplateHolder;

import java.util.LinkedList;
import java.util.List;

public class HotTemplateAdapter extends BaseTemplateAdapter {

    private LinkedList<TemplateInfo> templates = new LinkedList<>();
    private boolean premiumUser = IabUtils.isPremiumUser();

    /**
     * Field initialisers run after the base constructor, so context is already set here.
     */
    private long newestHotId = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong("newestHotID", 0);
    /**
     * Starts at the stored threshold and only grows, so the preference is written only when an id
     * above every one seen so far is bound.
     */
    private long newestSeenId = newestHotId;

    private boolean adsEnabled = AdUtils.isAdEnabled();

    public HotTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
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
        if (templates != null && !templates.isEmpty()) {
            templates.clear();
            templates = null;
        }
    }

    @Override
    public int getItemCount() {
        if (templates != null && !templates.isEmpty()) {
            return templates.size() + getAdCount();
        }
        return 0;
    }

    @Override
    public TemplateInfo getItem(int position) {
        int index = getTemplatePosition(position);
        // Positions outside the list give null instead of throwing.
        if (index < 0 || templates == null || index >= templates.size()) {
            return null;
        }
        return templates.get(index);
    }

    @Override
    void bindTemplateHolder(DownloadTemplateHolder holder, TemplateInfo info) {
        boolean downloaded = downloadedTemplates.contains(info);
        // Locked means not downloaded, not premium, value type 0, and not reported unlocked by
        // TemplateManager.
        boolean locked = !downloaded && !premiumUser
                && info.getValueType() == 0
                && !TemplateManager.getInstance().isUnlocked(info);

        if (holder.hotNewIcon != null) {
            if (info.getTemplateId() > newestHotId) {
                holder.hotNewIcon.setImageResource(R.drawable.photo_etalpmetwen_ngis);
                holder.hotNewIcon.setVisibility(View.VISIBLE);
                // With a stored value of 100, binding id 105 shows the marker and saves 105.
                // Binding 103 afterwards still shows it but writes nothing, and the next adapter,
                // reading 105, marks neither.
                if (info.getTemplateId() > newestSeenId) {
                    newestSeenId = info.getTemplateId();
                    PreferenceManager.getDefaultSharedPreferences(
                            TheApplication.getApplication())
                            .edit().putLong("newestHotID", newestSeenId).apply();
                }
            } else {
                holder.hotNewIcon.setVisibility(View.GONE);
            }
        }
        if (downloaded) {
            holder.actionText.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
        } else if (!premiumUser && locked && !adsEnabled) {
            holder.actionText.setText(R.string.photo_drow_teg);
            holder.actionText.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);
        } else {
            // This branch reads the premium status live instead of the value cached in
            // premiumUser.
            if (IabUtils.isPremiumUser()
                    && BaseResourcesInfo.needToShowCrownIcon(info)) {
                holder.premiumFlag.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.actionText.setVisibility(View.GONE);
            } else {
                holder.premiumFlag.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.actionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
