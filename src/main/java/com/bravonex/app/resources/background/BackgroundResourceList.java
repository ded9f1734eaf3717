/*
 * Holds the background packages parsed from a server response and reorders them for display.
 * parseJson fills the list from the "packages" array, upgrading the lock state of packages found
 * in the manager's unlocked set. It also keeps the tag groups that name at least one package.
 * rebuildList replaces the contents, but only for category 2. The new order is: the least-used
 * free and paid new packages not yet downloaded, then local packages not already picked, then two
 * built-in backgrounds, then up to 20 more new undownloaded packages.
 */
package com.bravonex.app.resources.background;

import com.bravonex.app.R;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.usage.BgCountCache;
import com.bravonex.baselib.resources.JsonInitializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundResourceList extends ArrayList<BeiJingResourcesInfo> implements JsonInitializable {
    /**
     * Category value that rebuildList answers to; any other category leaves the list unchanged.
     */
    private static int resourceType = 2;
    public ArrayList<BackgroundTagInfo> tags;

    @Override
    public void parseJson(JSONObject jsonObj, boolean filter, boolean noCheckVersion, int categoryId) {
        JSONArray array = jsonObj.optJSONArray("packages");
        if (array != null) {
            // Arguments pass by position: filter arrives as isDetailPage, noCheckVersion as
            // filterOff and categoryId as dataState.
            parsePackages(array, filter, noCheckVersion, categoryId);
            // Tags are read only when a packages array exists. A response without one leaves tags
            // as it was, which is null on a fresh list.
            JSONArray tagArray = jsonObj.optJSONArray("tags");
            tags = parseTags(tagArray);
        }
    }

    public void rebuildList(int category) {
        if (category == resourceType) {
            ArrayList<BeiJingResourcesInfo> list = new ArrayList<>();
            // 新背景中计数最少的免费和付费各一个，首先出现
            ArrayList<BeiJingResourcesInfo> picked = pickFeatured();
            list.addAll(picked);

            // 本地但未被列出的先加进来
            ArrayList<BeiJingResourcesInfo> unlisted = findUnlistedLocal(list);
            if (unlisted.size() > 0) {
                list.addAll(unlisted);
            }
            // The two built-in backgrounds, ids 101 and 102, always follow the local ones. Their
            // constructor sets archive state 3 and a drawable icon.
            list.add(new BeiJingResourcesInfo("101", "bg_p1", R.drawable.photo_2s_redlof));
            list.add(new BeiJingResourcesInfo("102", "bg_p2", R.drawable.photo_3s_redlof));

            // 补充其它背景进来
            ArrayList<BeiJingResourcesInfo> extra = pickExtra(list);
            if (extra.size() > 0) {
                list.addAll(extra);
            }

            // The list is cleared only after the new order is built, because pickFeatured and
            // pickExtra iterate this list.
            this.clear();
            this.addAll(list);
        }
    }

    public void parsePackages(JSONArray packages, boolean isDetailPage, boolean filterOff, int dataState) {
        if (packages == null || packages.length() == 0) {
            return;
        }

        HashSet<String> unlockPackages = BackgroundResourceManager.getUnlockedPackages();
        int resCount = packages.length();
        for (int i = 0; i < resCount; ++i) {
            JSONObject resource = packages.optJSONObject(i);
            if (resource != null) {
                BeiJingResourcesInfo info = BeiJingResourcesInfo.parseJson4Bg(resource, null, isDetailPage);
                int lockState;
                if (info != null) {
                    lockState = info.getLockState();
                    // State 2 becomes 4, and state 6 becomes 7, when the package name is in the
                    // unlocked set; other states are kept as parsed.
                    switch (lockState) {
                        case 2:
                            if (unlockPackages.contains(info.packageName)) {
                                info.setLockState(4);
                            }
                            break;

                        case 6:
                            if (unlockPackages.contains(info.packageName)) {
                                info.setLockState(7);
                            }
                            break;

                        default:
                            break;
                    }
                    // Every package that parses is added, locked or not; entries that fail to
                    // parse are dropped.
                    this.add(info);
                }
            }
        }
    }

    /**
     * Adds a further page after the existing entries without clearing them, so passing the same
     * page twice adds its entries twice.
     */
    public void appendPackages(JSONArray packages, boolean isDetailPage, boolean filterOff, int dataState) {
        if (packages != null) {
            parsePackages(packages, isDetailPage, filterOff, dataState);
        }
    }

    /**
     * Each local item whose package name is not among picked is marked type 1 and returned, in the
     * manager's order.
     */
    private ArrayList<BeiJingResourcesInfo> findUnlistedLocal(ArrayList<BeiJingResourcesInfo> picked) {
        ArrayList<BeiJingResourcesInfo> unlisted = new ArrayList<>();
        List<BeiJingResourcesInfo> locals = BackgroundResourceManager.getInstance().getItems();
        if (locals != null && locals.size() > 0) {
            for (BeiJingResourcesInfo info : locals) {
                boolean found = false;
                for (BeiJingResourcesInfo pickedInfo : picked) {
                    // A picked entry with a null name never matches, so a local item with the same
                    // null name is still added.
                    if (pickedInfo.packageName != null && pickedInfo.packageName.equals(info.packageName)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    info.type = 1;
                    unlisted.add(info);
                }
            }
        }

        return unlisted;
    }

    /**
     * Among new (type 2) packages not yet downloaded, keeps the one with the lowest usage count
     * for lock state 2 and for lock state 3. Ties keep the first seen, because the comparison is
     * strict: free counts 5, 2, 2 pick the first package with count 2.
     */
    private ArrayList<BeiJingResourcesInfo> pickFeatured() {
        ArrayList<BeiJingResourcesInfo> picked = new ArrayList<>();
        StringBuilder builder = new StringBuilder(1000);
        PremiumService.PremiumPayInfo purchase = PremiumService.getInstance().getPayInfo();
        if (purchase.needsRefresh()) {
            purchase.refresh();
        }
        BeiJingResourcesInfo bestFreeInfo = null, bestPaidInfo = null;
        int bestFreeInfoCount = -1, bestPaidInfoCount = -1;
        for (BeiJingResourcesInfo info : this) {
            if (info.type == 2) {
                // Names of every new package, downloaded or not, are concatenated, so the hash
                // changes whenever the set of new packages or their order changes.
                builder.append(info.packageName);
                if (!ResourceUtils.isDownloadedToLocal((DownloadableResource) info)) {
                    if (info.getLockState() == 2) {
                        int count = BgCountCache.getCount(info.id);
                        // -1 means no candidate yet, so the first eligible package is always
                        // taken.
                        if (bestFreeInfoCount == -1 || count < bestFreeInfoCount) {
                            bestFreeInfo = info;
                            bestFreeInfoCount = count;
                        }
                    } else if (info.getLockState() == 3) {
                        int count = BgCountCache.getCount(info.id);
                        if (bestPaidInfoCount == -1 || count < bestPaidInfoCount) {
                            bestPaidInfo = info;
                            bestPaidInfoCount = count;
                        }
                    }
                }
            }
        }
        // The hash is recorded even when no package was picked; an empty name string still yields
        // a hash.
        BgCountCache.setPending(builder.toString().hashCode());
        if (bestFreeInfo != null) {
            picked.add(bestFreeInfo);
        }
        if (bestPaidInfo != null) {
            picked.add(bestPaidInfo);
        }
        return picked;
    }

    /**
     * Collects new, undownloaded packages not already in picked, in list order, and stops adding
     * after 20.
     */
    private ArrayList<BeiJingResourcesInfo> pickExtra(ArrayList<BeiJingResourcesInfo> picked) {
        ArrayList<BeiJingResourcesInfo> extra = new ArrayList<>();
        int count = 0;
        for (BeiJingResourcesInfo info : this) {
            if (info.type == 2 && !ResourceUtils.isDownloadedToLocal((DownloadableResource) info)) {
                // contains uses the entries' equals. Once the count reaches 20, later items are
                // skipped but the loop still runs to the end.
                if (!picked.contains(info) && count < 20) {
                    ++count;
                    extra.add(info);
                }
            }
        }
        return extra;
    }

    /**
     * Returns an empty list, never null. Entries that are not objects, fail to parse, or list no
     * packages are skipped.
     */
    private ArrayList<BackgroundTagInfo> parseTags(JSONArray tagArray){
        ArrayList<BackgroundTagInfo> tags = new ArrayList<>();
        if (tagArray == null || tagArray.length() <= 0){
            return tags;
        }
        for (int i = 0; i < tagArray.length(); i ++){
            JSONObject object = tagArray.optJSONObject(i);
            if (object == null)
                continue;
            BackgroundTagInfo tagInfo = BackgroundTagInfo.parserJson4BackgroundTagInfo(object);
            if (tagInfo != null && tagInfo.packages != null && tagInfo.packages.size() > 0)
                tags.add(tagInfo);
        }
        return tags;
    }
}
