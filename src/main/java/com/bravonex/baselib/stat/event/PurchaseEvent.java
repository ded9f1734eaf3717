/*
 * Reports a purchase-page event with its source, SKUs, stay time and error code, plus values
 * derived from the source and from remote config. The static report methods fill in defaults and
 * funnel into reportFull. reportFull reads a prediction value from remote config, sends the event,
 * and logs the same fields to AnalyticsTracker. Splash sources 16 to 21 and 27 get special
 * handling in the constructor, getPayPop and getPosition, so that set must match in all three
 * places.
 */
package com.bravonex.baselib.stat.event;

import com.bravonex.baselib.config.AnalyticsTracker;
import com.bravonex.baselib.config.RemoteConfig;
import com.bravonex.baselib.config.RemoteConfigManager;
import com.bravonex.baselib.config.RemoteConfigUtils;

public class PurchaseEvent extends BaseReport {
    private byte operation;
    private byte source;
    private String maUid;
    private byte maCat;
    private byte toolSource;
    private int staytime;
    private String skuAnnual;
    private String skuMonthly;
    private int errorCode;
    private byte firebaseConfig;
    /**
     * The constructor always overwrites this default with its argument.
     */
    private byte pageSwitch = 0;
    private int splashCountdown;
    private String splashUrl;

    public PurchaseEvent(byte operation, byte source, String maUid, byte maCat, byte toolSource,
                         int staytime, String skuAnnual, String skuMonthly, int errorCode,
                         byte firebaseConfig, byte pageSwitch) {
        this.operation = operation;
        this.source = source;
        // maUid and the SKU strings are stored as given; a null one prints as "null" in toString.
        this.maUid = maUid;
        this.maCat = maCat;
        this.toolSource = toolSource;
        this.staytime = staytime;
        this.skuAnnual = skuAnnual;
        this.skuMonthly = skuMonthly;
        this.errorCode = errorCode;
        this.firebaseConfig = firebaseConfig;
        // 999 is what every non-splash source reports; splash sources replace it with the remote
        // countdown, which is read once here at construction.
        splashCountdown = 999;
        this.pageSwitch = pageSwitch;
        if (source == 16 || source == 17 || source == 18 || source == 19 || source == 20 || source == 21 || source == 27) {
            splashCountdown = RemoteConfigUtils.getSplashCountdown();
        }
        // The default branch sits first but still runs only when no case matches, so a pay_cta
        // outside 0 to 2 gives "error"; values 0, 1 and 2 give page_a, page_b and page_c.
        switch (RemoteConfig.INSTANCE.getPay_cta()) {
            default:
                splashUrl = "error";
                break;
            case 0:
                splashUrl = "page_a";
                break;
            case 1:
                splashUrl = "page_b";
                break;
            case 2:
                splashUrl = "page_c";
                break;
        }
    }

    @Override
    public String toString() {
        // pay_pop, feature and position are worked out from source every time this runs, so
        // pay_pop reflects remote config when the string is built, unlike splash_countdown, which
        // was fixed at construction.
        return "operation=" + operation +
                "&source=" + source +
                "&ma_uid=" + maUid +
                "&ma_cat=" + maCat +
                "&tool_source=" + toolSource +
                "&staytime=" + staytime +
                "&sku_annual=" + skuAnnual +
                "&sku_monthly=" + skuMonthly +
                "&errorcode=" + errorCode +
                "&firebase_config=" + firebaseConfig +
                "&pay_pop=" + getPayPop() +
                "&splash_url=" + splashUrl +
                "&splash_countdown=" + splashCountdown +
                "&feature=" + getFeature(source) +
                "&position=" + getPosition(source) +
                "&page_switch=" + pageSwitch;
    }

    /**
     * Each shortcut fills defaults and calls the next: report uses tool_source -1;
     * reportWithToolSource adds stay time 0, empty SKUs and page_switch 0; reportWithStayTime adds
     * error code 0.
     */
    public static void report(byte operation, byte source, String maUid, byte maCat) {
        reportWithToolSource(operation, source, maUid, maCat, (byte) -1);
    }

    public static void reportWithToolSource(byte operation, byte source, String maUid, byte maCat, byte toolSource) {
        reportWithStayTime(operation, source, maUid, maCat, toolSource, 0, "", "", (byte) 0);
    }

    public static void reportWithSkus(byte operation, byte source, String maUid, byte maCat, byte toolSource, String skuAnnual, String skuMonthly, byte pageSwitch) {
        reportWithStayTime(operation, source, maUid, maCat, toolSource, 0, skuAnnual, skuMonthly, pageSwitch);
    }

    /**
     * Goes straight to reportFull with stay time 0 and keeps the given error code.
     */
    public static void reportWithSkusAndError(byte operation, byte source, String maUid, byte maCat, byte toolSource, String skuAnnual, String skuMonthly, int errorCode, byte pageSwitch) {
        reportFull(operation, source, maUid, maCat, toolSource, 0, skuAnnual, skuMonthly, errorCode, pageSwitch);
    }

    public static void reportWithStayTime(byte operation, byte source, String maUid, byte maCat, byte toolSource, int staytime, String skuAnnual, String skuMonthly, byte pageSwitch) {
        reportFull(operation, source, maUid, maCat, toolSource, staytime, skuAnnual, skuMonthly, 0, pageSwitch);
    }

    public static void reportFull(byte operation, byte source, String maUid, byte maCat, byte toolSource, int staytime, String skuAnnual, String skuMonthly, int errorCode, byte pageSwitch) {
        // The remote value is a long narrowed to a byte, keeping only its low eight bits: 1 stays
        // 1, but 300 would become 44.
        byte fireConfig = (byte) RemoteConfigManager.getInstance().getLong("purchase_prediction_and");
        PurchaseEvent purchase = new PurchaseEvent(operation, source, maUid, maCat, toolSource, staytime, skuAnnual, skuMonthly, errorCode, fireConfig, pageSwitch);
        purchase.send();

        // The analytics call gets the same values except page_switch and runs after the stat event
        // is sent.
        AnalyticsTracker.getInstance().logPremiumPlan(operation, source, maUid, maCat, toolSource, staytime, skuAnnual, skuMonthly, errorCode, fireConfig);
    }

    /**
     * Only splash sources read the pay-pop value from remote config, narrowed to a byte; all other
     * sources report 0.
     */
    private byte getPayPop() {
        byte popFlag = 0;
        switch (source) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 27:
                popFlag = (byte) RemoteConfigUtils.getSplashPayPop();
                break;
        }

        return popFlag;
    }

    /**
     * Takes source as a parameter, but toString passes the field, so both hold the same value; any
     * source not listed, such as 8, 15 or 31, gives -1.
     */
    private byte getPosition(byte source) {
        byte index = -1;
        switch (source) {
            case 2:
            case 12:
            case 30:
            case 32:
            case 66:
            case 67:
            case 70:
            case 71:
            case 72:
            case 73:
                index = 2;
                break;
            case 10:
            case 44:
            case 57:
            case 60:
                index = 3;
                break;
            case 3:
            case 5:
            case 9:
            case 11:
            case 24:
            case 28:
            case 29:
            case 33:
            case 36:
            case 42:
            case 45:
            case 47:
            case 48:
            case 50:
            case 53:
            case 54:
            case 55:
            case 56:
            case 58:
            case 59:
            case 63:
            case 64:
            case 65:
                index = 4;
                break;
            case 6:
            case 13:
            case 14:
            case 35:
                index = 5;
                break;
            case 1:
            case 22:
            case 23:
            case 43:
                index = 6;
                break;
            case 4:
            case 7:
            case 52:
                index = 7;
                break;
            case 26:
                // depends on the category that triggered the purchase page
                switch (maCat) {
                    // For example, source 26 with ma_cat 3 gives position 4, and with ma_cat 2
                    // gives 6.
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        index = 4;
                        break;
                    default:
                        index = 6;
                        break;
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 27:
                // Splash sources all get position 1, and getFeature gives them feature 1.
                index = 1;
                break;
            case 25:
                index = 8;
                break;
            case 37:
            case 38:
            case 39:
                index = 9;
                break;
            case 34:
                index = 10;
                break;
        }
        return index;
    }

    /**
     * Unlisted sources such as 8, 15 or 31 give -1; source 26 gives feature 2 whatever ma_cat is,
     * while its position depends on ma_cat.
     */
    private byte getFeature(byte source) {
        byte feature = -1;
        switch (source) {
            case 1:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 33:
            case 38:
            case 39:
            case 42:
            case 43:
            case 44:
            case 47:
            case 48:
            case 53:
            case 54:
            case 55:
            case 70:
            case 71:
            case 72:
            case 73:
                feature = 2;
                break;
            case 3:
            case 5:
            case 7:
            case 35:
            case 37:
            case 50:
            case 52:
            case 57:
                feature = 3;
                break;
            case 2:
            case 4:
            case 9:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 27:
            case 30:
            case 32:
            case 34:
            case 66:
            case 67:
                feature = 1;
                break;
            case 36:
            case 45:
            case 63:
            case 64:
                feature = 4;
                break;
            case 6:
            case 10:
            case 11:
                feature = 5;
                break;
            case 56:
                feature = 6;
                break;
            case 58:
            case 59:
                feature = 7;
                break;
            case 60:
                feature = 8;
                break;
            case 65:
                feature = 9;
                break;
        }
        return feature;
    }
}
