/*
 * Null-tolerant helpers over DownloadableResource and MaterialInfo, each returning a fixed default
 * for null (false, 1, 0 or an empty string) and otherwise delegating to the object. A collector
 * also gathers the items known to the sticker, filter, background and template managers into one
 * list.
 */
package com.bravonex.app.resources;

import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.util.ArrayList;
import java.util.List;

public class ResourceUtils {
    public static boolean isDownloadedToLocal(DownloadableResource info){
        if (info == null){
            return false;
        }
        return info.isDownloadedToLocal();
    }

    public static boolean deleteResource(DownloadableResource info){
        if (info == null){
            return false;
        }
        return info.deleteResourceInfo();
    }

    public static boolean addLocalResource(DownloadableResource info){
        if (info == null){
            return false;
        }
        return info.addLocalResourceInfo();
    }

    /**
     * A null info yields 1 without delegating, whatever ignoreServer is.
     */
    public static int confirmArchiveValid(DownloadableResource info, boolean ignoreServer){
        if (info == null){
            return 1;
        }
        return info.confirmArchiveValid(ignoreServer);
    }

    public static String getDownloadPath(DownloadableResource info){
        if (info == null){
            return "";
        }
        return info.getResourceDownloadPath();
    }

    public static boolean isNewResource(MaterialInfo info){
        if (info == null){
            return false;
        }
        return info.isNewResource();
    }

    public static String getDisplayName(MaterialInfo info){
        if (info == null){
            return "";
        }
        return info.getResourceDisplayName();
    }

    public static boolean isNeedToPayMaterial(MaterialInfo info){
        if (info == null){
            return false;
        }
        return info.isNeedToPayMaterial();
    }

    /**
     * Null yields 0, which matches none of the types (1–4, 1000) that ResourceManager dispatches
     * on.
     */
    public static int getMaterialType(MaterialInfo info){
        if (info == null){
            return 0;
        }
        return info.getMaterialType();
    }

    public static String getBannerUrl(MaterialInfo info){
        if (info == null){
            return "";
        }
        return info.getResourceBannerUrl();
    }

    /**
     * Returns a new list on each call, so callers may add to it. Order is stickers, filters,
     * backgrounds, then local templates. A manager returning null contributes nothing, and
     * templates with a known id are left out.
     */
    public static List<BaseResourcesInfo> getAllResources(){
        List<BaseResourcesInfo> resources = new ArrayList<>();
        if (StickerResourceManager.getInstance().getItems() != null){
            resources.addAll(StickerResourceManager.getInstance().getItems());
        }

        if (FilterResourceManager.getInstance().getItems() != null){
            resources.addAll(FilterResourceManager.getInstance().getItems());
        }

        if (BackgroundResourceManager.getInstance().getItems() != null){
            resources.addAll(BackgroundResourceManager.getInstance().getItems());
        }

        if (TemplateManager.getInstance().getLocalTemplates() != null){
            for (TemplateInfo resource : TemplateManager.getInstance().getLocalTemplates()){
                if (!TemplateUtils.isKnownTemplateId(resource.getTemplateId())) {
                    resources.add(resource);
                }
            }
        }
        return resources;
    }

}
