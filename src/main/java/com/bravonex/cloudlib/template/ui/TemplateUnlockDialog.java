/*
 * Shows a modal prompt for unlocking a cloud template, with a square preview image, a title, an
 * action button with a progress bar and, for non-premium users, a link to the premium purchase
 * dialog. The owner builds it with newInstance, sets the template and state through the setters,
 * and later drives it with showRetry and resetState. The action button posts an unlock message to
 * the supplied TemplateHandler only in state 20. While attached, it listens on RxBus for
 * EmptyResourceInfo events; each one hides the premium link, marks the template unlocked and
 * replays a click on the action button.
 */
package com.bravonex.cloudlib.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.store.item.EmptyResourceInfo;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.image.GlideDefaults;
import com.bravonex.baselib.ui.PhotoGridDialogFragment;
import com.bravonex.baselib.ui.touch.TouchAreaHelper;
import com.bravonex.cloudlib.CloudModule;
import com.bravonex.cloudlib.PremiumHelper;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.download.TemplateAction;
import com.bravonex.cloudlib.template.download.TemplateHandler;
import com.bravonex.util.holder.InstanceHolder;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Field;

public class TemplateUnlockDialog extends PhotoGridDialogFragment implements View.OnClickListener {
    /**
     * DialogFragment's own class, used by show to look up private fields by reflection;
     * getDeclaredField only finds fields declared on that exact class, not on this subclass.
     */
    private static final Class fragmentClass = DialogFragment.class;

    private View unlockButton;
    private View premiumLinkView;
    private TextView buttonText;
    private TextView titleText;
    private TemplateHandler messageTarget;
    private ProgressBar progressBar;
    private TemplateInfo templateInfo;

    private byte unlockFlag;

    /**
     * Dialog state set by the owner. In 10 the premium link is shown and the button hides the
     * dialog unless the template is already unlocked. In 20 the button sends the unlock message.
     * In 30 a click acts as in 10, but showRetry resends the unlock message at once.
     */
    private int dialogState = 10;
    private int unlockStep = 0;
    private InstanceHolder listener;
    /**
     * Opened in onAttach and released in onDetach, so purchase events are only handled while the
     * fragment is attached.
     */
    private Disposable subscription;

    public TemplateUnlockDialog() {
    }

    /**
     * The handler and listener are kept only in fields, not in the arguments Bundle. A fragment
     * recreated by the system through the empty constructor starts with them null, and its unlock
     * button then does nothing.
     */
    public static TemplateUnlockDialog newInstance(TemplateHandler messageTarget, InstanceHolder listener) {
        TemplateUnlockDialog dialog = new TemplateUnlockDialog();
        dialog.messageTarget = messageTarget;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Taps outside the dialog do not dismiss it, so closing goes through the close button's
        // dismissAllowingStateLoss.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.photo_kcolnu_etalpmet_bilduolc, null);
        view.findViewById(R.id.unlock_close).setOnClickListener(this);

        ImageView imageView = view.findViewById(R.id.unlock_image);

        // setTemplateInfo must be called before the view is created; if it is called later, no
        // preview is loaded.
        if (templateInfo != null) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Sizes the preview relative to a 1.5 density baseline. For example, density 3.0 gives
            // scale 2, so a preview width of 100 becomes a 200 by 200 pixel image.
            float scale = getResources().getDisplayMetrics().density / 1.5F;

            lp.width = Math.round(templateInfo.getPreviewWidth() * scale);
            lp.height = lp.width;

            // Loading through the application context ties the request to the application rather
            // than to this fragment; DATA caching keeps the downloaded source bytes on disk.
            Glide.with(TheApplication.getAppContext())
                    .load(templateInfo.getPreviewUrl())
                    .apply(GlideDefaults.getRequestOptions())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView);
        }

        unlockButton = view.findViewById(R.id.unlock_btn);
        unlockButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.unlock_progressbar);
        buttonText = view.findViewById(R.id.unlock_btn_text);
        titleText = view.findViewById(R.id.unlock_title);
        premiumLinkView = view.findViewById(R.id.bepremiumlink);
        // Labels are applied once here from dialogState; calling setDialogState afterwards does
        // not refresh them by itself.
        updateLabels();
        return view;
    }

    private void updateLabels() {
        // A state other than 10, 20 or 30 leaves the layout's own text in place.
        switch (dialogState) {
            case 10:
                buttonText.setText(getString(R.string.photo_won_teg_duolc));
                titleText.setText(getString(R.string.photo_oediv_hctaw_duolc));
                showPremiumLink();
                break;
            case 20:
                buttonText.setText(getString(R.string.photo_sotohp_kcip_duolc));
                titleText.setText(getString(R.string.photo_etalpmet_tog_duolc));
                break;
            case 30:
                buttonText.setText(getString(R.string.photo_sotohp_kcip_duolc));
                titleText.setText(getString(R.string.photo_etalpmet_tog_duolc));
                break;
        }
    }

    /**
     * For premium users the link keeps whatever visibility the layout gives it; only non-premium
     * users get it made visible, its touch area adjusted and a click listener set.
     */
    private void showPremiumLink() {
        if (IabUtils.isPremiumUser()) {
            return;
        }
        premiumLinkView.setVisibility(View.VISIBLE);
        TouchAreaHelper.expandTouchArea(premiumLinkView,
                0, DisplayUtils.dpToPx(getActivity(), -7.0F));
        premiumLinkView.setOnClickListener(this);
    }

    /**
     * Needs the fragment to be attached, since getActivity supplies the fragment manager. The
     * template id is passed as a string, or as an empty string when no template is set.
     */
    public void openPremiumDialog() {
        final PremiumHelper premiumHelper = CloudModule.INSTANCE.getPremiumHelper();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        premiumHelper.showPremiumDialog(
                fragmentManager, templateInfo == null ? "" : String.valueOf(templateInfo.getTemplateId()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because subscribing happens on attach rather than on view creation, events can arrive
        // before onCreateView has run; onPurchaseUpdate checks each view for null.
        subscribePurchase();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        releaseSubscription();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hands the subscription to DisposableUtils, disposes it and clears the field, so a repeated
     * detach does nothing.
     */
    private void releaseSubscription() {
        if (subscription != null) {
            DisposableUtils.addDisposable(subscription);
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Errors and completion on the bus are ignored by the empty consumers below, but an error
     * still ends the subscription, so no later events are received.
     */
    private void subscribePurchase() {
        subscription = RxBus.getInstance()
                .toObservable(EmptyResourceInfo.class)
                .subscribe(new Consumer<EmptyResourceInfo>() {
                    @Override
                    public void accept(EmptyResourceInfo emptyItemInfo) throws Exception {
                        onPurchaseUpdate(emptyItemInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * Runs for every EmptyResourceInfo on the bus, whatever its contents; the argument is not
     * read.
     */
    private void onPurchaseUpdate(EmptyResourceInfo purchase) throws Exception {
        // Returns early when the base class reports the dialog invalid.
        if (isInvalid()) {
            return;
        }

        // Only when the premium link is showing: the button's bottom margin is replaced by the
        // dimension resource, and the link is then removed from the layout with GONE.
        if (unlockButton != null
                && premiumLinkView != null
                && premiumLinkView.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) unlockButton.getLayoutParams();
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.photo_42pd_bilduolc);
            unlockButton.setLayoutParams(lp);
            premiumLinkView.setVisibility(View.GONE);
        }

        if (templateInfo != null) {
            TemplateManager.getInstance().markUnlocked(templateInfo);
        }

        // Replays the action button's click so that onClick handles the purchase according to the
        // current dialogState; in state 20 this sends the unlock message.
        if (unlockButton != null) {
            unlockButton.performClick();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super creates the dialog, or the frameless theme would not
        // apply to it.
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog_NoFrame);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.unlock_close) {
            // Allowing state loss avoids an IllegalStateException when the close button is tapped
            // after the host has saved its state.
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.bepremiumlink) {
            openPremiumDialog();
        } else if (v.getId() == R.id.unlock_btn) {
            if (messageTarget == null) {
                return;
            }

            switch (dialogState) {
                case 10:
                case 30:
                    if (templateInfo == null) {
                        return;
                    }

                    if (TemplateManager.getInstance().isUnlocked(templateInfo)) {
                        return;
                    }

                    // In states 10 and 30 only the dialog window is hidden; the fragment stays
                    // added, so showRetry and resetState can still update its views.
                    if (getDialog() != null) {
                        getDialog().hide();
                    }
                    return;
                case 20:
                    sendUnlockMessage();
            }
        }
    }

    /**
     * Takes a pooled Message aimed at messageTarget with what 8977 and a TemplateAction built with
     * 177 and the current template, and queues it on that handler's thread.
     */
    private void sendUnlockMessage() {
        Message message = Message.obtain(messageTarget,
                8977, TemplateAction.create(177, templateInfo));
        message.sendToTarget();
    }

    public void setUnlockStep(int step) {
        unlockStep = step;
    }

    public void setDialogState(int state) {
        dialogState = state;
    }

    public void setUnlockFlag(byte unlockFlag) {
        this.unlockFlag = unlockFlag;
    }

    public void setTemplateInfo(TemplateInfo templateInfo) {
        this.templateInfo = templateInfo;
    }

    /**
     * Does nothing once the fragment is no longer added. In state 30 it resends the unlock message
     * without user input; otherwise it moves to state 20 and restores the idle button.
     */
    public void showRetry() {
        if (!isAdded()) {
            return;
        }

        if (dialogState == 30) {
            sendUnlockMessage();
        } else {
            dialogState = 20;
            unlockButton.setEnabled(true);
            buttonText.setText(getString(R.string.photo_sotohp_kcip_duolc));
            buttonText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to state 10 and restores the idle button only; the title and premium link are left
     * as they were, since updateLabels is not called.
     */
    public void resetState() {
        if (!isAdded()) {
            return;
        }

        dialogState = 10;
        unlockButton.setEnabled(true);
        buttonText.setText(getString(R.string.photo_sotohp_kcip_duolc));
        buttonText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set the DialogFragment's private show flags by reflection, then add it allowing state loss
        try {
            // Clearing mDismissed and setting mShownByMe records what DialogFragment.show would
            // record, so a later dismiss treats the dialog as shown by this fragment. A missing
            // field is swallowed, and the add below still runs.
            Field dismissed = fragmentClass.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }

        try {
            Field shownByMe = fragmentClass.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }

        // commitAllowingStateLoss lets show be called after the host has saved its state without
        // throwing; in that case the add may be lost when the activity is restored.
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
