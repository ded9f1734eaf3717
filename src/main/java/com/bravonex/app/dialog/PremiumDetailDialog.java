/*
 * Shows a frameless dialog with details about the user's premium plan. After the view is inflated,
 * setupViews fills in the plan label and wires the close, feedback and details rows. It shows a
 * survey row only when remote config supplies a URL, and picks a video-quality description.
 * getPlanTypeLabel checks purchase states in a fixed priority order to choose which label to show.
 */
package com.bravonex.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravonex.app.FeedbackPopupMenu;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.SubscriptionDetailsActivity;
import com.bravonex.baselib.common.SimpleWebViewActivity;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.prefs.PremiumPrefs;
import com.bravonex.baselib.util.VideoResolutionKt;

public class PremiumDetailDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog builds the dialog, because the
        // dialog's theme is read at that point.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_liated_rebmem_muimerp_tnemgarf, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(final View rootView) {
        final TextView tvPlanType = rootView.findViewById(R.id.tvPlanType);
        tvPlanType.setText(getPlanTypeLabel());

        rootView.findViewById(R.id.iconfont_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the close button work even after the host has saved its
                // state.
                dismissAllowingStateLoss();
            }
        });
        rootView.findViewById(R.id.ll_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(FeedbackPopupMenu.buildFeedbackIntent(true));
            }
        });

        rootView.findViewById(R.id.ll_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubscriptionDetailsActivity.start(getActivity());
            }
        });

        // The divider and survey row are only made visible, and given a click listener, when
        // remote config returns a non-empty URL. Otherwise their visibility from the layout is
        // left unchanged.
        final View dividerSurvey = rootView.findViewById(R.id.divider_survey);
        final View llSurvey = rootView.findViewById(R.id.ll_survey);
        final String surveyUrl = RemoteConfigUtils.getPremiumSurvey();
        if (!TextUtils.isEmpty(surveyUrl)) {
            dividerSurvey.setVisibility(View.VISIBLE);
            llSurvey.setVisibility(View.VISIBLE);
            llSurvey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(surveyUrl));
                    // Opens the URL in an external activity when one resolves the VIEW intent. If
                    // no activity resolves it, or the fragment has no context, the URL opens in
                    // the in-app web view instead.
                    if (getContext() != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        SimpleWebViewActivity.start(getContext(), surveyUrl, getString(R.string.photo_eman_noitacilppa));
                    }
                }
            });
        }
        TextView videoHd = rootView.findViewById(R.id.premium_video_hd_desc);
        // The description shown depends on isFullHd, with one of two fixed strings set on the same
        // view.
        if (VideoResolutionKt.isFullHd()) {
            videoHd.setText(R.string.photo_dhlluf_tamorfevas);
        } else {
            videoHd.setText(R.string.photo_ytilauq_hgih_noitpircsbus);
        }
    }

    /**
     * A non-premium user gets a single plain string. For premium users, each branch formats the
     * same template with a second string. The checks run in this order: month result equal to
     * 4097, then premium-year result equal to 4097 or year result equal to 1, then backend
     * premium, then an active free event, then client premium, and finally a fallback string. The
     * first check that passes decides the label.
     */
    private String getPlanTypeLabel() {
        if (IabUtils.isPremiumUser()) {
            if (IabUtils.getIabPremiumMonthResult() == 4097) {
                return String.format(
                        getResources().getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes),
                        getResources().getString(R.string.photo_ylhtnom_nalp_muimerp_gnittes)
                );
            } else if (IabUtils.getIabPremiumYearResult() == 4097 ||
                    IabUtils.getIabYearResult() == 1
                    ) {
                return String.format(
                        getResources().getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes),
                        getResources().getString(R.string.photo_ylraey_nalp_muimerp_gnittes)
                );
            } else {
                // Backend premium and client premium both use the same second string. The
                // free-event check between them takes precedence over client premium.
                if (IabUtils.isPremiumUserFromBackend()) {
                    return String.format(
                            getResources().getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes),
                            getResources().getString(R.string.photo_eltit_nalpmuimerp_noitpircsbus)
                    );
                } else {
                    if (PremiumPrefs.INSTANCE.isFreeEventActive()) {
                        return String.format(
                                getResources().getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes),
                                getResources().getString(R.string.photo_eman_nalp_eerf_tneve)
                        );
                    } else if (IabUtils.isClientPremium()) {
                        return String.format(
                                getResources().getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes),
                                getResources().getString(R.string.photo_eltit_nalpmuimerp_noitpircsbus)
                        );
                    } else {
                        return String.format(
                                getResources().getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes),
                                getResources().getString(R.string.photo_tnenamrep_nalp_muimerp_gnittes)
                        );
                    }
                }
            }
        } else {
            return getResources().getString(R.string.photo_eltit_nalpmuimerp_nioj_nalp_muimerp_gnittes);
        }
    }
}
