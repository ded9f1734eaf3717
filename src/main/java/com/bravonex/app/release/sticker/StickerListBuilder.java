/*
 * Builds paged sticker categories of up to 8 items each from a StickerInfoList, using one of three
 * sources per entry. An entry with archieveState 3 and id "1" pages the files in the local
 * free-crop cache. Any other state-3 entry pages its built-in resource id array, and any other
 * state pages the file names of its downloaded archive. The groups list is shared state:
 * buildGroups clears and refills it, and the lookup and counting methods read whatever the last
 * build left there.
 */
package com.bravonex.app.release.sticker;

import android.text.TextUtils;

import com.bravonex.app.release.ResourceItem;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerInfoList;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.util.BitmapProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StickerListBuilder {

    /**
     * Cleared and refilled by buildGroups and returned as the same instance by buildGroups and
     * getGroups, so callers see later rebuilds.
     */
    private List<StickerCategory> groups = new ArrayList<>();
    /**
     * Only the free-crop branch of buildGroups sets this, to the number of local pages or 1 for
     * the placeholder group; other builds leave the previous value in place.
     */
    private int itemCount = 1;

    /**
     * Only a group with type 0, the first page of a category, can match, so the result is where
     * that category starts, or -1.
     */
    public int indexOfGroup(String groupName) {
        if (groups == null || groups.size() == 0 || TextUtils.isEmpty(groupName)) return -1;
        for (int i = 0; i < groups.size(); i++) {
            StickerCategory group = groups.get(i);
            if (groupName.equals(group.name) && group.type == 0) return i;
        }
        return -1;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * An empty name counts as a mismatch, while a position past the end of the list counts as a
     * match.
     */
    public boolean isGroupMismatch(String groupName, int groupPosition) {
        if (TextUtils.isEmpty(groupName)) return true;
        if (groups == null || groupPosition >= groups.size()) return false;
        return !groupName.equals(groups.get(groupPosition).name);
    }
    /**
     * Every page of a category carries the category name, so this counts the pages built for it.
     */
    public int countGroupsNamed(String groupName) {
        if (groups == null || TextUtils.isEmpty(groupName)) return 0;
        int count = 0;
        for (StickerCategory group : groups) {
            if (groupName.equals(group.name)) count++;
        }
        return count;
    }

    /**
     * Null or empty input returns null before the clear, so the previous groups stay in place;
     * otherwise groups keep the order of infolist and then the page order.
     */
    public List<StickerCategory> buildGroups(StickerInfoList infolist) {
        if (infolist == null || infolist.size() == 0) return null;
        if (groups == null) groups = new ArrayList<>();
        groups.clear();
        for (StickerInfo info : infolist) {
            if (info.archieveState == 3) {
                if ("1".equals(info.id)) {
                    List<StickerCategory> list = buildLocalGroups(info);
                    if (list != null && list.size() > 0) {
                        groups.addAll(list);
                        itemCount = list.size();
                    } else {
                        // With no local files, a single empty group of type -1 stands in for the
                        // free-crop category.
                        groups.add(createFreeCropGroup());
                        itemCount = 1;
                    }
                } else {
                    List<StickerCategory> list = buildGroupsFromIds(info.id, info, info.iconResGroup);
                    if (list != null) groups.addAll(list);
                }
            } else {
                List<StickerCategory> list = buildArchiveGroups(info);
                if (list != null) groups.addAll(list);
            }
        }
        return groups;
    }
    public List<StickerCategory> getGroups() {
        return groups;
    }

    public static boolean isFreeCropItem(ResourceItem item) {
        // Only the add and delete entries use these fixed image names; file items carry absolute
        // paths instead.
        return item.isFreeCrop && (item.imagePath.equals("add_freecrop.png") || item.imagePath.equals("delete_freecrop.png"));
    }
    /**
     * For example, 5 cached files give 7 items (add and delete included), so the result is 5; if
     * no group matches, the result is -2.
     */
    public int countFreeCropItems() {
        List<ResourceItem> items = new ArrayList<>();
        for (StickerCategory group : getGroups()) {
            if ("freeCrop".equals(group.name) && group.type != -1) {
                items.addAll(group.items);
            }
        }
        // exclude the add and delete entries
        return items.size() - 2;
    }

    /**
     * Returns null if the cache directory is missing, is not a directory or cannot be listed, and
     * returns an empty list when it holds no files.
     */
    private List<StickerCategory> buildLocalGroups(StickerInfo info) {
        List<StickerCategory> list = new ArrayList<>();
        String cachePath = BitmapProcessor.getRootPath() + ImageLibPaths.FilterAnalytics.getFreeCropPath();
        File dir = new File(cachePath);
        if (!dir.exists()) return null;
        if (!dir.isDirectory()) return null;
        List<File> files = new ArrayList<>();
        File[] array = dir.listFiles();
        if (array == null) return null;
        for (File f : array) {
            files.add(f);
        }

        // Oldest first, so the trim below removes the oldest files and the paging puts the newest
        // near the add entry.
        Collections.sort(files, new LastModifiedComparator());

        // keep at most 100 files, removing the oldest ones
        if (files.size() > 100) {
            // Trimmed files are also dropped from the list, so they get no items.
            int deleteSize = files.size() - 100;
            // For 105 entries, the first 5 (oldest) are deleted from disk if they are plain files.
            for (int i = 0;i < deleteSize;i++) {
                File file = files.get(i);
                if (file.isFile())
                    file.delete();
            }
            files.subList(0, deleteSize).clear();
        }

        // position 0 is the delete entry, position files.size() + 1 the add entry
        if (files.size() > 0) {
            // Pages run downward from the highest position in steps of 8. With 10 files, page 0
            // holds positions 11..4 (add entry, then files[9]..files[3]), and page 1 holds 3..0
            // (files[2]..files[0], then the delete entry).
            for (int index = files.size() + 2 - 1, i = 0; index >= 0; index-=8) {
                StickerCategory group = new StickerCategory();
                group.name = info.packageName;
                group.type = i++;
                for (int j = index; j > index - 8; j--) {
                    // The last page may be partial; stop once positions go below the delete entry.
                    if (j < 0) break;
                    if (j == 0) group.items.add(createDeleteItem());
                    else if (j == files.size() + 1) group.items.add(createAddItem());
                    else {
                        File file = files.get(j - 1);
                        ResourceItem item = new ResourceItem();
                        item.imagePath = file.getAbsolutePath();
                        // resId holds the file's index in the oldest-first list, not a resource
                        // id.
                        item.resId = j - 1;
                        item.stickerInfo = info;
                        item.sourceType = 2;
                        item.isFreeCrop = true;
                        group.items.add(item);
                    }
                }
                list.add(group);
            }
        }
        return list;
    }


    /**
     * Orders files by last-modified time, ascending; it is a raw Comparator, so compare casts both
     * arguments to File.
     */
    private class LastModifiedComparator implements Comparator
    {
        public int compareLastModified(File lhs, File rhs)
        {
            if (lhs.lastModified() < rhs.lastModified())
            {
                return -1;
            }
            else if (lhs.lastModified() > rhs.lastModified())
            {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLastModified((File) lhs, (File) rhs);
        }
    }

    /**
     * Has no resId or stickerInfo; isFreeCropItem recognises it by its image name alone.
     */
    private ResourceItem createAddItem() {
        ResourceItem item = new ResourceItem();
        item.imagePath = "add_freecrop.png";
        item.sourceType = 2;
        item.isFreeCrop = true;
        return item;
    }
    private ResourceItem createDeleteItem() {
        ResourceItem item = new ResourceItem();
        item.imagePath = "delete_freecrop.png";
        item.sourceType = 2;
        item.isFreeCrop = true;
        return item;
    }
    /**
     * Type -1 keeps this group out of indexOfGroup, which needs type 0, and out of
     * countFreeCropItems.
     */
    private StickerCategory createFreeCropGroup() {
        StickerCategory freeCropGroup = new StickerCategory();
        freeCropGroup.name = "freeCrop";
        freeCropGroup.type = -1;
        return freeCropGroup;
    }

    /**
     * Splits the resource ids into pages of 8. For example, 20 ids give pages 0, 1 and 2 with 8, 8
     * and 4 items. Returns null if stickerId is empty or differs from info.id, or if the array is null.
     */
    private List<StickerCategory> buildGroupsFromIds(String stickerId, StickerInfo info, int[] array) {
        if (TextUtils.isEmpty(stickerId) || !stickerId.equals(info.id) || array == null) return null;
        List<StickerCategory> list = new ArrayList<>();
        for (int i = 0, index = 0; i < array.length; index++) {
            StickerCategory group = new StickerCategory();
            group.name = info.packageName;
            group.type = index;
            for (int j = i; j < i + 8 && j < array.length; j++) {
                ResourceItem item = new ResourceItem();
                item.resId = array[j];
                // index is the position in the whole array, so it keeps counting across pages
                // instead of restarting at 0.
                item.index = j;
                item.sourceType = 0;
                item.stickerInfo = info;
                group.items.add(item);
            }
            list.add(group);
            i += 8;
        }
        return list;
    }

    /**
     * Returns null unless the sticker is ready, downloaded locally and has at least one archive
     * entry; each item's image URL is the download path followed by the entry name.
     */
    private List<StickerCategory> buildArchiveGroups(StickerInfo info) {
        if (!StickerUtils.isStickerReady(info, false)) return null;
        if (!ResourceUtils.isDownloadedToLocal(info)) return null;
        if (info.archivesContent == null || info.archivesContent.length <= 0) return null;
        List<StickerCategory> list = new ArrayList<>();
        String downloadPath = ResourceUtils.getDownloadPath(info);
        // Paged like buildGroupsFromIds; for example, 9 entries give page 0 with 8 items and page
        // 1 with 1.
        for (int i = 0, index = 0;i < info.archivesContent.length;index++) {
            StickerCategory group = new StickerCategory();
            group.name = info.packageName;
            group.type = index;
            for (int j = i; j < i + 8 && j < info.archivesContent.length; j++) {
                ResourceItem item = new ResourceItem();
                item.packageName = info.packageName;
                item.imageUrl = downloadPath + info.archivesContent[j];
                item.stickerInfo = info;
                item.index = j;
                item.hasStickerInfo = true;
                item.sourceType = 3;
                item.isOnline = true;
                // When previewUrl is null or shorter than the entries, the remaining items get no
                // thumbnail.
                if (info.previewUrl != null && j < info.previewUrl.length) {
                    item.thumbnailUrl = info.previewUrl[j];
                }
                group.items.add(item);
            }
            list.add(group);
            i += 8;
        }
        return list;
    }

}
