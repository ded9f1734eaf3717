/*
 * Shows the app's no-network alert and answers connectivity questions from the system services.
 * Every dialog method builds the same title, message and two buttons, using the androidx
 * AlertDialog when the context is an AppCompatActivity and the platform one otherwise; the
 * variants differ in the listeners they attach. Only showNoNetworkDialog uses the static
 * dialogShowing flag and dialogContext, which keep a second dialog from opening while the first
 * one's context is alive. The query methods map the active network to the numeric codes listed
 * above getNetworkType, and isMobileNetwork groups those codes.
 */
package com.bravonex.baselib.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.baselib.R;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.CrashReporter;

import java.lang.ref.WeakReference;

public class NetworkUtils {
    /**
     * Set before the dialog is shown and cleared by its dismiss listener; only showNoNetworkDialog
     * reads or writes it.
     */
    private static boolean dialogShowing = false;
    /**
     * The context the open dialog was shown in. The end of an activity (a turned screen) takes its
     * dialog's window without a dismiss, so the flag counts only while that context is alive.
     */
    private static WeakReference<Context> dialogContext;

    /** 未联网弹窗 */
    public static void showNoNetworkDialog(final Context context) {
        // Example: a dialog still flagged in activity A blocks a call from any context, even
        // activity B, until it is dismissed or A is destroyed or collected.
        Context shownIn = dialogContext == null ? null : dialogContext.get();
        if(dialogShowing && shownIn != null && !(shownIn instanceof Activity && ((Activity) shownIn).isDestroyed())){
            return;
        }
        // This is set before the callee's null check, so a null context leaves the flag true, but
        // the weak reference to null lets the next call through.
        dialogShowing = true;
        dialogContext = new WeakReference<>(context);
        // The flag is reset only on dismiss. If show() throws, later calls in the same context will
        // keep returning early.
        showNoNetworkDialogWithDismiss(context, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        }, null);
    }

    /**
     * Only dismissListener learns when the dialog closes; it fires for either button, a back press
     * or an outside touch, since each ends in a dismiss. The androidx branch catches and reports
     * failures of show() and of opening settings, and the platform branch does not catch them.
     */
    public static void showNoNetworkDialogWithDismiss(final Context context, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnKeyListener keyListener) {
        if (null == context) {
            return;
        }
        // An androidx dialog needs an AppCompat theme, so any other context gets the platform
        // dialog.
        if (!(context instanceof AppCompatActivity)) { // 如果context不是androidx的页面
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setOnKeyListener(keyListener);

            builder.setTitle(context.getString(R.string.photo_deliaf_tcennoc_esab))
                    .setMessage(context.getString(R.string.photo_tsaot_noitcennoc_krowten_on_esab))
                    .setPositiveButton(context.getString(R.string.photo_gnittes_esab),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 跳轉至系統網路設定介面
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    context.startActivity(intent);
                                }
                            }).setNegativeButton(context.getString(R.string.photo_lecnac_esab), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing here fires the dismissListener set below.
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setOnKeyListener(keyListener);

            builder.setTitle(context.getString(R.string.photo_deliaf_tcennoc_esab))
                    .setMessage(context.getString(R.string.photo_tsaot_noitcennoc_krowten_on_esab)) /*setView(..) if arg is a View*/
                    .setPositiveButton(context.getString(R.string.photo_gnittes_esab),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 跳轉至系統網路設定介面
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    try {
                                        context.startActivity(intent);
                                    }catch (Exception e){
                                        CrashReporter.reportException(e);
                                    }
                                }
                            }).setNegativeButton(context.getString(R.string.photo_lecnac_esab), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(dismissListener);
            try {
                // A failing show() is reported instead of thrown, and the dismiss listener then
                // never runs.
                dialog.show();
            }catch (Exception e){
                CrashReporter.reportException(e);
            }
        }
    }

    /** 未联网弹窗 */
    public static void showNoNetworkDialogWithClick(final Context context, final DialogInterface.OnClickListener clickListener) {
        // The listener hears only the negative button; the positive button always opens Wi-Fi
        // settings.
        showNoNetworkDialogWithKey(context, clickListener, null);
    }

    /**
     * No dismiss listener is attached, so this variant never touches dialogShowing, and neither
     * branch guards show() with a try.
     */
    public static void showNoNetworkDialogWithKey(final Context context, final DialogInterface.OnClickListener clickListener, DialogInterface.OnKeyListener keyListener) {
        if (null == context) {
            return;
        }

        if (!(context instanceof AppCompatActivity)) { // 如果context不是androidx的页面
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setOnKeyListener(keyListener);
            builder.setTitle(context.getString(R.string.photo_deliaf_tcennoc_esab))
                    .setMessage(context.getString(R.string.photo_tsaot_noitcennoc_krowten_on_esab))
                    .setPositiveButton(context.getString(R.string.photo_gnittes_esab),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 跳轉至系統網路設定介面
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    context.startActivity(intent);
                                }
                            }).setNegativeButton(context.getString(R.string.photo_lecnac_esab), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dismiss() runs before clickListener, so the listener sees an already closed
                    // dialog, with which set to the negative button constant.
                    dialog.dismiss();
                    if (null != clickListener) {
                        clickListener.onClick(dialog, which);
                    }
                }
            });

            // The dialog is created and shown in one call and no reference is kept, so callers
            // cannot dismiss it themselves.
            builder.show();
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setOnKeyListener(keyListener);

            builder.setTitle(context.getString(R.string.photo_deliaf_tcennoc_esab))
                    .setMessage(context.getString(R.string.photo_tsaot_noitcennoc_krowten_on_esab)) /*setView(..) if arg is a View*/
                    .setPositiveButton(context.getString(R.string.photo_gnittes_esab),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 跳轉至系統網路設定介面
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    context.startActivity(intent);
                                }
                            }).setNegativeButton(context.getString(R.string.photo_lecnac_esab), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (null != clickListener) {
                        clickListener.onClick(dialog, which);
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Here the caller decides both buttons' actions; unlike the other variants, nothing opens the
     * settings screen unless onPositive does so.
     */
    public static void showNetworkDialogWithButtons(final Context context,
                                                    final DialogInterface.OnClickListener onPositive,
                                                    final DialogInterface.OnClickListener onNegative) {
        showNetworkDialogFull(context, onPositive, onNegative, null);
    }

    /**
     * A null listener leaves that button with the default behaviour of just closing the dialog.
     */
    public static void showNetworkDialogFull(final Context context,
                                             final DialogInterface.OnClickListener onPositive,
                                             final DialogInterface.OnClickListener onNegative,
                                             DialogInterface.OnKeyListener keyListener) {
        if (null == context) {
            return;
        }
        if (!(context instanceof AppCompatActivity)) { // 如果context不是androidx的页面
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setOnKeyListener(keyListener);
            builder.setTitle(context.getString(R.string.photo_deliaf_tcennoc_esab))
                    .setMessage(context.getString(R.string.photo_tsaot_noitcennoc_krowten_on_esab))
                    .setPositiveButton(context.getString(R.string.photo_gnittes_esab), onPositive)
                    .setNegativeButton(context.getString(R.string.photo_lecnac_esab), onNegative)
                    .show();
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setOnKeyListener(keyListener);
            builder.setTitle(context.getString(R.string.photo_deliaf_tcennoc_esab))
                    .setMessage(context.getString(R.string.photo_tsaot_noitcennoc_krowten_on_esab)) /*setView(..) if arg is a View*/
                    .setPositiveButton(context.getString(R.string.photo_gnittes_esab), onPositive)
                    .setNegativeButton(context.getString(R.string.photo_lecnac_esab), onNegative).show();
        }
    }

    /**
     * 检测当前网络是否可用；
     */
    public static boolean isNetworkConnected(Context context) {
        // Counts any network in the CONNECTED state, not only the active one, so it can return
        // true while getNetworkType reports 4.
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            // An Activity is swapped for its application context before the service lookup; other
            // contexts are used as given.
            context = context.getApplicationContext();
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] netInfo;
        try {
            // A failing lookup is reported to CrashReporter and treated as offline.
            netInfo = cm.getAllNetworkInfo();
        } catch (Exception e) {
            CrashReporter.reportException(e);
            return false;
        }
        if (netInfo != null) {
            for (NetworkInfo ni : netInfo) {
                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检测当前网络是否可用；
     */
    public static boolean isNetworkAvailable() {
        // Uses the global application, so no caller context is needed; it throws if
        // TheApplication.getApplication() returns null.
        return isNetworkConnected(TheApplication.getApplication().getApplicationContext());
    }

    /*
     * 0:获取失败 1:2G 2:3G 3:Wifi 4:无网络或其他网络 5:4G
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            // Example: a connected mobile network with subtype HSPA returns 2. A connected Wi-Fi
            // network whose WifiManager reports no IP address, or a mobile subtype in none of the
            // three lists, falls through to 4, as does a null active network. Any exception, such
            // as from a null ConnectivityManager, gives 0, as does a null context.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return 4;
            }
            if (networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (isWifiConnected(context)) {
                        return 3;
                    }
                } else {
                    int type = networkInfo.getSubtype();
                    if (is2GNetwork(type)) {
                        return 1;
                    } else if (is3GNetwork(type)) {
                        return 2;
                    } else if (isLteNetwork(type)) {
                        return 5;
                    }
                }
                return 4;
            } else {
                return 4;
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * These subtypes count as 2G; any other value, including NETWORK_TYPE_UNKNOWN, gives false.
     */
    public static boolean is2GNetwork(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
        }
        return false;
    }

    private static boolean is3GNetwork(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only LTE maps to code 5; radio types missing from all three lists end up as 4 in
     * getNetworkType.
     */
    private static boolean isLteNetwork(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Requires Wi-Fi to be enabled and an IPv4 address other than 0, which getIpAddress returns
     * while not associated; a missing WifiInfo counts as 0.
     */
    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return manager.isWifiEnabled() && ip != 0;
    }

    /** 是否是移动网络（2G/3G/4G） */
    public static boolean isMobileNetwork(Context context) {
        // Codes 1, 2 and 5 are the cellular ones; 0, 3 and 4 give false.
        int type = getNetworkType(context);
        return type == 1 || type == 2 || type == 5;
    }

    /**
     * Acts only on API level 8 or lower. It sets a JVM-wide property, so it affects every later
     * HttpURLConnection in the process.
     */
    public static void disableKeepAliveOnOldDevices() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
