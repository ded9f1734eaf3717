/*
 * Builds the share-target row shown on a result card and sends the current image or video to
 * whichever app the user taps. The constructor picks one preference list by SIM country code, or
 * by device locale when that code gives no match, and by a remote A/B value. It keeps only the
 * entries this device can serve and always appends a "more" entry at the end. bindView lays those
 * entries out in up to two rows of five, and each tap goes through shareTo, which builds an
 * ACTION_SEND intent and starts it either directly or after a media scan. The "more" entry opens
 * ShareDialog, which lists every activity that accepts the share intent, and the scanner field is
 * shared between scanAndShare and release.
 */
package com.bravonex.app.cloud.share.newshare.sharecards;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.FakeShareActivity;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.cloud.share.newshare.ShareSession;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.infoc.report.EditStatsReport;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.AppUtilsKt;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.FooterViewHolder;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.DeviceInfo;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.hlistview.AbsHListView;
import com.bravonex.baselib.ui.dialog.FullScreenDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareTargetList implements PreviewCardHolder.CardSelectListener, CardContract {

    /**
     * Each table has three rows, indexed by rightButtonType, and each row lists target keys in
     * display order. A key is a package name, except "MMS", which stands for the default SMS app,
     * "com.instagram.android_story", which is served by the base package, and
     * "com.tencent.mm_friends", which is mapped to weChatPackageName. A key only shows up if it is
     * also a key of iconResByPackage.
     */
    private static final String[][] defaultShareTargets = {
        {
        	"com.instagram.android",
        	"com.whatsapp",
        	"com.facebook.lite",
            "MMS",
        	"com.google.android.gm",
        	"com.facebook.orca",
        	"com.snapchat.android",
            "com.twitter.android"
        },
        {
            "com.whatsapp",
            "com.instagram.android",
        	"jp.naver.line.android",
        	"com.google.android.gm",
            "MMS",
        	"com.facebook.orca",
        	"com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
        {
            "com.whatsapp",
            "com.instagram.android_story",
        	"com.facebook.orca",
            "com.instagram.android",
            "MMS",
        	"jp.naver.line.android",
        	"com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
    };
    
    /**
     * Chosen when the SIM country code is 724, or when that code matches no branch and the locale
     * country is "BR".
     */
    private static final String[][] brazilShareTargets = {
        {
            "com.instagram.android",
            "com.whatsapp",
            "com.facebook.lite",
            "com.facebook.orca",
            "com.google.android.gm",
            "com.snapchat.android",
            "MMS"
        },
        {
            "com.whatsapp",
            "com.instagram.android",
            "com.google.android.gm",
            "jp.naver.line.android",
            "MMS",
            "com.facebook.orca",
            "com.snapchat.android",
            "com.viber.voip",
            "com.twitter.android",
            "com.facebook.lite",
            "com.bbm", //Blackberry
            "com.tencent.mobileqq",
            "com.tencent.mm"
        },
        {
            "com.whatsapp",
            "com.instagram.android_story",
            "com.facebook.orca",
            "com.instagram.android",
            "jp.naver.line.android",
            "com.google.android.gm",
            "MMS",
            "com.snapchat.android",
            "com.viber.voip",
            "com.twitter.android",
            "com.facebook.lite",
            "com.bbm", //Blackberry
            "com.tencent.mobileqq",
            "com.tencent.mm"
        },
    };

    /**
     * Chosen when the SIM country code is 515, or when that code matches no branch and the locale
     * country is "PH".
     */
    private static final String[][] philippinesShareTargets = {
        {
            "com.instagram.android",
            "com.whatsapp",
            "com.facebook.lite",
            "com.facebook.orca",
            "com.snapchat.android",
            "com.viber.voip",
            "com.google.android.gm",
            "MMS"
        },
        {
            "com.instagram.android",
            "com.whatsapp",
        	"com.viber.voip",
        	"com.google.android.gm",
            "MMS",
			"com.snapchat.android",
        	"com.facebook.orca",
        	"jp.naver.line.android",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
        {
            "com.whatsapp",
            "com.instagram.android_story",
        	"com.facebook.orca",
        	"com.viber.voip",
            "com.instagram.android",
        	"com.google.android.gm",
            "MMS",
        	"com.snapchat.android",
        	"jp.naver.line.android",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
    };

    
    /**
     * Chosen when the SIM country code is 510, or when the locale country is "ID". Row 0 is the
     * only row in any table that lists "com.path".
     */
    private static final String[][] indonesiaShareTargets = {
        {
            "com.instagram.android",
            "com.whatsapp",
            "com.facebook.lite",
            "com.bbm", //Blackberry
        	"jp.naver.line.android",
        	"com.facebook.orca",
            "com.path",
            "MMS"
        },
        {
            "com.whatsapp",
            "com.instagram.android",
        	"jp.naver.line.android",
        	"com.google.android.gm",
            "MMS",
        	"com.facebook.orca",
        	"com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
        {
            "com.whatsapp",
            "com.instagram.android_story",
        	"com.facebook.orca",
        	"com.instagram.android",
        	"jp.naver.line.android",
        	"com.google.android.gm",
            "MMS",
        	"com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
    };
    
    /**
     * Chosen when the SIM country code is 466, or when that code matches no branch and the locale
     * country is "TW".
     */
    private static final String[][] taiwanShareTargets = {
        {
            "com.instagram.android",
            "com.whatsapp",
            "com.facebook.lite",
        	"jp.naver.line.android",
        	"com.facebook.orca",
        	"com.google.android.gm",
            "com.tencent.mm",
            "MMS"
        },
        {
            "com.instagram.android",
            "com.whatsapp",
            "jp.naver.line.android",
            "com.tencent.mm",
            "com.google.android.gm",
            "com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
            "MMS",
        	"com.viber.voip"
        },
        {
        	"jp.naver.line.android",
        	"com.instagram.android_story",
        	"com.facebook.orca",
        	"com.instagram.android",
        	"com.tencent.mm",
        	"MMS",
        	"com.snapchat.android",
        	"com.google.android.gm",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq",
        	"com.tencent.mm"
        },
    };

    /**
     * Chosen when the SIM country code is 460 or 461, or when the locale country is "CN". Row 0 is
     * the only row in any table that lists "com.tencent.mm_friends" or "com.sina.weibo".
     */
    private static final String[][] chinaShareTargets = {
        {
			"com.instagram.android",
			"com.whatsapp",
			"com.tencent.mm",
			"com.tencent.mm_friends",
			"com.tencent.mobileqq",
			"com.sina.weibo",
			"com.snapchat.android",
            "MMS"
        },
        {
        	"com.tencent.mm",
        	"com.instagram.android",
            "com.whatsapp",
            "com.tencent.mobileqq",
        	"jp.naver.line.android",
        	"com.google.android.gm",
            "MMS",
        	"com.facebook.orca",
        	"com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm" //Blackberry
        },
        {
        	"com.tencent.mm",
        	"com.instagram.android_story",
            "com.whatsapp",
            "com.instagram.android",
        	"jp.naver.line.android",
        	"com.google.android.gm",
            "MMS",
        	"com.facebook.orca",
        	"com.snapchat.android",
        	"com.viber.voip",
        	"com.twitter.android",
        	"com.facebook.lite",
        	"com.bbm", //Blackberry
        	"com.tencent.mobileqq"
        },
    };
    
    /**
     * Chosen when the SIM country code is 316 or any value from 310 to 314, or when the locale
     * country is "US".
     */
    private static final String[][] usShareTargets = {
        {
			"com.instagram.android",
			"com.whatsapp",
			"com.facebook.orca",
			"MMS",
			"com.snapchat.android",
			"com.google.android.gm",
			"com.twitter.android",
			"com.facebook.lite"
        },
        {
			"com.instagram.android",
        	"com.facebook.lite",
			"MMS",
			"com.whatsapp",
			"com.google.android.gm",
			"jp.naver.line.android",
			"com.facebook.orca",
			"com.snapchat.android",
			"com.twitter.android",
			"com.viber.voip",
			"com.bbm",	//Blackberry
			"com.tencent.mm",
			"com.tencent.mobileqq"
        },
        {
			"com.instagram.android",
			"com.instagram.android_story",
			"com.facebook.orca",
			"com.facebook.lite",
			"MMS",
			"com.whatsapp",
			"com.google.android.gm",
			"jp.naver.line.android",
			"com.snapchat.android",
			"com.twitter.android",
			"com.viber.voip",
			"com.bbm",	//Blackberry
			"com.tencent.mm",
			"com.tencent.mobileqq"
        },
    };
    
    /**
     * Chosen when the SIM country code is 520, or when that code matches no branch and the locale
     * country is "TH".
     */
    private static final String[][] thailandShareTargets = {
    	{
			"com.instagram.android",
			"com.whatsapp",
        	"com.facebook.lite",
			"com.facebook.orca",
			"jp.naver.line.android",
			"com.google.android.gm",
			"com.tencent.mm",
			"MMS"
    	},
    	{
			"jp.naver.line.android",
			"com.instagram.android",
			"com.whatsapp",
			"com.google.android.gm",
			"jp.naver.line.android",
			"com.facebook.orca",
			"com.snapchat.android",
			"com.twitter.android",
			"com.viber.voip",
			"com.facebook.lite",
			"com.bbm",	//Blackberry
			"com.tencent.mm"
    	},
    	{
			"jp.naver.line.android",
			"com.instagram.android_story",
			"com.facebook.orca",
			"com.whatsapp",
			"com.instagram.android",
			"com.google.android.gm",
			"MMS",
			"com.snapchat.android",
			"com.twitter.android",
			"com.viber.voip",
			"com.facebook.lite",
			"com.bbm",	//Blackberry
			"com.tencent.mm",
			"com.tencent.mobileqq"
    	}
    };
    
    /**
     * Class names that handleKnownTarget compares against ResolveInfo entries from the dialog, or
     * that scanAndShare sets as explicit components.
     */
    private static final String fbComposerAliasClass = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
    private static final String messengerShareHandlerClass = "com.facebook.messenger.intents.ShareIntentHandler";
    private static final String instagramShareHandlerClass = "com.instagram.android.activity.ShareHandlerActivity";
    private static final String lineSelectChatClass = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    private static final String lineSelectChatLaunchClass = "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";
    private static final String snapchatLandingClass = "com.snapchat.android.LandingPageActivity";
    private static final String twitterComposerClass = "com.twitter.android.composer.ComposerShareActivity ";
    private static final String whatsappContactPickerClass = "com.whatsapp.ContactPicker";
    /**
     * The first key below is a real package; the second is only a target key, and
     * buildWeChatIntent still sends its intent to weChatPackageName, but with the timeline class
     * instead of the image class.
     */
    private static final String weChatPackageName = "com.tencent.mm";
    private static final String weChatFriendPackageName = "com.tencent.mm_friends";
    private static final String weChatImgUIClass = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String weChatTimeLineUIClass = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    /**
     * Added after a string resource as the MMS message text; the leading newline puts it on a line
     * of its own.
     */
    private static final String mmsDoneOpenNowUrl = "\nhttps://media.share.example/common/redirect/app-track?app_mms_gp";
    /**
     * Added after a string resource as the text sent to "com.whatsapp"; the leading space keeps it
     * apart from that text.
     */
    private static final String whatsappUrl = " https://media.share.example/common/redirect/app-track?app_whatsapp";
    /**
     * Both the constructor's video filter and sendToPackage's video check match against this key.
     */
    private static final String snapchatPackageName = "com.snapchat.android";

    /**
     * Entries from this package are removed from the list ShareDialog shows.
     */
    private static final String securityPackage = "com.cleanmaster.security";

    /**
     * When true, the constructor keeps at most three available targets and bindView draws at most
     * five cells.
     */
    private boolean limited = true;

    /**
     * The remote A/B value, clamped: 0, 1 and 2 are kept and 3 or more becomes 0. It picks the row
     * in every target table and the title variant in bindView.
     */
    private final int rightButtonType;

    private byte state = 0;
    
    
    /**
     * Ordered entries that bindView draws. After the constructor runs, the last entry is always
     * "more".
     */
    private List<ShareTarget> shareTargets = new ArrayList<>();

    /**
     * The two cell rows, fetched again from the holder each time bindView runs.
     */
    private LinearLayout[] itemRows = new LinearLayout[2];
    
    private Context context;

    private ShareInfo shareItem;

    /**
     * Icon resource for each target key. The constructor's loop also uses it as its allow-list, so
     * a key with no icon here is never shown.
     */
    private Map<String, Integer> iconResByPackage = new HashMap<>();

    /**
     * Makes bindView use 46dp instead of 40dp for the spacer height.
     */
    private boolean wideLayout;

    /**
     * Last position passed to onCardSelected.
     */
    private int position =0;


    /**
     * Assigned in bindView from the holder's views.
     */
    private TextView titleText;

    private TextView earnPointText;


    /**
     * The icon map is filled first because the selection loop below checks each key against it.
     */
    public ShareTargetList(Context context, ShareInfo shareitem, boolean limited, boolean wideLayout) {
        this.context = context;
        this.shareItem = shareitem;
        this.limited = limited;
        this.wideLayout = wideLayout;

        iconResByPackage.put("com.bbm", R.drawable.photo_yrrebkcalb_ci);
        iconResByPackage.put("MMS", R.drawable.photo_smm_ci);
        iconResByPackage.put("com.facebook.lite", R.drawable.photo_etil_bf_ci);
        iconResByPackage.put("com.facebook.orca", R.drawable.photo_regnessem_ci);
        iconResByPackage.put("com.google.android.gm", R.drawable.photo_liamg_ci);
        iconResByPackage.put("com.instagram.android", R.drawable.photo_margatsni_ci);
        iconResByPackage.put("com.instagram.android_story", R.drawable.photo_margatsni_ci);
        iconResByPackage.put("jp.naver.line.android", R.drawable.photo_enil_ci);
        iconResByPackage.put("com.path", R.drawable.photo_htap_ci);
        iconResByPackage.put("com.tencent.mobileqq", R.drawable.photo_qq_ci);
        iconResByPackage.put("com.snapchat.android", R.drawable.photo_tahcpans_ci);
        iconResByPackage.put("com.twitter.android", R.drawable.photo_rettiwt_ci);
        iconResByPackage.put("com.viber.voip", R.drawable.photo_rebiv_ci);
        iconResByPackage.put("com.tencent.mm", R.drawable.photo_tahcew_ci);
        iconResByPackage.put("com.tencent.mm_friends", R.drawable.photo_tnemom_tahcew_ci);
        iconResByPackage.put("com.sina.weibo", R.drawable.photo_obiew_ci);
        iconResByPackage.put("com.whatsapp", R.drawable.photo_llacstahw_ci);

        // A missing or non-numeric code makes parseInt throw NumberFormatException, which leaves
        // mccValue at 0, so the locale branch decides.
        String mcc = DeviceInfo.getSimOperatorMcc(context);
        int mccValue = 0;
        try {
            mccValue = Integer.parseInt(mcc);
        } catch (NumberFormatException ignored) {
        	
        }
        int abTestValue = RemoteConfigUtils.getNewResultPageTextAbTest();
        // Example: a remote value of 2 selects row 2 of whichever table is chosen; a value of 5
        // falls back to row 0.
        rightButtonType = abTestValue < 3 ? abTestValue : 0;
        String[] targetPackageList = null;
        Logger.debug("mccInt = " + mccValue);
        // Country code checks run before any locale check, so the SIM country wins whenever its
        // code is listed here.
        if (mccValue == 460 || mccValue == 461) {
        	targetPackageList = chinaShareTargets[rightButtonType];
        } else if (mccValue == 316) {
        	targetPackageList = usShareTargets[rightButtonType];
        } else if (mccValue == 310 || mccValue == 311 || mccValue == 312 || mccValue == 313 || mccValue == 314) {
        	targetPackageList = usShareTargets[rightButtonType];
        } else if (mccValue == 466) {
        	targetPackageList = taiwanShareTargets[rightButtonType];
        } else if (mccValue == 520) {
        	targetPackageList = thailandShareTargets[rightButtonType];
        } else if (mccValue == 510) {
        	targetPackageList = indonesiaShareTargets[rightButtonType];
        } else if (mccValue == 724) {
        	targetPackageList = brazilShareTargets[rightButtonType];
        } else if (mccValue == 515) {
        	targetPackageList = philippinesShareTargets[rightButtonType];
        } else {
        	// Starts from the default Locale's country, then switches to the first entry of the
        	// LocaleListCompat list when that list is not empty. Any country not named in the
        	// switch gets defaultShareTargets.
        	String country = Locale.getDefault().getCountry();
            LocaleListCompat locales = LocaleListCompat.getDefault();
			if (locales.size() > 0) {
				country = locales.get(0).getCountry();
			}
            switch (country) {
				case "US":
					targetPackageList = usShareTargets[rightButtonType];
					break;
				case "TW":
					targetPackageList = taiwanShareTargets[rightButtonType];
                    break;
				case "CN":
					targetPackageList = chinaShareTargets[rightButtonType];
                    break;
				case "TH":
					targetPackageList = thailandShareTargets[rightButtonType];
                    break;
				case "ID":
					targetPackageList = indonesiaShareTargets[rightButtonType];
                    break;
				case "BR":
					targetPackageList = brazilShareTargets[rightButtonType];
                    break;
				case "PH":
					targetPackageList = philippinesShareTargets[rightButtonType];
                    break;
				default:
					targetPackageList = defaultShareTargets[rightButtonType];
                    break;
			}
        }
        // This local list shadows the field. It is copied into the field after the loop so that
        // "more" can be appended last.
        List<ShareTarget> shareTargets = new ArrayList<>();
        boolean hasFacebook = false;

        for (int i = 0; i < targetPackageList.length; i++) {
            String packageName = targetPackageList[i];
            // Keys missing from the map would get 0 here, but the containsKey check below skips
            // them anyway.
            int iconRes = iconResByPackage.get(packageName) == null ? 0 : iconResByPackage.get(packageName);
            // These targets are skipped for video
            if (this.shareItem.isVideo()) {
                // Maps the four keys that cannot take a video to a case number. Any other key
                // keeps -1 and passes through the second switch without being skipped.
                int condition = -1;
                switch (packageName) {
                    case snapchatPackageName:
                        condition = 0;
                        break;
                    case "MMS":
                        condition = 1;
                        break;
                    case "com.sina.weibo":
                        condition = 2;
                        break;
                    case weChatFriendPackageName:
                        condition = 3;
                        break;
                }
                switch (condition) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        continue;
                }
            }
            // A key gets in one of three ways: a WeChat key only when its explicit WeChat
            // component resolves; "MMS" always, or any package that is installed; or the story key
            // when the base Instagram package is installed.
            if (iconResByPackage.containsKey(packageName)) {
                if ((weChatPackageName.equals(packageName) || weChatFriendPackageName.equals(packageName))
                        && DialogUtils.canHandleIntent(this.context, buildWeChatIntent(this.shareItem, packageName))) {
                    shareTargets.add(createShareTarget(packageName, iconRes));
                } else if ("MMS".equals(packageName) || DialogUtils.isAppInstalled(this.context, packageName)) {
                    ShareTarget shareTarget = createShareTarget(packageName, iconRes);

                    if ("com.facebook.katana".equalsIgnoreCase(targetPackageList[i])) {
                        hasFacebook = true;
                    }
                    //Remove duplicate share target
                    if (hasFacebook && shareTarget.packageName.equalsIgnoreCase("com.facebook.lite")) {
                        continue;
                    }
                    shareTargets.add(shareTarget);
                } else if ("com.instagram.android_story".equals(packageName) && DialogUtils.isAppInstalled(this.context, "com.instagram.android")) {
                    shareTargets.add(createShareTarget(packageName, iconRes));
                }

                // Checked after each key, so a limited list holds at most three real targets.
                // Example: with five matching apps installed, only the first three in table order
                // are kept.
                if (this.limited && shareTargets.size() >= 3) {
                    break;
                }
            }
        }
        // Records how many real targets were kept; the "more" entry is not counted.
        ShareSession.getInstance().setStep(shareTargets.size());
        this.shareTargets.addAll(shareTargets);
        // Added in every case, so the list always has at least one entry, even when no target app
        // is installed.
        this.shareTargets.add(new ShareTarget("more", this.context.getResources().getString(
                R.string.photo_erom_noitpo_erahs), R.drawable.photo_erom_ci));
    }


    /**
     * The label comes from the installed app's name: "MMS" uses the name of the default SMS app,
     * the story key uses the base package's name followed by " Story", and any other key uses its
     * own package.
     */
    private ShareTarget createShareTarget(String packageName, int iconRes) {
        switch (packageName) {
            case "MMS":
                return new ShareTarget(packageName, DialogUtils.getAppName(this.context,
                        getSmsPackage(this.context)), iconRes);
            case "com.instagram.android_story":
                return new ShareTarget(packageName, DialogUtils.getAppName(this.context,
                        "com.instagram.android")+ " Story", iconRes);
            default:
                return new ShareTarget(packageName, DialogUtils.getAppName(this.context, packageName),iconRes);
        }
    }

    @Override
    public void bindView(FooterViewHolder holder, int position) {
        if (this.context == null) {
            return;
        }
        applyHeaderBackground(holder.itemView);
        View headerLayout = holder.findView(R.id.header_layout);
        View headerLayout2 = holder.findView(R.id.header_layout2);
        // Only the second header layout is used by this card.
        headerLayout.setVisibility(View.GONE);
        headerLayout2.setVisibility(View.VISIBLE);
        Context context = this.context;
        AbsHListView.LayoutParams spacingParams;

        titleText = (TextView)holder.findView(R.id.share_text2);
        earnPointText = (TextView)holder.findView(R.id.share_earn_point);

        Logger.debug("mRightButtonType = " + rightButtonType);
        // Variants 1 and 2 hide the points text and set their own title, and variant 2 also shows
        // the heart. Variant 0 keeps the layout's own title and points text and hides the heart.
        switch (rightButtonType) {
            case 1:
                earnPointText.setVisibility(View.GONE);
                holder.findView(R.id.lovely_heart).setVisibility(View.GONE);
                titleText.setText(R.string.photo_dh_egaptluser);
                break;
            case 2:
                earnPointText.setVisibility(View.GONE);
                holder.findView(R.id.lovely_heart).setVisibility(View.VISIBLE);
                titleText.setText(R.string.photo_dneirf_egaptluser);
                break;
            default:
                holder.findView(R.id.lovely_heart).setVisibility(View.GONE);
                break;
        }
        // The spacer height is 46dp in the wide layout and 40dp otherwise, converted to pixels.
        spacingParams = new AbsHListView.LayoutParams(1, DisplayUtils.dpToPx(context, wideLayout ? 46 : 40));
        new View(context).setLayoutParams(spacingParams);
        RecyclerView recyclerView = (RecyclerView)holder.findView(R.id.recyclerView);
        LinearLayout multiItemsView = (LinearLayout) holder.findView(R.id.multi_item_view);
        View shareLeftSpace = holder.findView(R.id.share_text_space1);
        View shareRightSpace = holder.findView(R.id.share_text_space2);
        View shareLine = holder.findView(R.id.share_text);
        itemRows[0] = (LinearLayout) holder.findView(R.id.multi_item_view1);
        itemRows[1] = (LinearLayout) holder.findView(R.id.multi_item_view2);

        // The recycler view stays hidden; cells go into the two linear rows instead.
        recyclerView.setVisibility(View.GONE);
        multiItemsView.setVisibility(View.VISIBLE);
        itemRows[0].setVisibility(View.VISIBLE);
        if(shareTargets != null){
            int count = shareTargets.size();
            // In limited mode the count is capped at five, so every cell fits in the first row and
            // the second row stays hidden.
            if(limited){
                count = Math.min(5, count);
            }

            // Example: nine entries with limited off gives a count of 9, so the second row is
            // shown and holds entries 5 to 8.
            if (count > 5) {
                itemRows[1].setVisibility(View.VISIBLE);
            } else {
                itemRows[1].setVisibility(View.GONE);
            }

            // Clearing both rows stops a rebind from stacking a second set of cells on top of the
            // first.
            itemRows[0].removeAllViews();
            itemRows[1].removeAllViews();

            for (int i = 0; i < count; i++) {
                // Five cells go in each row. Indexes 10 and above give a rowIndex of 2 or more and
                // are not drawn, so at most ten cells appear.
                int rowIndex = i / 5;
                if(rowIndex <= 1) {
                    ShareTarget shareTarget = shareTargets.get(i);
                    float portraitWidthDp = DisplayUtils.getPortraitWidthDp(TheApplication.getAppContext());
                    // Five 68dp cells take 340dp, and the rest of the portrait width is split into
                    // ten side margins. Example: a width of 360dp gives (360-340)/10 = 2dp on each
                    // side. A width under 340dp gives a negative value, which the int cast
                    // truncates toward zero.
                    int marginDp = (int) ((portraitWidthDp-340f)/10f);

					View shareView = LayoutInflater.from(context).inflate(R.layout.photo_meti_ppa_erahs_drac, itemRows[rowIndex], false);
                    ImageView itemIcon = shareView.findViewById(R.id.app_item_icon);
                    // The foreground is a fixed overlay drawable, and the target's own icon is set
                    // as the background beneath it.
                    itemIcon.setImageResource(R.drawable.photo_rotceles_ralucric_krad_edahs_sserp);
                    itemIcon.setBackgroundResource(shareTarget.iconRes);
                    TextView itemName = shareView.findViewById(R.id.app_item_name);
                    itemName.setText(shareTarget.label);

                    int iconSize = DisplayUtils.dpToPx(context, 68);

                    Logger.debug("portraitWidthDp = " + portraitWidthDp
							+ ", iconSize = " + iconSize
							+ ", margin = " + marginDp);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = DisplayUtils.dpToPx(context, marginDp);
                    lp.rightMargin = DisplayUtils.dpToPx(context, marginDp);

                    // A tap goes to shareTo with this cell's key, captured when the cell is built.
                    shareView.setOnClickListener(v -> onTargetClicked(shareTarget, v));

                    itemRows[rowIndex].addView(shareView, lp);
                }
            }
        }
        shareLeftSpace.setVisibility(View.VISIBLE);
        shareRightSpace.setVisibility(View.VISIBLE);
        shareLine.setVisibility(View.VISIBLE);
    }

    /**
     * The clicked view is not used; only the target's key decides what happens.
     */
    private void onTargetClicked(ShareTarget shareTarget, View v) {
        shareTo(shareTarget.packageName);
    }

    /**
     * Does nothing for a null container. The drawable is loaded with no theme.
     */
    private void applyHeaderBackground(View container) {
        if (container != null) {
            Resources res = this.context.getResources();
            ViewCompat.setBackground(container, ResourcesCompat.getDrawable(res, R.drawable.photo_4r_etihw_tcer, null));
        }
    }



    /**
     * Chooses a sharing path from the target key. Most keys go through shareToPackage; Instagram,
     * Snapchat, Line and Facebook Lite have their own methods. "more" and any key not listed open
     * ShareDialog.
     */
    private void shareTo(String packageName) {
        switch (packageName) {
            case "com.instagram.android_story":
                shareToInstagramStory(this.shareItem);
                break;
            case "com.instagram.android":
                shareToInstagram(this.shareItem);
                break;
            case "com.snapchat.android":
                shareToSnapchat(this.shareItem);
                break;
            case "com.whatsapp":
                shareToPackage(this.shareItem, "com.whatsapp");
                break;
            case "com.twitter.android":
                shareToPackage(this.shareItem, "com.twitter.android");
                break;
            case "com.facebook.lite":
                shareToFacebookLite(this.shareItem);
                break;
            case "MMS":
                // The "MMS" key is resolved here to the default SMS package, and the MMS text flag
                // is set.
                sendToPackage(this.shareItem, getSmsPackage(this.context), true);
                break;
            case "com.path":
                shareToPackage(this.shareItem, "com.path");
                break;
            case "com.bbm":
                shareToPackage(this.shareItem, "com.bbm");
                break;
            case "com.facebook.orca":
                shareToPackage(this.shareItem, "com.facebook.orca");
                break;
            // Both WeChat keys go through launchTarget, which sends them to explicit components.
            case weChatPackageName:
                launchTarget(this.shareItem, weChatPackageName);
                break;
            case weChatFriendPackageName:
                launchTarget(this.shareItem, weChatFriendPackageName);
                break;
            case "jp.naver.line.android":
                shareToLine(this.shareItem);
                break;
            case "com.tencent.mobileqq":
                shareToPackage(this.shareItem, "com.tencent.mobileqq");
                break;
            case "com.sina.weibo":
                shareToPackage(this.shareItem, "com.sina.weibo");
                break;
            case "com.google.android.gm":
                shareToPackage(this.shareItem, "com.google.android.gm");
                break;
            case "com.viber.voip":
                shareToPackage(this.shareItem, "com.viber.voip");
                break;
            case "more":
            default:
                this.showShareDialog();
        }
    }

    /**
     * A new dialog is created on every call, and each one queries the package manager again.
     */
    public void showShareDialog() {
        new ShareDialog(this.context, this.shareItem).show();
    }

    /**
     * Gets the ResolveInfo the user picked in ShareDialog, before that entry is launched.
     */
    public interface AppSelectListener {

        void onAppSelected(ResolveInfo resolveInfo);

    }

    /**
     * One cell: the target key used by shareTo, the label shown under the icon, and the icon
     * resource.
     */
    class ShareTarget {
        String packageName;
        String label;
        int iconRes;

        ShareTarget(String packageName, String label, int iconRes) {
            this.packageName = packageName;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    @Override
    public void onShow() {}

    @Override
    public void onHide() {}

    /**
     * Disconnects the scanner if a scan is still connected, for example when the card is released
     * before onScanCompleted has run.
     */
    @Override
    public void release() {
        if (this.scanner != null && this.scanner.isConnected()) {
            this.scanner.disconnect();
        }
    }

    /**
     * Does nothing unless shareInfo is non-null and the context is an Activity. The intent it
     * builds for FakeShareActivity is handed to the listener rather than started here, so nothing
     * happens when the listener is null.
     */
    public static void launchShare(Context context, ShareInfo shareInfo, ResultPageActivity.IntentHandler listener, int position) {
        if (shareInfo != null && context instanceof Activity) {
            Intent intent = new Intent(context, FakeShareActivity.class);
            intent.putExtra("image_path", shareInfo.getPath());
            intent.putExtra("isShare", true);
            intent.putExtra("filemime", shareInfo.getMimeType());
            intent.putExtra("entry", "NewSharePage");
            ArrayList<String> shareTag = new ArrayList<>();
            // Only the first matching branch adds tags: the cached page type is checked first,
            // then the editor mode, and then video-grid mode.
            if (EditStatsReport.getCachedPageType() == 2) {
                shareTag.add("#VenusFilter ");
            } else if (EditStatsReport.getCachedPageType() == 10) {
                shareTag.add("#love ");
                shareTag.add("#twinkle ");
                shareTag.add("#CollageMaker ");
            } else if (EditorConfig.editMode == 15) {
                shareTag.add("#Meme ");
            } else if (EditorConfig.editMode == 14) {
                shareTag.add("#Pattern ");
            } else {
                if (ImageContainer.getInstance().isVideoGridMode()) {
                    shareTag.add("#VideoGrid ");
                }
            }
            // Tags are attached only when there is at least one and position is 0; otherwise the
            // intent goes out without them.
            if (shareTag.size() > 0 && position == 0) {
                intent.putStringArrayListExtra("shareTag", shareTag);
            } else {
                Logger.debug("no tag");
            }
            if (listener != null) {
                listener.handleIntent(intent);
            }
        }
    }

    /**
     * The plain share intent, carrying the item's own Uri and the "#CollageMaker " text. The
     * dialog uses it both to query apps and to launch them.
     */
    private Intent buildShareIntent(ShareInfo shareitem) {
        return buildSendIntent(shareitem, null, false, false, false);
    }

    /**
     * Returns null for a null item. The text flags are checked in the order MMS, WhatsApp, WeChat,
     * so if more than one is true the first one wins; with none set, the tag text is used.
     */
    private Intent buildSendIntent(ShareInfo shareitem, Uri uri, boolean isIntentToMMS, boolean isIntentToWhatsApp, boolean isIntentToWeChat) {
        if (shareitem == null) {
            return null;
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(shareitem.getMimeType());
            // A Uri passed in, such as the one a media scan returns, takes precedence over the
            // item's own Uri.
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, shareitem.getUri());
            }
            if (isIntentToMMS) {
                intent.putExtra(Intent.EXTRA_TEXT,
                        this.context.getResources().getString(R.string.photo_ti_yrt_ot_dirgotohp_daolnwod) + mmsDoneOpenNowUrl);
            } else if (isIntentToWhatsApp) {
                intent.putExtra(Intent.EXTRA_TEXT,
                        this.context.getResources().getString(R.string.photo_ppastahw_erahs) + whatsappUrl);
            } else if (isIntentToWeChat) {
                // No text for WeChat
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, "#CollageMaker ");
            }
            // NEW_TASK lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Returns null for any key other than the two WeChat keys, and when buildSendIntent returns
     * null. Both keys target the same package but different activity classes.
     */
    private Intent buildWeChatIntent(ShareInfo shareItem, String packageName) {
        if (!(weChatPackageName.equals(packageName) || weChatFriendPackageName.equals(packageName))) {
            return null;
        } else {
            Intent wxIntent = buildSendIntent(shareItem, null, false, false, true);
            if (wxIntent == null) {
                return null;
            } else {
                ComponentName componentName = null;
                if (weChatPackageName.equals(packageName)) {
                    componentName = new ComponentName(weChatPackageName, weChatImgUIClass);
                } else if (weChatFriendPackageName.equals(packageName)) {
                    componentName = new ComponentName(weChatPackageName, weChatTimeLineUIClass);
                }
                if (componentName != null) {
                    wxIntent.setComponent(componentName);
                }
                return wxIntent;
            }
        }
    }

    /**
     * Same as sendToPackage without the MMS text.
     */
    private void shareToPackage(ShareInfo shareitem, String packageName) {
        sendToPackage(shareitem, packageName, false);
    }

    /**
     * Does nothing if the item or context is null. It picks the message text by package, limits
     * the intent to that package (and to the select-chat class for Line), and logs any exception
     * thrown by startActivity.
     */
    private void sendToPackage(ShareInfo shareitem, String packageName, boolean isMms) {
        if (shareitem != null && this.context != null) {
            Intent intent;
            if ("com.whatsapp".equals(packageName)) {
                intent = buildSendIntent(shareitem, null, false, true, false);
            } else if (weChatPackageName.equals(packageName)) {
                intent = buildSendIntent(shareitem, null, false, false, true);
            } else {
                intent = buildSendIntent(shareitem, null, isMms, false, false);
            }
            if (intent == null) {
                return;
            }
            // The intent is already built at this point, but for a video going to one of these
            // packages a toast is shown and nothing is started.
            if(shareitem.isVideo() && (snapchatPackageName.equalsIgnoreCase(packageName) || "com.sina.weibo".equalsIgnoreCase(packageName) || "MMS".equalsIgnoreCase(packageName))){
                showUnavailableToast();
                return;
            }

            // A null package leaves the intent open to any app.
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            if ("jp.naver.line.android".equals(packageName)) {
                intent.setClassName("jp.naver.line.android", lineSelectChatClass);
            }
            try {
                this.context.startActivity(intent);
            } catch (Exception e) {
                Log.e("ShareCard", "target " + packageName, e);
            }
        }
    }

    /**
     * Starts the explicit WeChat component. On ActivityNotFoundException it clears the component
     * and retries with only the package set, so the system can pick any matching activity in that
     * package. A video sent to the moments key shows a toast instead.
     */
    private void launchTarget(ShareInfo shareitem, String packageName) {
        Intent intent = buildWeChatIntent(shareitem, packageName);
        if (packageName.equalsIgnoreCase(weChatFriendPackageName) && shareitem.isVideo()){
            showUnavailableToast();
            return;
        }
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setComponent(null);
            intent.setPackage(weChatPackageName);
            this.context.startActivity(intent);
        } catch (Exception e) {
            Log.e("ShareCard", "target " + packageName, e);
        }
    }

    /**
     * Tries the explicit MainActivity first. If safeStartActivity reports failure, it retries with
     * only the package set.
     */
    private void shareToFacebookLite(ShareInfo shareItem) {
        final Intent sendIntent = buildSendIntent(shareItem, null, false, false, false);
        sendIntent.setComponent(new ComponentName("com.facebook.lite", "com.facebook.lite.MainActivity"));
        if(!AppUtilsKt.safeStartActivity(context, sendIntent)) {
            sendIntent.setComponent(null);
            sendIntent.setPackage("com.facebook.lite");
            AppUtilsKt.safeStartActivity(context, sendIntent);
        }
    }

    /**
     * An empty launch class name is passed, so if the landing activity is not found, scanAndShare
     * goes straight to the package-only fallback.
     */
    private void shareToSnapchat(ShareInfo shareItem) {
        if (shareItem != null && this.context != null) {
            this.scanAndShare(shareItem, snapchatPackageName, snapchatLandingClass, "");
        }
    }

    /**
     * Passes two class names: the select-chat activity is tried first, then its launch activity.
     */
    private void shareToLine(ShareInfo shareItem) {
        if (shareItem != null && this.context != null) {
            this.scanAndShare(shareItem, "jp.naver.line.android", lineSelectChatClass, lineSelectChatLaunchClass);
        }
    }

    /**
     * Builds its own intent for the story handler class, with no text extra. Start failures are
     * handled by safeStartActivity.
     */
    private void shareToInstagramStory(ShareInfo shareItem){
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(shareItem.getMimeType());
        intent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.StoryShareHandlerActivity");
        intent.putExtra(Intent.EXTRA_STREAM, shareItem.getUri());
        AppUtilsKt.safeStartActivity(context, intent);
    }

    /**
     * Sends to the explicit share handler class with the tag text. Any exception from
     * startActivity is printed and ignored.
     */
    private void shareToInstagram(ShareInfo shareItem) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareItem.getMimeType());
        intent.putExtra(Intent.EXTRA_STREAM, shareItem.getUri());
        intent.putExtra(Intent.EXTRA_TEXT, "#CollageMaker ");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");

        try {
            this.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends dialog picks whose package and class both match a known handler down the same paths
     * the card cells use, and returns true. It returns false so that the caller launches the entry
     * directly.
     */
    private boolean handleKnownTarget(ResolveInfo resolveInfo) {
        String packageName = resolveInfo.activityInfo.packageName;
        String className = resolveInfo.activityInfo.name;
        if ("com.facebook.orca".equals(packageName) && messengerShareHandlerClass.equals(className)) {
            shareToPackage(this.shareItem, "com.facebook.orca");
            return true;
        } else if ("jp.naver.line.android".equals(packageName) && lineSelectChatClass.equals(className)) {
            shareToLine(this.shareItem);
            return true;
        } else if (snapchatPackageName.equals(packageName) && snapchatLandingClass.equals(className)) {
            shareToSnapchat(this.shareItem);
            return true;
        } else if ("com.instagram.android".equals(packageName) && instagramShareHandlerClass.equals(className)) {
            shareToPackage(this.shareItem, "com.instagram.android");
            return true;
        } else if ("com.twitter.android".equals(packageName) && twitterComposerClass.equals(className)) {
            shareToPackage(this.shareItem, "com.twitter.android");
            return true;
        } else if ("com.whatsapp".equals(packageName) && whatsappContactPickerClass.equals(className)) {
            shareToPackage(this.shareItem, "com.whatsapp");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches by package name only; the class is not checked.
     */
    private boolean isPhotoGridActivity(ResolveInfo resolveInfo) {
        String packageName = resolveInfo.activityInfo.packageName;
        return "com.gallevio.photogrid".equals(packageName);
    }

    /**
     * Set by scanAndShare and read by its callbacks and by release. A second scanAndShare call
     * before the first completes replaces this reference.
     */
    private MediaScannerConnection scanner = null;

    /**
     * The calls run in a fixed order: connect, then onMediaScannerConnected scans the file, then
     * onScanCompleted gets the content Uri and launches the target with it. Launch order is the
     * main class, then the launch class if one was given, then the package alone.
     */
    private void scanAndShare(final ShareInfo shareitem, final String packageName, final String activityName, final String launchActivityName) {
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // Scans only while this same connection is still connected, so a scan does not
                // start after release has disconnected it.
                if (shareitem != null && scanner != null && scanner.isConnected()) {
                    scanner.scanFile(shareitem.getPath(), null);
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The connection is released before launching, since the scan result is all that
                // is needed.
                if (scanner != null) {
                    scanner.disconnect();
                }
                Intent shareIntent = buildSendIntent(shareitem, uri, false, false, false);
                if (shareIntent == null) {
                    return;
                }
                shareIntent.setClassName(packageName, activityName);
                // setFlags replaces every flag, so the NEW_TASK that buildSendIntent set is
                // dropped and only CLEAR_TOP remains.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    if (context != null) {
                        context.startActivity(shareIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // An empty launch name, as Snapchat passes, skips this second try and goes
                    // straight to the package-only fallback.
                    if (!TextUtils.isEmpty(launchActivityName)) {
                        shareIntent.setClassName(packageName, launchActivityName);
                        try {
                            if (context != null) {
                                context.startActivity(shareIntent);
                            }
                        } catch (ActivityNotFoundException ex) {
                            fallbackToPackage(shareIntent, packageName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        fallbackToPackage(shareIntent, packageName);
                    }
                }
            }
        };
        // The connection is bound with the application context, not with the card's context.
        scanner = new MediaScannerConnection(TheApplication.getAppContext(), client);
        scanner.connect();
    }

    /**
     * Clearing the component and keeping only the package lets the system choose any activity in
     * that package that accepts the intent.
     */
    private void fallbackToPackage(Intent shareIntent, String packageName) {
        if (shareIntent != null) {
            shareIntent.setComponent(null);
            shareIntent.setPackage(packageName);
            if (this.context != null) {
                this.context.startActivity(shareIntent);
            }
        }
    }

    @Override
    public int getCardType() {
        return 2;
    }

    /**
     * A full-screen dialog anchored to the bottom that lists, in a four-column grid, every
     * activity able to take the plain share intent.
     */
    public class ShareDialog extends FullScreenDialog {

        RelativeLayout rootLayout;

        RecyclerView appList;

        private AppShareAdapter adapter;

        private AppSelectListener listener;

        public ShareDialog(Context context, ShareInfo shareItem) {
            super(context);

            if (shareItem != null && ShareTargetList.this.context != null) {
                final Intent shareIntent = ShareTargetList.this.buildShareIntent(shareItem);
                if (shareIntent == null) {
                    return;
                }
                // The extra and the flag are set on the query intent; queryIntentActivities
                // returns the activities that accept it.
                shareIntent.putExtra("pgMode", ResultPageActivity.class.getName());
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final PackageManager pm = context.getPackageManager();
                List<ResolveInfo> resolveInfos;
                try {
                    resolveInfos = pm.queryIntentActivities(shareIntent, 0);
                    // After a removal, k-- keeps the index on the element that moved into the
                    // freed slot. Example: matches at 2 and 3 are both removed.
                    for (int k = 0; k < resolveInfos.size(); k++) {
                        ResolveInfo resolveInfo = resolveInfos.get(k);
                        if(securityPackage.equals(resolveInfo.activityInfo.packageName)) {
                            resolveInfos.remove(k);
                            k--;
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the query leaves an empty list, so the grid shows no apps.
                    resolveInfos = new ArrayList<>(0);
                }

                setContentView(R.layout.photo_no_erahs_duolc);
                setGravityFlag(Gravity.BOTTOM);
                rootLayout = (RelativeLayout) findViewById(R.id.rl_cloud_share_on);
                appList = (RecyclerView) findViewById(R.id.rv_share_apps);
                appList.setLayoutManager(new GridLayoutManager(ShareTargetList.this.context, 4));
                adapter = new AppShareAdapter(ShareTargetList.this.context, resolveInfos);
                // The click handler reads from this same list, so a clicked position maps to the
                // entry the adapter shows.
                final List<ResolveInfo> shownApps = resolveInfos;
                adapter.setOnItemClickListener((v, position) -> {
                    ShareDialog.this.onAppClicked(shownApps, shareItem, v, position);
                });
                appList.setAdapter(adapter);
                setOnKeyListener((dialog,keyCode,event)->{
                    return onDialogKey(dialog,keyCode,event);
                });
            }
        }


        /**
         * Dismisses on back. It returns true for every key, so the dialog consumes all key events.
         */
        private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event){
            if(KeyEvent.KEYCODE_BACK == keyCode) {
                dismiss();
            }
            return true;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    if (isOutsideView(rootLayout, x, y)) {
                        dismiss();
                    }
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }

        /**
         * Edges count as inside. Example: a view at (0,100) with height 300 treats y=400 as inside
         * and y=401 as outside.
         */
        private boolean isOutsideView(View view, int x, int y) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int vx = location[0];
            int vy = location[1];
            int w = view.getWidth();
            int h = view.getHeight();
            return x < vx || x > vx + w || y < vy || y > vy + h;
        }

        /**
         * Notifies the listener, then tries the known handlers. Otherwise it launches the picked
         * component with the plain share intent; a photo-grid entry is started for a result, with
         * the pgMode extra. The dialog is dismissed in every case.
         */
        private void onAppClicked(List resolveInfos, ShareInfo item, View v, int position) {
            ResolveInfo info = (ResolveInfo) resolveInfos.get(position);
            if (this.listener != null) {
                this.listener.onAppSelected(info);
            }
            if (!ShareTargetList.this.handleKnownTarget(info)) {
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                Intent launchIntent = ShareTargetList.this.buildShareIntent(item);
                launchIntent.setComponent(new ComponentName(packageName, className));
                if (ShareTargetList.this.isPhotoGridActivity(info)) {
                    launchIntent.putExtra("pgMode", ResultPageActivity.class.getName());
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) ShareTargetList.this.context).startActivityForResult(launchIntent, 44251);
                } else {
                    try {
                        ShareTargetList.this.context.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        // A missing activity is reported to the crash reporter instead of being
                        // thrown.
                        CrashReporter.reportException(e);
                    }
                }
            }

            dismiss();

            ShareTargetList.this.context.getPackageManager();
        }

    }

    /**
     * Reads the default SMS package from Telephony using the field context; the parameter is not
     * used.
     */
    private String getSmsPackage(Context context){
        return Telephony.Sms.getDefaultSmsPackage(this.context);

    }

    /**
     * Long toast telling the user a video cannot go to this target.
     */
    private void showUnavailableToast(){
        Toast.makeText(context,context.getResources().getString(R.string.photo_golaid_gnirahs_oediv),Toast.LENGTH_LONG).show();
    }

    /**
     * Only an item whose count() is 0 replaces shareItem, and it is cast to ShareInfo. The
     * position is stored in either case.
     */
    @Override
    public void onCardSelected(Countable item, int position) {
        if(item.count() == 0) {
            this.shareItem = (ShareInfo) item;
        }
        this.position = position;
    }

}
