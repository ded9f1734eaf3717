/*
 * Holds the sticker, background, filter and template sections parsed from one store response. The
 * parser fills each section through its setter, and getAllResources flattens whatever was set into
 * a single list of resource infos for consumers that do not care about the section.
 */
package com.bravonex.app.resources;

import com.bravonex.app.resources.background.BackgroundResourceList;
import com.bravonex.app.resources.sticker.StickerInfoList;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

import java.util.ArrayList;
import java.util.List;

public class ResourceBundle {
    private StickerInfoList stickers;
    private FilterGroupList filters;
    private BackgroundResourceList backgrounds;
    private List<TemplateInfo> templates;

    public void setFilters(FilterGroupList filters) {
        this.filters = filters;
    }
    public void setStickers(StickerInfoList stickers) {
        this.stickers = stickers;
    }
    public void setBackgrounds(BackgroundResourceList backgrounds) {
        this.backgrounds = backgrounds;
    }
    public void setTemplates(List<TemplateInfo> templates) {
        this.templates = templates;
    }

    /**
     * Builds a new list on each call in the order stickers, backgrounds, filters, templates,
     * skipping unset sections; if nothing was set, the list is empty.
     */
    public List<BaseResourcesInfo> getAllResources() {
        List<BaseResourcesInfo> list = new ArrayList<>();
        if (stickers != null) list.addAll(stickers);
        if (backgrounds != null) list.addAll(backgrounds);
        if (filters != null) list.addAll(filters);
        if (templates != null) list.addAll(templates);
        return list;
    }
}
