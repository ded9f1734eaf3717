/*
 * Keeps billing and premium flags in the private SharedPreferences file "iab" and answers premium
 * and SKU questions from them. Plain results are stored under fixed key names. The three premium
 * results are stored under keys derived by getUniqueSafeKey: the key name is MD5-hashed to hex,
 * turned into a name-based UUID and stripped of dashes, so each setter and its getter land on the
 * same entry. isPremiumUser and isPayingUser combine the stored ints with flags from PremiumPrefs.
 * The subscription helpers test IabProducts SKU lists against a PurchaseInventory.
 */
package com.bravonex.app.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravonex.app.iab.Purchase;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.prefs.LayoutIdCache;
import com.bravonex.baselib.prefs.PremiumPrefs;

import java.security.MessageDigest;
import java.util.UUID;

/** Stores and checks the in-app billing and premium state of the user. */
public class IabUtils {
    /**
     * Fallback input for getUniqueSafeKey when hashing the key name yields an empty string.
     */
    private static final String IAB_DEFAULT_KEY = "e5f123851ed2e02c1ca36e85e9255835";

    /**
     * Every getter and setter here goes through this one file. Setters use apply(), which changes
     * the in-memory value at once and writes to disk asynchronously.
     */
    public static SharedPreferences getSharedPreferences() {
        return TheApplication.getAppContext().getSharedPreferences("iab", Context.MODE_PRIVATE);
    }

    /**
     * RESULT_FAILED is the default every getter returns when nothing is stored.
     * RESULT_PREMIUM_SUCCESS is the only value isPremiumUser and isPremiumUserWithoutBackend count
     * as premium, while isPayingUser counts iab_result only at RESULT_SUCCESS.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_PREMIUM_SUCCESS = 4097;
    public static int getIabResult() {
        return getSharedPreferences().getInt("iab_result", RESULT_FAILED);
    }
    public static void setIabResult(int result) {
        getSharedPreferences().edit().putInt("iab_result", result).apply();
    }

    /**
     * yearly subscription result
     * @return
     */
    public static int getIabYearResult() {
        return getSharedPreferences().getInt("iab_year_result", RESULT_FAILED);
    }

    public static void setIabYearResult(int result) {
        getSharedPreferences().edit().putInt("iab_year_result", result).apply();
    }

    // Lifelong paided user by iab
    public static int getIabLifeLongResult() {
        return getSharedPreferences().getInt("iab_lifelong_result", RESULT_FAILED);
    }

    public static void setIabLifeLongResult(int result) {
        getSharedPreferences().edit().putInt("iab_lifelong_result", result).apply();
    }

    public static int getIabH5LiveMeCoinResult() {
        return getSharedPreferences().getInt("iab_h5_liveme_coin_result", RESULT_FAILED);
    }

    public static void setIabH5LiveMeCoinResult(int result) {
        getSharedPreferences().edit().putInt("iab_h5_liveme_coin_result", result).apply();
    }
    

    /**
     * check payment status of year recurr payment user
     */
    private static final String IAB_DEFAULT_KEY_PREMIUM_YEAR = "f7106fb7f062209a9770a33c09aeb160";
    /**
     * The entry is stored under the derived 32-character hex name, not under the literal text of
     * KEY, so reading it must go through getIabPremiumYearResult.
     */
    public static void setIabPremiumYearResult(int result) {
        final String KEY = "iab_premium_year_result";
        String safeKey = getUniqueSafeKey(KEY, IAB_DEFAULT_KEY_PREMIUM_YEAR);
        getSharedPreferences().edit().putInt(safeKey, result).apply();
    }
    public static int getIabPremiumYearResult() {
        final String KEY = "iab_premium_year_result";
        String safeKey = getUniqueSafeKey(KEY, IAB_DEFAULT_KEY_PREMIUM_YEAR);
        return getSharedPreferences().getInt(safeKey, RESULT_FAILED);
    }

    /**
     * check payment status of month recurr payment user
     */
    private static final String IAB_DEFAULT_KEY_PREMIUM_MONTH = "41a0fbaa4179820a5930d113e73dd0a4";
    public static void setIabPremiumMonthResult(int result) {
        final String KEY = "iab_premium_month_result";
        String safeKey = getUniqueSafeKey(KEY, IAB_DEFAULT_KEY_PREMIUM_MONTH);
        getSharedPreferences().edit().putInt(safeKey, result).apply();
    }
    public static int getIabPremiumMonthResult() {
        final String KEY = "iab_premium_month_result";
        String safeKey = getUniqueSafeKey(KEY, IAB_DEFAULT_KEY_PREMIUM_MONTH);
        return getSharedPreferences().getInt(safeKey, RESULT_FAILED);
    }

    /**
     * check payment status of all premium user
     */
    public static int getIabPremiumResult(){
        final String KEY = "iab_premium_result";
        String safeKey = getUniqueSafeKey(KEY, IAB_DEFAULT_KEY);
        return getSharedPreferences().getInt(safeKey, RESULT_FAILED);
    }
    public static void setIabPremiumResult(int result) {
        final String KEY = "iab_premium_result";
        String safeKey = getUniqueSafeKey(KEY, IAB_DEFAULT_KEY);
        getSharedPreferences().edit().putInt(safeKey, result).apply();
    }

    /**
     * Derivation: take the lowercase MD5 hex of SP_KEY, or DEFAULT if that is empty, and pass its
     * bytes in the platform charset to UUID.nameUUIDFromBytes. This gives a version-3 UUID whose
     * 36-character text loses its four dashes, leaving 32 lowercase hex characters. The result
     * depends only on SP_KEY, so it stays the same across calls and app starts.
     */
    private static String getUniqueSafeKey(String SP_KEY, String DEFAULT) {
        // appendHexPair produces uppercase hex, which is lowered here before it becomes the UUID
        // input.
        final String md5 = getMd5ByString(SP_KEY).toLowerCase();
        final String data = TextUtils.isEmpty(md5) ? DEFAULT : md5;
        final UUID mUuid = UUID.nameUUIDFromBytes(data.getBytes());
        String spKey = mUuid.toString().replace("-", "");
        return spKey;
    }

    public static boolean isPremiumUser(){
        // True if any source grants premium: the stored premium result, the backend check, an
        // active free event in PremiumPrefs, or client-side premium. Evaluation stops at the first
        // true term.
        boolean premiumResult = getIabPremiumResult() == RESULT_PREMIUM_SUCCESS
                || isPremiumUserFromBackend()
                || PremiumPrefs.INSTANCE.isFreeEventActive()
                || isClientPremium();
        return premiumResult;
    }

    public static boolean isPremiumUserWithoutBackend(){
        // Only the stored premium result counts here, without the free-event or client flags.
        boolean premiumResult = getIabPremiumResult() == RESULT_PREMIUM_SUCCESS;
        return premiumResult;
    }

    public static boolean isPayingUser() {
        // Uses the plain iab_result entry, not the hashed premium entry, plus the client flag from
        // PremiumPrefs.
        boolean isPaid = getIabResult() == RESULT_SUCCESS
                || PremiumPrefs.INSTANCE.isClientPremium2();
        return isPaid;
    }

    public static void setPremiumRoleRules() {
        // Stores the premium result first, then marks the role state in AppPrefs.
        IabUtils.setIabPremiumResult(IabUtils.RESULT_PREMIUM_SUCCESS);
        AppPrefs.getInstance().setPremiumRoleState(true);
    }

    public static void setCommonRoleRules() {
        IabUtils.setIabPremiumResult(IabUtils.RESULT_FAILED);
        // A NoSuchMethodError from AppPrefs or LayoutIdCache is swallowed, so the premium result
        // written above stays reset even if these calls fail.
        try {
            AppPrefs.getInstance().getPremiumRoleState();
            //PremiumRoleState true ==> false, clear cached layout ids
            AppPrefs.getInstance().setPremiumRoleState(false);
            LayoutIdCache.INSTANCE.clearLayoutIds();
        } catch (NoSuchMethodError noSuchMethodError) {

        }
    }

    /**
     * Returns a constant false, so this term never makes isPremiumUser true.
     */
    public static boolean isPremiumUserFromBackend() {
        return false;
    }

    private static final String KEY_HAD_EVER_BOUGHT_MATERIAL = "HAD_EVER_BOUGHT_MATERIAL";

    public static boolean hadEverBoughtMaterial() {
        // Defaults to true when nothing has been stored.
        return getSharedPreferences().getBoolean(KEY_HAD_EVER_BOUGHT_MATERIAL, true);
    }

    public static void setHadEverBoughtMaterial(boolean state) {
        getSharedPreferences().edit().putBoolean(KEY_HAD_EVER_BOUGHT_MATERIAL, state).apply();
    }

    /**
     * Get ASCII MD5
     */
    private static String getMd5ByString(String string) {
        String md5;
        try {
            // Any failure, including an unsupported encoding, gives null instead of throwing.
            md5 = getMd5ByByte(string.getBytes("UTF-8"));
        } catch (Exception e) {
            md5 = null;
        }
        return md5;
    }

    private static String getMd5ByByte(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        String md5;
        try {
            // Any exception from getInstance or digest gives null. The digest is 16 bytes, so the
            // hex string is 32 characters.
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.reset();
            messagedigest.update(bytes);
            md5 = toHexString(messagedigest.digest());
        } catch (Exception e) {
            md5 = null;
        }
        return md5;
    }

    /**
     * returns the hexString for a byte array
     */
    private static String toHexString(byte src[]) {
        // The caller must pass a non-null array; getMd5ByByte checks this before calling.
        return bufferToHex(src, 0, src.length);
    }

    /**
     * Returns a hex string of <code>length</code> bytes
     * beginning at <code>offset</code>.
     */
    private static String bufferToHex(byte[] bytes, int m, int n) {
        // Two hex characters per byte, so 2 * n fits exactly. m is the start offset and n the
        // count, covering bytes[m] through bytes[m + n - 1].
        StringBuffer stringbuffer = new StringBuffer(2 * n);
        int k = m + n;
        for (int l = m; l < k; l++) {
            appendHexPair(bytes[l], stringbuffer);
        }
        return stringbuffer.toString();
    }

    /**
     * array for give hex digit
     */
    final static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Appends two hexadecimal digits to the given
     * <code>StringBuffer</code>.
     */
    private static void appendHexPair(byte byte0, StringBuffer stringbuffer) {
        // Masking avoids sign extension of negative bytes. For 0xAB (-85), (0xAB & 0xf0) >> 4 = 10
        // gives 'A' and 0xAB & 0xf = 11 gives 'B', appending "AB" in uppercase.
        char c0 = hexDigits[(byte0 & 0xf0) >> 4];
        char c1 = hexDigits[byte0 & 0xf];
        stringbuffer.append(c0);
        stringbuffer.append(c1);
    }

    public static boolean isClientPremium(){
        return PremiumPrefs.INSTANCE.isClientPremium2();
    }

    /***
     * Subscription check
     */

    public static boolean isMonthlySubscription(String sKU) {
        return IabProducts.INSTANCE.getMonthlySkus().contains(sKU);
    }

    public static boolean isYearlySubscription(String sKU) {
        return IabProducts.INSTANCE.getAnnualSkus().contains(sKU);
    }

    /**
     * Checks the inventory's subscription details map, not its purchases, and returns true at the
     * first annual SKU found. A null inventory gives false.
     */
    public static boolean hasYearlySubscription(PurchaseInventory inventory) {
        if (inventory == null) {
            return false;
        }
        for (String annualSkus : IabProducts.INSTANCE.getAnnualSkus()) {
            if (inventory.hasSubscription(annualSkus)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMonthlySubscription(PurchaseInventory inventory) {
        if (inventory == null) {
            return false;
        }
        for (String monthlySkus : IabProducts.INSTANCE.getMonthlySkus()) {
            if (inventory.hasSubscription(monthlySkus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the purchase for the first annual SKU in list order that has one, or null. Unlike
     * hasYearlySubscription, this method needs a non-null inventory.
     */
    public static Purchase getAnyYearPremiumPurchase(PurchaseInventory inventory) {
        for (String annualSku : IabProducts.INSTANCE.getAnnualSkus()) {
            if (inventory.getPurchase(annualSku) != null) {
                return inventory.getPurchase(annualSku);
            }
        }
        return null;
    }

    public static Purchase getAnyMonthPremiumPurchase(PurchaseInventory inventory) {
        for (String mSku : IabProducts.INSTANCE.getMonthlySkus()) {
            if (inventory.getPurchase(mSku) != null) {
                return inventory.getPurchase(mSku);
            }
        }
        return null;
    }

    /**
     * Looks up one fixed intro monthly SKU and returns its purchase or null.
     */
    public static Purchase getAnyMonthIntroPremiumPurchase(PurchaseInventory inventory) {
        if (inventory.getPurchase("com.gallevio.photogrid.join_premium_intro_monthly_399") != null) {
            return inventory.getPurchase("com.gallevio.photogrid.join_premium_intro_monthly_399");
        }
        return null;
    }

    /**
     * Returns fixed price strings for two fixed SKUs. Any other SKU, including null, gets "UNKNOWN
     * SKU - " followed by the SKU, which is not a number.
     */
    public static String getSkuPrice(String sku) {
        if ("com.collagemaker.app.annual".equals(sku)) {
            return "29.99";
        }
        if ("com.collagemaker.app.monthly".equals(sku)) {
            return "3.99";
        }
        return "UNKNOWN SKU - " + sku;
    }

    public IabUtils() {

    }

}
