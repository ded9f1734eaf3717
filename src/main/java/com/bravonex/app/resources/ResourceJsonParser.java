/*
 * Turns a store JSON response into a ResourceBundle. Each array under "data" is parsed into its
 * matching list type and stored in the bundle. The bundle field is package-private and is read by
 * InAppMaterialManager once the fetcher reports success.
 */
package com.bravonex.app.resources;

import com.bravonex.app.resources.background.BackgroundResourceList;
import com.bravonex.app.resources.sticker.StickerInfoList;
import com.bravonex.baselib.resources.JsonInitializable;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

import java.util.List;

import org.json.JSONObject;

public class ResourceJsonParser implements JsonInitializable {

    ResourceBundle bundle = new ResourceBundle();

    @Override
    public void parseJson(JSONObject json, boolean notify, boolean push, int intExtra) {
        // Without a "data" object every section stays unset, so getAllResources returns an empty
        // list and observeInfoList ends with an error.
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            StickerInfoList stickers = new StickerInfoList();
            // optJSONArray yields null for a missing key; notify, push and intExtra are passed
            // unchanged to each section's parser.
            stickers.parseNonNullArray(data.optJSONArray("stickers"), notify, push, intExtra);
            bundle.setStickers(stickers);

            BackgroundResourceList backgrounds = new BackgroundResourceList();
            backgrounds.appendPackages(data.optJSONArray("bg"), notify, push, intExtra);
            bundle.setBackgrounds(backgrounds);

            FilterGroupList filters = new FilterGroupList();
            filters.appendGroupArray(data.optJSONArray("filter"), notify, push, intExtra);
            bundle.setFilters(filters);

            List<TemplateInfo> templates = TemplateUtils.filterTemplates(data.optJSONArray("poster"), false, -1);
            bundle.setTemplates(templates);
        }
    }

}
