/*
 * Builds the pack dialog from the arguments create stores, so it can be rebuilt from its Bundle.
 * The positive button checks the pack's product type and lock state against the current purchase
 * state and pay info. It then either opens the store screen the client proxy names or downloads
 * the pack through FilterResourceManager. On success the listener marks the group downloaded,
 * inserts it into the filter resources and posts the event on RxBus.
 */
package com.bravonex.imagelib.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.resources.ResourceDownloadedEvent;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.imagelib.ImageClientProxy;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

/**
 * The detail of a filter pack that is not on the device yet: its name and price, and its
 * download (with the download dialog), or the store page for a paid pack the user may not have;
 * a downloaded pack joins the filter resources and is announced with a ResourceDownloadedEvent.
 * source is the pack's lock state as statistics code it.
 */
public class FilterDetailDialog extends DialogFragment {
    private static final String ARG_GROUP = "resourceInfo";
    private static final String ARG_SOURCE = "source";

    /**
     * A null group gives no dialog, so callers must handle null. The group and source go into the
     * fragment's arguments, which the framework keeps when it recreates the dialog.
     */
    public static DialogFragment create(Context context, FilterGroupInfo group, byte source) {
        if (group == null) return null;
        FilterDetailDialog dialog = new FilterDetailDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, group);
        args.putByte(ARG_SOURCE, source);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Same as create, with the activity as the context.
     */
    public static DialogFragment createDialog(FragmentActivity activity, FilterGroupInfo group, byte source) {
        return create(activity, group, source);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null group still gives a dialog, with no title, and its positive button then does
        // nothing, because install returns on null.
        FilterGroupInfo group = requireArguments().getParcelable(ARG_GROUP);
        String name = group == null ? null : group.getNameText(requireContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(name)
                .setNegativeButton(R.string.photo_lecnac_esab, null)
                .setPositiveButton(R.string.photo_llatsni_esab, (d, which) -> {
                    if (group != null && ResourceStateUtils.isProductType(group) && !ResourceStateUtils.isLockedForUser(
                            group, PurchaseStatusLiveData.getInstance().getPurchaseState(),
                            PremiumService.getInstance().getPayInfo())) {
                        openStore(); // not bought, not premium
                    } else {
                        install(group);
                    }
                });
        // The price is shown only when it is set and not empty; otherwise the dialog has just a
        // title and two buttons.
        if (group != null && group.localPrice != null && !group.localPrice.isEmpty()) {
            builder.setMessage(group.localPrice);
        }
        return builder.create();
    }

    private void openStore() {
        ImageClientProxy proxy = ImageLibPaths.FilterAnalytics.getClientProxy();
        // Does nothing without a proxy, a store class or an attached activity, since the intent
        // needs all three.
        if (proxy == null || proxy.getStoreClass() == null || getActivity() == null) return;
        startActivity(new Intent(getActivity(), proxy.getStoreClass()).putExtra("tab", 2)); // the store's filter page (StoreActivity.TAB_FILTER)
    }

    private void install(FilterGroupInfo group) {
        FragmentActivity activity = getActivity();
        // The fragment may be detached when the button's callback runs, so a missing activity
        // skips the download. The activity's fragment manager hosts the download dialog.
        if (group == null || activity == null) return;
        FilterResourceManager.getInstance().downloadIfMissing(group, activity.getSupportFragmentManager(),
                new ResourceListener<String>() {
                    @Override
                    public void onSuccess(String path) {
                        // State and path are set before insert and the event, so both see the pack
                        // as downloaded at that path.
                        group.archieveState = 2;
                        group.archivesPath = path;
                        FilterResourceManager.getInstance().insert(group);
                        RxBus.getInstance().post(new ResourceDownloadedEvent(group, path));
                    }

                    @Override
                    public void onError(int code, Exception ex) {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }
}
