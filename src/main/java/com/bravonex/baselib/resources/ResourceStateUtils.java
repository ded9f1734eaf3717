/*
 * Classifies resources by numeric value type and lock state, and merges in-app billing results
 * into resource lists. collectProductIds gathers the ids to query and prunes product entries
 * lacking one; applyIabState takes the resulting inventory, hands it to the shared PremiumService
 * and copies prices and lock states onto product entries. The isLockedForUser overloads fold
 * product id, purchase state, lock state and premium status into one flag, with int-based twins
 * for callers holding raw values.
 */
package com.bravonex.baselib.resources;

import android.text.TextUtils;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceStateUtils {

    /**
     * True only for lock states 2, 3 and 6; any other value, including 0, gives false.
     */
    public static boolean isLocked(BaseResourcesInfo info) {
        return (info.getLockState() == 2)
                || (info.getLockState() == 6) || (info.getLockState() == 3);
    }

    public static boolean isPaidType(BaseResourcesInfo info) {
        return (info.getValueType() == 5);
    }

    public static boolean isProductType(BaseResourcesInfo info) {
        return (info.getValueType() == 1) ||
                (info.getValueType() == 5);
    }

    /**
     * Value types 1, 2 and 5; type 2 is downloadable but not a product, so the billing methods
     * below skip it.
     */
    public static boolean isDownloadableType(BaseResourcesInfo info) {
        return (info.getValueType() == 1)
                || (info.getValueType() == 2)
                || (info.getValueType() == 5);
    }

    /**
     * Mutates the argument: product-type items (value type 1 or 5) with a null or empty product_id
     * are removed, while non-product items stay whatever their id. Example: [type 1 id "a", type 5
     * id "", type 2 id ""] returns ["a"] and leaves the list as [type 1 "a", type 2 ""]. The list
     * must support Iterator.remove.
     */
    public static <T extends BaseResourcesInfo> List<String> collectProductIds(List<T> list) {
        List<String> productIds = new ArrayList<>();
        for (Iterator<T> iterator = list.iterator(); iterator.hasNext();) {
            T info = iterator.next();
            if (isProductType(info)) {
                if (TextUtils.isEmpty(info.product_id)) {
                    // Removing through the iterator rather than the list avoids
                    // ConcurrentModificationException during the loop.
                    iterator.remove();
                    continue;
                }
                productIds.add(info.product_id);
            }
        }
        return productIds;
    }

    public static <T extends BaseResourcesInfo> List<T> applyIabState(
            PurchaseInventory inventory,
            List<String> productIds,
            List<T> list) {
        return applyIabState(inventory, productIds, list, null);
    }

    /**
     * Updates items in place and returns the same list. Nothing happens when list is null or both
     * inventory and productIds are null; with a null inventory but non-null productIds,
     * PremiumService still receives the null inventory but no item changes, since the loop body
     * requires inventory.
     */
    public static <T extends BaseResourcesInfo> List<T> applyIabState(
            PurchaseInventory inventory,
            List<String> productIds,
            List<T> list,
            Map<String, String> localPrices) {
        if (list == null || (inventory == null && productIds == null)) {
            return list;
        }
        PremiumService.getInstance().setInventory(inventory);
        PremiumService.getInstance().getPayInfo();
        for (T info : list) {
            if (isProductType(info) && inventory != null) {
                SkuDetails skuDetails = inventory.getSubscription(info.product_id);
                if (skuDetails != null) {
                    info.localPrice = skuDetails.getPrice();
                }

                // Per product item, localPrice is taken from subscription details when present;
                // then a purchase in state 0 sets lock state 5, otherwise premium pay info sets 9,
                // otherwise the lock state is left as it was.
                Purchase subsPurchase = inventory.getPurchase(info.product_id);
                if (subsPurchase != null && subsPurchase.getPurchaseState() == 0) {
                    info.setLockState(5);
                } else if (PremiumService.getInstance().getPayInfo().isPremium()) {
                    info.setLockState(9);
                }

            }
        }
        return list;
    }

    /**
     * Returns true when any one holds: empty product_id, purchased per purchaseState,
     * isUnavailable, valid premium pay info, or IabUtils reports a premium user; false only when
     * none does. Example: id "p1", not purchased, lock state 0, invalid pay info and no premium
     * user gives false; the same with lock state 9 gives true.
     */
    public static boolean isLockedForUser(BaseResourcesInfo resourcesInfo,
                                          PurchaseState purchaseState,
                                          PremiumService.PremiumPayInfo payInfo) {
        if (TextUtils.isEmpty(resourcesInfo.product_id)) {
            return true;
        }
        boolean purchased = (purchaseState != null && purchaseState.isPurchased(resourcesInfo.product_id));
        // Because of short-circuiting, payInfo is dereferenced only after the purchase and
        // availability checks fail, so a null payInfo throws only in that case.
        return !(!purchased &&
                !isUnavailable(resourcesInfo) &&
                !(payInfo.isValid() && payInfo.isPremium()) &&
                !IabUtils.isPremiumUser());
    }

    public static boolean isUnavailable(BaseResourcesInfo resourcesInfo) {
        return TextUtils.isEmpty(resourcesInfo.product_id) ||
                resourcesInfo.getLockState() == 5 ||
                resourcesInfo.getLockState() == 9;
    }

    /**
     * Same rule on raw values, but without the IabUtils.isPremiumUser check, so premium-user
     * status alone does not make it true.
     */
    public static boolean isLockedForUser(String productId, int lockState,
                                          PurchaseState purchaseState,
                                          PremiumService.PremiumPayInfo payInfo) {
        if (TextUtils.isEmpty(productId)) {
            return true;
        }
        boolean purchased = (purchaseState != null && purchaseState.isPurchased(productId));
        return !(!purchased &&
                !isUnavailableState(productId, lockState) &&
                !(payInfo.isValid() && payInfo.isPremium()));
    }

    public static boolean isUnavailableState(String productId, int lockState) {
        return TextUtils.isEmpty(productId) ||
                lockState == 5 ||
                lockState == 9;
    }

    /**
     * Int counterpart of isProductType: value types 1 and 5.
     */
    public static boolean isPaidState(int valueType) {
        return (valueType == 1)
                || (valueType == 5);
    }

    public static boolean isDownloadableState(int valueType) {
        return (valueType == 1)
                || (valueType == 2)
                || (valueType == 5);
    }
}
