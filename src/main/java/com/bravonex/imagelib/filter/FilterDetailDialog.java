package com.bravonex.imagelib.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.imagelib.ImageClientProxy;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/**
 * The detail of a filter pack that is not on the device yet: its name and price, and a way to
 * the store page where it is downloaded. source is the pack's lock state as statistics code it.
 */
public class FilterDetailDialog extends DialogFragment {
    private static final String ARG_GROUP = "resourceInfo";
    private static final String ARG_SOURCE = "source";

    public static DialogFragment create(Context context, FilterGroupInfo group, byte source) {
        if (group == null) return null;
        FilterDetailDialog dialog = new FilterDetailDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, group);
        args.putByte(ARG_SOURCE, source);
        dialog.setArguments(args);
        return dialog;
    }

    public static DialogFragment createDialog(FragmentActivity activity, FilterGroupInfo group, byte source) {
        return create(activity, group, source);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FilterGroupInfo group = requireArguments().getParcelable(ARG_GROUP);
        String name = group == null ? null : group.getNameText(requireContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(name)
                .setNegativeButton(R.string.photo_lecnac_esab, null)
                .setPositiveButton(R.string.photo_llatsni_esab, (d, which) -> openStore());
        if (group != null && group.localPrice != null && !group.localPrice.isEmpty()) {
            builder.setMessage(group.localPrice);
        }
        return builder.create();
    }

    private void openStore() {
        ImageClientProxy proxy = ImageLibPaths.FilterAnalytics.getClientProxy();
        if (proxy == null || proxy.getStoreClass() == null || getActivity() == null) return;
        startActivity(new Intent(getActivity(), proxy.getStoreClass()));
    }
}
