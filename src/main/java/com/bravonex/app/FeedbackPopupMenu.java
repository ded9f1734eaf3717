/*
 * Builds and shows a modal list popup of app actions anchored to a view, and runs the action the
 * user picks. The constructor flags and premium status decide the rows: buildItems filters the
 * fixed base table through isItemVisible and may append the optional or fallback table, and
 * buildPopupWindow hands those rows to a PopupMenuAdapter. A click reaches onItemClick with the
 * row's action id, because the adapter's getItemId returns it. performAction then dispatches on
 * that id to settings, sharing, a prefilled feedback email, an info dialog or a legacy flow.
 * setAnchorView must be called before show, and each show builds a new window that dismiss closes
 * and forgets.
 */
package com.bravonex.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.view.ViewCompat;

import com.bravonex.app.common.LegacyFlowHelper;
import com.bravonex.app.common.ShareUtils;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.infoc.InfocManager;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.SettingActivity;
import com.bravonex.baselib.AppUtilsKt;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Crypto;
import com.bravonex.baselib.config.DeviceInfo;
import com.bravonex.baselib.config.PopupSizeUtils;
import com.bravonex.baselib.prefs.PremiumPrefs;
import com.bravonex.baselib.release.GdprCheckUtils;

import java.util.ArrayList;
import java.util.Date;

public class FeedbackPopupMenu implements AdapterView.OnItemClickListener {
    /**
     * Each row is {action id, title string resource, icon resource}, boxed and read back through
     * toString and Integer.valueOf in the builders. Ids 6 and 10 share an icon, and isItemVisible
     * splits them by premium status, so exactly one of them shows for a given status.
     */
    private static final Object[][] baseMenuItems = new Object[][]{{Integer.valueOf(0), Integer.valueOf(R.string.photo_gnittes_unempupop), Integer.valueOf(R.string.photo_sgnittes_noci_tnofnoci)}, {Integer.valueOf(4), Integer.valueOf(R.string.photo_erahs_unempupop), Integer.valueOf(R.string.photo_erahs_tnofnoci)}, {Integer.valueOf(6), Integer.valueOf(R.string.photo_kcabdeef_unempupop), Integer.valueOf(R.string.photo_kcabdeef_unem_tnofnoci)}, {Integer.valueOf(10), Integer.valueOf(R.string.photo_kcabdeeef_muimerp), Integer.valueOf(R.string.photo_kcabdeef_unem_tnofnoci)}};
    /**
     * Appended after the base rows only when showExtraItems is set, variant is not 1 and menuType
     * is 1; these rows skip the visibility check.
     */
    private static final Object[][] optionalMenuItems = new Object[][]{{Integer.valueOf(7), Integer.valueOf(R.string.photo_kcehc_yap_unempupop), Integer.valueOf(R.string.photo_tellaw_tnofnoci)}, {Integer.valueOf(8), Integer.valueOf(R.string.photo_pit_gnolefil_yap_unempupop), Integer.valueOf(R.string.photo_nworc_oced_tnofnoci)}};
    /**
     * Used instead of the optional rows under the same conditions when menuType is anything other
     * than 1.
     */
    private static final Object[][] fallbackMenuItems = new Object[][]{{Integer.valueOf(9), Integer.valueOf(R.string.photo_esahcrup_unempupop), Integer.valueOf(R.string.photo_da_muimerp_oci_tnofnoci)}};
    private boolean animate = false;
    private boolean allowShare;
    private boolean allowRate;
    private boolean largeLayout;
    /**
     * Derived by resolveActionType from showExtraItems, menuType and variant, and left at its
     * default 0 when that method assigns nothing; launchLegacyFlow acts only on 1.
     */
    private int actionType;
    private Context context;
    private int menuType;
    private View anchorView;
    /**
     * Non-null only between show and dismiss.
     */
    ListPopupWindow popupWindow;
    private boolean showExtraItems = false;
    private int variant;

    public FeedbackPopupMenu(Context ctx, boolean allowRate, boolean allowShare, boolean collectInfoOption, int menuType, int variant, boolean largeLayout) {
        this.largeLayout = false;
        this.context = ctx;
        this.allowShare = allowShare;
        this.allowRate = allowRate;
        this.menuType = menuType;
        this.variant = variant;
        //Show extra items only if collectInfoOption is true.
        if (collectInfoOption) {
            showExtraItems = true;
        }

        this.largeLayout = largeLayout;

        // Must run after showExtraItems, menuType and variant are assigned, because
        // resolveActionType reads all three.
        this.resolveActionType();
    }

    /**
     * Builds a fresh list on every call. Example: a non-premium user with collectInfoOption true,
     * variant 0 and menuType 1 gets base rows 0, 4 and 6, then optional rows 7 and 8, five in all.
     * A premium user with menuType 2 gets 0, 4 and 10, then fallback row 9.
     */
    private ArrayList<FeedbackPopupMenu.MenuItem2> buildItems() {
        ArrayList<FeedbackPopupMenu.MenuItem2> menuItems = new ArrayList<>();

        for(int i = 0; i < baseMenuItems.length; ++i) {
            int id = Integer.valueOf(baseMenuItems[i][0].toString()).intValue();
            if(this.isItemVisible(id)) {
                menuItems.add(new FeedbackPopupMenu.MenuItem2(id, Integer.valueOf(baseMenuItems[i][1].toString()).intValue(), Integer.valueOf(baseMenuItems[i][2].toString()).intValue(), this.isNewMarked(id), this.hasDivider(id)));
            }
        }

        // showExtraItems is set to true in the constructor when collectInfoOption is true; this block and
        // resolveActionType depend on that flag.
        if(showExtraItems && variant != 1)
        {
            if (menuType == 1)
                addOptionalItems(menuItems);
            else
                addFallbackItems(menuItems);
        }

        return menuItems;
    }

    /**
     * Appends every optional row in table order, with its new-mark and divider flags; the list
     * passed in is changed in place.
     */
    private void addOptionalItems(ArrayList<FeedbackPopupMenu.MenuItem2> result) {
        for(int i = 0; i < optionalMenuItems.length; ++i) {
            int id = Integer.valueOf(optionalMenuItems[i][0].toString()).intValue();
            result.add(new FeedbackPopupMenu.MenuItem2(id, Integer.valueOf(optionalMenuItems[i][1].toString()).intValue(), Integer.valueOf(optionalMenuItems[i][2].toString()).intValue(), this.isNewMarked(id), this.hasDivider(id)));
        }

    }

    private void addFallbackItems(ArrayList<FeedbackPopupMenu.MenuItem2> result) {
        for(int i = 0; i < fallbackMenuItems.length; ++i) {
            int id = Integer.valueOf(fallbackMenuItems[i][0].toString()).intValue();
            result.add(new FeedbackPopupMenu.MenuItem2(id, Integer.valueOf(fallbackMenuItems[i][1].toString()).intValue(), Integer.valueOf(fallbackMenuItems[i][2].toString()).intValue(), this.isNewMarked(id), this.hasDivider(id)));
        }
    }

    /**
     * Only the settings row (id 0) has no divider. The adapter shows dividers only in icon mode.
     */
    private boolean hasDivider(int id) {
        switch(id){
            case 0:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns false for every id, so the adapter hides the new mark on each row.
     */
    private boolean isNewMarked(int id) {
        switch(id) {
            case 4:
            default:
                return false;
        }
    }

    /**
     * Id 6 is shown only to non-premium users and id 10 only to premium ones; ids without a case
     * here are visible.
     */
    private boolean isItemVisible(int actionId) {
        switch(actionId) {
            case 6:
                if(IabUtils.isPremiumUser()) {
                    return false;
                }

                return true;
            case 10:

                if(IabUtils.isPremiumUser()) {
                    return true;
                }

                return false;
            case 12:
                return false;

            default:
                return true;
        }
    }

    /**
     * An id with no case, such as the -1 the adapter returns for a missing item, does nothing.
     * Settings, share and both feedback cases close the popup afterwards, the legacy cases close
     * it inside launchLegacyFlow, and case 8 does not dismiss it.
     */
    private void performAction(int actionId) {
        switch(actionId) {
            case 0:
                this.openSettings();
                this.dismiss();
                break;

            case 4:
                this.shareApp();
                this.dismiss();
                break;

            case 6:
                Intent emailIntent = buildFeedbackIntent(false);
                // NEW_TASK is needed because the intent is started from the application context
                // rather than from an Activity.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtilsKt.safeStartActivity(TheApplication.getAppContext(), emailIntent);
                this.dismiss();
                break;

            case 7:
            // Both rows run the same legacy flow; its behaviour depends on actionType, not on
            // which row was tapped.
            case 9:
                this.launchLegacyFlow();
                break;

            case 8:
                this.showInfoDialog();
                break;

            case 10:
                // Same path as case 6, except that buildFeedbackIntent adds the plan details and a
                // subject prefix.
                emailIntent = buildFeedbackIntent(true);
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtilsKt.safeStartActivity(TheApplication.getAppContext(), emailIntent);
                this.dismiss();
        }

    }

    private void shareApp() {
        // Plain-text SEND intent carrying the share text from resources; NEW_TASK lets it start
        // from whatever context the menu was given.
        Intent share = new Intent("android.intent.action.SEND");
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.putExtra("android.intent.extra.TEXT",(this.context.getString(R.string.photo_rekam_egalloc_knil_erahs)));
        share.setType("text/plain");

        AppUtilsKt.safeStartActivity(this.context, share);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id here is the value PopupMenuAdapter.getItemId returned for the row, that is the
        // MenuItem2 action id, not the list position.
        this.performAction((int)id);
    }

    private void openSettings() {
        Intent intentSetting = new Intent();
        intentSetting.setClass(this.context, SettingActivity.class);
        this.context.startActivity(intentSetting);
    }

    /**
     * Example: showExtraItems true, menuType 1 and variant 0 give 1, while menuType 2 and variant
     * 0 give 0. With variant 1, or with showExtraItems false, the field keeps its default 0.
     */
    private void resolveActionType() {
        if(showExtraItems) {
            if (menuType != 1 && variant != 1) {
                this.actionType = 0;
            } else {
                if (menuType == 1 && variant != 1) {
                    this.actionType = 1;
                }
            }
        }
    }

    /**
     * Creates a new adapter and window on every call, so the rows reflect premium status at show
     * time. In large layout the window gets a fixed background and a 170 dp width; otherwise
     * PopupSizeUtils measures the width from the adapter's rows.
     */
    private ListPopupWindow buildPopupWindow() {
        PopupMenuAdapter adapter = new PopupMenuAdapter(this.context, this.buildItems(), largeLayout);
        ListPopupWindow popupWindow = new ListPopupWindow(this.context);
        popupWindow.setAdapter(adapter);
        popupWindow.setOnItemClickListener(this);
        popupWindow.setAnchorView(this.anchorView);

        if (largeLayout) {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.photo_pupop_gnittes_emoh_gb));
            popupWindow.setContentWidth(DisplayUtils.dpToPx(context, 170.0F));
        }
        else
            popupWindow.setContentWidth(PopupSizeUtils.calculateWidth(this.context, adapter));

        // A modal ListPopupWindow receives all touch and key input while it is shown.
        popupWindow.setModal(true);
        return popupWindow;
    }

    public void show(boolean animate) {
        // Showing a window on a finishing Activity can fail, so the call does nothing in that
        // case; a non-Activity context skips this check.
        if (context instanceof Activity && ((Activity)context).isFinishing())
            return;
        popupWindow = buildPopupWindow();
        this.animate = animate;
        popupWindow.show();
        // The list view exists only after show(), so the large-layout changes (a plain selector
        // and no elevation on its parent) must come after it.
        if (largeLayout && popupWindow.getListView() != null) {
            ListView lv = popupWindow.getListView();
            lv.setSelector(R.color.photo_tnerapsnart);
            ViewCompat.setElevation((ViewGroup)lv.getParent(), 0.0F);
        }
    }

    /**
     * Can be called repeatedly: the reference is cleared, so later calls do nothing until show
     * builds a new window.
     */
    public void dismiss() {
        if(popupWindow != null) {
            if(popupWindow.isShowing()) {
                popupWindow.dismiss();
            }

            popupWindow = null;
        }
    }

    public void setAnchorView(View anchorTopLeft) {
        this.anchorView = anchorTopLeft;
    }


    /**
     * One popup row: an action id, title and icon resources and the two display flags, all fixed
     * at construction. It is an inner class, so each instance keeps a reference to its menu.
     */
    public class MenuItem2 {
        private int id;
        private boolean newMark;
        private int titleRes;
        private int iconRes;
        private boolean divider;

        public MenuItem2(int id, int titleRes, int iconRes, boolean newMark, boolean divider) {
            this.id = id;
            this.newMark = newMark;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.divider = divider;
        }

        public int getId() {
            return this.id;
        }

        public boolean hasNewMark() {
            return this.newMark;
        }

        public int getTitleRes() {
            return this.titleRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public boolean hasDivider() {
            return divider;
        }
    }

    /**
     * The message is the first string, a blank line, then the second string parsed as HTML, so its
     * markup renders as styled text. The OK button only closes the dialog, and a touch outside
     * does not close it.
     */
    private void showInfoDialog() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(context.getResources().getString(R.string.photo_tsrif_tnetnoc_yltnenamrep_sda_evomer)).append("\n\n").append(Html.fromHtml(context.getResources().getString(R.string.photo_dnoces_tnetnoc_yltnenamrep_sda_evomer)));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.photo_eltit_yltnenamrep_sda_evomer)
                .setMessage(builder) /*setView(..) if arg is a View*/
                .setPositiveButton(R.string.photo_ko_yltnenamrep_sda_evomer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Deprecated
    private void launchLegacyFlow() {
        switch (actionType)
        {
            case 1:
                LegacyFlowHelper.create(false, (Activity) context).show();
                break;

        }
        dismiss();
    }
    /**
     * Static and built entirely from the application context, so it works without a menu instance.
     * The body is the resource text followed by a run of blank lines, a separator and labelled
     * diagnostic lines. Passing collectInfo adds two plan lines and a subject prefix.
     */
    public static Intent buildFeedbackIntent(boolean collectInfo) {
        //Initialize values for application and device.
        boolean isChinaCarrier = DeviceInfo.isChinaCarrier(TheApplication.getAppContext());
        // Gets a -cn suffix when DeviceInfo reports a China carrier; the same text is reused in
        // the subject.
        String version = "7.63 (76300002-3" + (isChinaCarrier ? "-cn" : "") + ")";
        StringBuilder otherInfo =  new StringBuilder();
        otherInfo.append( "\n\n\n\n\n\n\n\n\n\n\n\n-----\n\n" )
                .append("App Name : ").append( TheApplication.getAppContext().getString(R.string.photo_eman_ppa) )
                .append("\nApp Version : ").append(version)
                .append("\nDevice : ").append( Build.MODEL )
                .append("\nOS Version : ").append( Build.VERSION.RELEASE );

        if(collectInfo) {
            // Plan due date and plan name, added only on the premium feedback path.
            otherInfo.append("\n會員到期日 : " +PremiumPrefs.INSTANCE.getMemberPlanDueDate());
            otherInfo.append("\n黃金會員 : " +PremiumPrefs.INSTANCE.getMemberPlanName());
        }

        String available = ShareUtils.getAvailableSpace(TheApplication.getAppContext());
        // The line is left out when the reported free space is an empty string.
        if (!available.equals(""))
            otherInfo.append("\nAvailable : ")
                    .append(available);

        otherInfo.append("\nDate : ").append( new Date().toString() )
                .append("\nSigned : " ).append( Crypto.getAppSignature( TheApplication.getAppContext() ).equals( "w1F/4rvk0yWMkRdOAOt2oeeq8Vg=" ) );

        String installer = TheApplication.getAppContext().getPackageManager().getInstallerPackageName(TheApplication.getAppContext().getPackageName());
        // A null or empty installer package is written as unknown.
        otherInfo.append("\nInstaller : ").append(TextUtils.isEmpty(installer) ? "unknown" : installer);

        otherInfo.append("\nchannel : ").append(InfocManager.getInstance().getChannel());
        otherInfo.append("\naid : ").append(GdprCheckUtils.getAid());

        Intent intent = new Intent( Intent.ACTION_SEND);
        // message/rfc822 narrows the handlers to mail apps, and EXTRA_EMAIL takes an array even
        // for a single address.
        intent.setType("message/rfc822");
        intent.putExtra( Intent.EXTRA_EMAIL, new String[] { TheApplication.getAppContext().getString( R.string.photo_xobni_liame_kcabdeef ) } );
        intent.putExtra( Intent.EXTRA_SUBJECT,
                (collectInfo ? TheApplication.getAppContext().getString( R.string.photo_xiferp_muimerp_kcabdeef ) : "") + TheApplication.getAppContext().getString( R.string.photo_eltit_liame_muimerp) + " " + version);
        intent.putExtra(Intent.EXTRA_TEXT, TheApplication.getAppContext().getString( R.string.photo_tnetnoc_liame_muimerp ) + "\n" + otherInfo.toString());

        // When ShareUtils reports that mail app installed, the intent is tied to its package
        // instead of leaving the choice to the system.
        if (ShareUtils.isGmailInstalled(TheApplication.getAppContext())) {
            intent.setPackage("com.google.android.gm");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

}
