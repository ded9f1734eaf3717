/*
 * Holds filter groups parsed from a JSON "packages" array, adjusting each group's archive and lock
 * state as it is added, and can rebuild itself into a display order. parseGroupArray always
 * appends, so repeated parses accumulate. For searchLoc 2, reorderGroups replaces the contents in
 * four steps: at most two undownloaded or unpurchased type 2 groups, then downloaded groups, then
 * store groups from FilterResourceManager, then the remaining type 2 groups. Purchase checks use
 * the static iapChecker, which every list shares, and billing readiness comes from PremiumService.
 */
package com.bravonex.imagelib.resources.filter;

import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.JsonInitializable;
import com.bravonex.baselib.resources.ResourceStateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterGroupList extends ArrayList<FilterGroupInfo> implements JsonInitializable {

    /**
     * Shared by every instance; while it is null, isPurchased depends only on
     * ResourceStateUtils.isUnavailable.
     */
    private static PurchaseState iapChecker;

    public void parseGroupArray(JSONArray array, boolean forceUpdate, boolean fullInit, int searchLoc) {
        if (array != null) {
            // Read once per call and used to lift the lock state of any group whose packageName it
            // contains.
            HashSet<String> unlockedFilters = FilterResourceManager.getUnlockedFilters();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.optJSONObject(i);
                // Entries that are not objects, or that the parser turns into null, are skipped.
                if (obj != null) {
                    FilterGroupInfo filterGroup = FilterGroupInfo.parseJsonForFilterGroupInfo(obj, null, forceUpdate);
                    if (filterGroup != null) {
                        // State -1 is resolved by checking the archive on disk: if found, the
                        // state becomes 2 and the archive path is set; if absent, the state
                        // becomes 1.
                        if (filterGroup.archieveState == -1) {
                            if (FilterFileUtils.isArchiveDownloaded(filterGroup)) {
                                filterGroup.archieveState = 2;
                                filterGroup.archivesPath = FilterFileUtils.getGroupDir(filterGroup.packageName, filterGroup.versionCode);
                            } else {
                                filterGroup.archieveState = 1;
                            }
                        }

                        // For unlocked packages, lock state 2 moves to 4 and 6 moves to 7; other
                        // states are untouched.
                        int lockState = filterGroup.getLockState();
                        if (lockState == 2) {
                            if (unlockedFilters.contains(filterGroup.packageName)) {
                                filterGroup.setLockState(4);
                            }
                        } else if (lockState == 6) {
                            if (unlockedFilters.contains(filterGroup.packageName)) {
                                filterGroup.setLockState(7);
                            }
                        }

                        add(filterGroup);
                    }
                }
            }
        }
    }

    /**
     * jsn must be non-null; a missing "packages" array leaves the list unchanged.
     */
    @Override
    public void parseJson(JSONObject jsn, boolean forceUpdate, boolean fullInit, int searchLoc) {
        JSONArray packages = jsn.optJSONArray("packages");
        if (packages != null) {
            parseGroupArray(packages, forceUpdate, fullInit, searchLoc);
        }
    }

    /**
     * Only searchLoc 2 rebuilds the list; other values keep parse order. Groups that no step of
     * the collector picks are dropped. For example, with no network only downloaded and store
     * groups remain.
     */
    public void reorderGroups(int searchLoc) {
        if (searchLoc == 2) {
            //here is what we want to do
            //1. get not downloaded groups to local  , not more than 2
            ArrayList<FilterGroupInfo> newlist = new ArrayList<>();
            // Uses the download-based collector when billing is supported and ready, and the
            // purchase-based one otherwise.
            ArrayList<FilterGroupInfo> resultList = isIabEnabled() ? collectNotDownloadedGroups() : collectNotPurchasedGroups();
            clear();
            addAll(resultList);
        }
    }

    /**
     * Example with network: A, B and C are type 2 and not downloaded, D has another type, E is a
     * downloaded group and S a store group. The result is A, B, E, S, C, and D is dropped.
     */
    private ArrayList<FilterGroupInfo> collectNotDownloadedGroups() {
        ArrayList<FilterGroupInfo> tmpList = new ArrayList<>();
        int newAdd = 0;

        for (int i = 0; i < size(); i++) {
            FilterGroupInfo filterGroup = get(i);

            // Network state is checked for each group, and only the first two matches are taken.
            if (newAdd < 2 && filterGroup.type == 2 && NetworkUtils.isNetworkAvailable()) {
                if (!FilterResourceManager.getInstance().isDownloaded(filterGroup)) {
                    newAdd++;
                    tmpList.add(filterGroup);
                }
            }
        }

        addDownloadedGroups(tmpList);


        //2. list store resource in the next
        FilterGroupInfo[] storeGroups = FilterResourceManager.getInstance().getFilterGroups();
        if (storeGroups != null) {
            for (FilterGroupInfo group : storeGroups) {
                tmpList.add(group);
            }
        }

        // 3. add others to tail
        for (int i = 0; i < size(); i++) {
            FilterGroupInfo filterGroup = get(i);
            // Membership uses contains, so it relies on FilterGroupInfo.equals.
            if (!tmpList.contains(filterGroup)) {
                if (filterGroup.type == 2 && NetworkUtils.isNetworkAvailable()) {
                    if (!tmpList.contains(filterGroup)) {
                        tmpList.add(filterGroup);
                    }
                }
            }

        }

        return tmpList;
    }

    /**
     * Same ordering as collectNotDownloadedGroups, but step 1 picks groups that isPurchased
     * rejects instead of undownloaded ones.
     */
    private ArrayList<FilterGroupInfo> collectNotPurchasedGroups() {
        ArrayList<FilterGroupInfo> tmpList = new ArrayList<>();
        int newAdd = 0;

        for (int i = 0; i < size(); i++) {
            FilterGroupInfo filterGroup = get(i);
            if (newAdd < 2 && filterGroup.type == 2 && NetworkUtils.isNetworkAvailable()) {
                if (!isPurchased(filterGroup)) {
                    newAdd++;
                    tmpList.add(filterGroup);
                }
            }
        }

        addDownloadedGroups(tmpList);

        //2. list store resource in the next
        FilterGroupInfo[] storeGroups = FilterResourceManager.getInstance().getFilterGroups();
        if (storeGroups != null) {
            for (FilterGroupInfo group : storeGroups) {
                tmpList.add(group);
            }
        }

        // 3. add others to tail
        for (int i = 0; i < size(); i++) {
            FilterGroupInfo filterGroup = get(i);
            if (!tmpList.contains(filterGroup)) {
                if (filterGroup.type == 2 && NetworkUtils.isNetworkAvailable()) {
                    if (!tmpList.contains(filterGroup)) {
                        tmpList.add(filterGroup);
                    }
                }
            }

        }

        return tmpList;
    }

    /**
     * When billing is off, unpurchased downloaded groups are skipped; when it is on, every
     * downloaded group qualifies. A group is added only if it is still reported downloaded and is
     * not already in tmpList.
     */
    private void addDownloadedGroups(List<FilterGroupInfo> tmpList) {
        List<FilterGroupInfo> downloadedGroups = FilterResourceManager.getInstance().getDownloadedGroups();
        if (downloadedGroups != null && downloadedGroups.size() > 0) {
            for (FilterGroupInfo filterGroupInfo : downloadedGroups) {
                if (!isPurchased(filterGroupInfo) && !isIabEnabled()) {
                    continue;
                }

                if (FilterResourceManager.getInstance().isDownloaded(filterGroupInfo) &&
                        !tmpList.contains(filterGroupInfo)) {
                    tmpList.add(filterGroupInfo);
                }
            }
        }
    }

    /**
     * Same as parseGroupArray; the list is not cleared first, so new groups follow the existing
     * ones.
     */
    public void appendGroupArray(JSONArray array, boolean forceUpdate, boolean fullInit, int searchLoc) {
        if (array != null) {
            parseGroupArray(array, forceUpdate, fullInit, searchLoc);
        }
    }

    /**
     * && binds tighter than ||, so a group counts as purchased when the checker confirms its
     * product_id, or when ResourceStateUtils.isUnavailable holds even without a checker.
     */
    private boolean isPurchased(FilterGroupInfo filterGroupInfo) {
        return iapChecker != null && iapChecker.isPurchased(filterGroupInfo.product_id) || ResourceStateUtils.isUnavailable(filterGroupInfo);
    }

    private boolean isIabEnabled() {
        return PremiumService.getInstance().getBillingState().isSupported() && PremiumService.getInstance().getBillingState().isReady();
    }

    public static void setIapChecker(PurchaseState iapChecker) {
        FilterGroupList.iapChecker = iapChecker;
    }
}
