/*
 * Shows one downloadable resource in a full-screen dialog, decides from its lock, purchase and
 * download state what the action button offers, and downloads the resource's archive on a
 * background thread. onCreate reads the resource (a Parcelable, or JSON that takes precedence) and
 * derives the file and target paths, and onCreateView builds views only when that succeeded.
 * updateStatus picks a DetailStatus, setStatus turns it into view visibility, and
 * onDownloadClicked routes a tap by that same status. Download callbacks cross from the worker
 * thread as Messages through DownloadListener to EventHandler, which calls onDownloadSuccess or
 * onDownloadError. An event-bus subscription held from onAttach to onDetach re-runs the status
 * check when an EmptyResourceInfo event arrives.
 */
package com.bravonex.app.store.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.R;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.item.EmptyResourceInfo;
import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.premium.PremiumCheck;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.event.model.ResourceEvent;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.network.DownloadTask;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.permission.PermissionRequester;
import com.bravonex.baselib.permission.PermissionUtil;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.ui.PhotoGridDialogFragment;
import com.bravonex.baselib.ui.touch.TouchAreaHelper;
import com.bravonex.baselib.view.HeaderFooterGridView;
import com.bravonex.cloudlib.ads.AdUtils;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Subclasses supply the resource list, the file path, the data binding, extra view setup and the
 * action for STATUS_GET. The type argument T is also read by reflection when the resource arrives
 * as JSON.
 */
public abstract class BaseDetailDialog<T extends BaseResourcesInfo> extends PhotoGridDialogFragment
        implements View.OnClickListener {

    /**
     * Created in onAttach and released in onDetach, so events reach this dialog only while it is
     * attached.
     */
    private Disposable busDisposable;
    /**
     * Receives a result with an empty path when a download can't begin: error code 10 when there
     * is no resource, 0 when its archieveState is 3.
     */
    private ResultCallback resultCallback;

    /**
     * Runs on the download thread and never touches views; each callback becomes a Message for the
     * UI-side handler. The weak reference drops messages silently once the handler is collected.
     */
    protected static class DownloadListener implements DownloadTask.DownloadCallback {
        private WeakReference<EventHandler> handlerRef;

        protected DownloadListener(EventHandler handler) {
            handlerRef = new WeakReference<>(handler);
        }

        /**
         * Sends nothing when the handler has been collected or the reference is null.
         */
        private void sendToHandler(Message msg) {
            EventHandler handler = handlerRef == null ? null : handlerRef.get();
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onSuccess(String path) {
            // 52161 carries the finished path in obj; EventHandler.handleMessage matches these
            // three what codes.
            sendToHandler(Message.obtain(null, 52161, path));
        }

        @Override
        public void onError(int errorCode, Exception e) {
            // The error code goes in arg1 and the exception in obj.
            sendToHandler(Message.obtain(null, 52162, errorCode, 0, e));
        }

        @Override
        public void onProgress(int progress) {
            // Progress travels in arg1 and is written straight to a bar whose max is 100.
            sendToHandler(Message.obtain(null, 52163,
                    progress, 0));
        }
    }

    /**
     * updateStatus and updateFreeStatus choose the value, setStatus maps it to views, and
     * onDownloadClicked decides from it what a tap does.
     */
    public enum DetailStatus {
        STATUS_GET,
        STATUS_UNPAY,
        STATUS_PAYED,
        STATUS_FREE,
        STATUS_DOWNLOADING,
        STATUS_DOWNLOADED,
    }

    /**
     * onResourceClick fires when a downloaded resource's button is tapped; onResourceDownloaded
     * fires with the saved path after a successful download.
     */
    public interface ResourceListener<T extends BaseResourcesInfo> {
        void onResourceClick(T info);

        void onResourceDownloaded(T info, String path);
    }

    /**
     * onAction gets 1 from the be-premium link or a resolveSourceCode value from the premium
     * button; onDownload runs the paid-resource download once storage permission is held.
     */
    public interface ActionListener {
        void onAction(byte source);

        void onDownload();
    }

    /**
     * errorCode is 10 for a missing resource and 0 otherwise on the paths this class reports.
     */
    public interface ResultCallback<T extends BaseResourcesInfo> {
        void onResult(T resource, String path, int errorCode);
    }

    /**
     * Built in startDownload with Handler's no-argument constructor, so it delivers on the Looper
     * of the thread that starts the download. The weak reference keeps queued messages from
     * holding a closed dialog.
     */
    protected static class EventHandler extends Handler {
        private final WeakReference<BaseDetailDialog> dialogRef;

        protected EventHandler(BaseDetailDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        private BaseDetailDialog getDialogOrNull() {
            return dialogRef == null ? null : dialogRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            BaseDetailDialog dialog = getDialogOrNull();
            if (dialog == null) {
                return;
            }

            // Messages arriving after the dialog is invalid are dropped, so no view is touched
            // after teardown.
            if (dialog.isInvalid()) {
                return;
            }

            switch (msg.what) {
                case 52161:
                    if (null != dialog.progressBar) {
                        // The bar is forced to full on success, whatever the last progress message
                        // said.
                        dialog.progressBar.setProgress(100);
                    }
                    dialog.onDownloadSuccess(msg);
                    break;

                case 52162:
                    dialog.onDownloadError(msg);
                    break;

                case 52163:
                    if (null != dialog.progressBar) {
                        dialog.progressBar.setProgress(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null until the first download; startDownload replaces it each time, so every task gets a
     * listener bound to a fresh handler.
     */
    protected EventHandler handler = null;
    protected View closeButton;
    protected HeaderFooterGridView gridView;
    protected TextView titleView;
    protected TextView descriptionView;
    protected View gridViewParent;
    protected View btnDivider;
    protected View downloadButton;
    protected View premiumButton;
    protected View payByPointButton;
    protected View bePremiumLink;
    protected View premiumFlag;
    protected RelativeLayout premiumArea;
    private TextView downloadText;
    protected ProgressBar progressBar;

    /**
     * Read from the arguments and translated by resolveSourceCode when the premium button is
     * tapped.
     */
    protected byte source;

    /**
     * Cancelled and nulled on dismiss, cancel and detach; a later download builds a new one.
     */
    private DownloadTask downloadTask;
    /**
     * The thread running downloadTask; joined for at most 2000 ms before a new one starts and on
     * detach.
     */
    private Thread downloadThread;

    /**
     * Comes from the subclass in loadArguments; targetPath is placed in the same directory under
     * the name StoragePaths.getBaseName gives.
     */
    protected String filePath;
    protected String targetPath;

    protected T resource;
    /**
     * Stays STATUS_FREE until createView runs updateStatus.
     */
    protected DetailStatus status = DetailStatus.STATUS_FREE;
    /**
     * Overwritten by the "extra_detail_tag" argument, which is null when that key is absent.
     */
    protected String detailTag = "999";

    /**
     * Built on the first download error and reused for later errors.
     */
    private AlertDialog downloadDialog = null;
    private PermissionRequester permissionRequester = null;

    //for home banner
    protected boolean isHomeBanner = false;
    /**
     * Set only when the attached activity is a FragmentActivity; otherwise it stays null.
     */
    private FragmentActivity fragmentActivity;
    protected Activity activity;
    /**
     * Last value given to setUserVisibleHint; showBePremiumLink reads it to decide whether to call
     * onBecomeVisible.
     */
    private boolean userVisible;
    /**
     * Becomes true the first time the dialog enters STATUS_UNPAY and is never reset.
     */
    private boolean unpayReported;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which needs resource and targetPath set to build any view.
        loadArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof FragmentActivity) {
            fragmentActivity = (FragmentActivity) activity;
        }
        // The subscription starts with the attachment and is released in onDetach.
        subscribeToEvents();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The task is cancelled before the bounded join, so the wait is on a download that is
        // already stopping. The resource listener is then cleared, but the action listener is
        // kept.
        cancelDownloadTask();
        joinDownloadThread();
        unsubscribeEvents();

        resourceListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments, a finishing activity or an unreadable resource produce no view, and
        // setShowsDialog(false) keeps an empty dialog from appearing.
        if (null != activity && !activity.isFinishing() && null != targetPath && null != resource) {
            return createView();
        } else {
            setShowsDialog(false);
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != gridView) {
            // Detaching the adapter lets the grid release its items with the view.
            gridView.setAdapter(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog window, for example after setShowsDialog(false), only the default
        // handling runs.
        if (getDialog() == null || getDialog().getWindow() == null) {
            super.onActivityCreated(savedInstanceState);
            return;
        }

        // requestFeature must come before the dialog's content is set, which
        // super.onActivityCreated does, so this call has to stay first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        // A transparent background and MATCH_PARENT size let the inflated layout draw its own
        // frame over the whole screen.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Set by the host through setDialogListener and setActionListener; every use checks for null.
     */
    private ResourceListener resourceListener;
    private ActionListener actionListener;

    /**
     * Order matters: the Parcelable is tried first, the JSON string then replaces it when present,
     * and only if both leave no resource is the dialog dismissed. The paths are derived only after
     * a resource exists.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (null == args) {
            return;
        }

        try {
            // A failed unparcel dismisses at once, and the JSON fallback is not tried.
            resource = args.getParcelable("resourceInfo");
        } catch (Exception e) {
            dismissAllowingStateLoss();
            return;
        }

        loadResourceFromJson(args);

        if (null == resource) {
            dismissAllowingStateLoss();
            return;
        }

        source = args.getByte("source");
        detailTag = args.getString("extra_detail_tag");
        filePath = getFilePath();

        isHomeBanner = args.getBoolean("is_home_banner", false);

        // getFilePath must not return null here, because File's constructor throws on a null path.
        final String parent = new File(filePath).getParent();
        final String fileName = StoragePaths.getBaseName(filePath);
        targetPath = parent + File.separator + fileName;
    }

    private void loadResourceFromJson(Bundle bundle) {
        try {
            String json = bundle.getString("resourceInfoJson");
            if (!TextUtils.isEmpty(json)) {
                // The concrete type of T is read from the subclass declaration. Parse errors are
                // swallowed and leave any Parcelable resource in place.
                Type type = resolveResourceType();
                // Gson builds the concrete subclass found by resolveResourceType, so
                // subclass-specific fields are filled from the JSON.
                resource = new Gson().fromJson(json, type);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Walks from the runtime class toward Object. For a subclass declared as extends
     * BaseDetailDialog<X>, the first step already yields X.
     */
    private Type resolveResourceType() {
        // The first superclass whose type argument is a class names T; BasePGDetailDialog<T> only
        // passes the variable on.
        for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass()) {
            Type superType = cls.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getActualTypeArguments()[0] instanceof Class) {
                return ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
        }
        // With no concrete argument found, Gson fills only the base fields.
        return BaseResourcesInfo.class;
    }

    /**
     * Prepares the task without running it; downloadResource starts the thread. The handler is
     * made first because createDownloadListener reads it.
     */
    private void startDownload() {
        handler = new EventHandler(this);
        downloadTask = new DownloadTask(resource.archivesUrl, targetPath, filePath,
                createDownloadListener());
        // Connect and read each give up after 20000 ms, which reaches the handler as an error.
        downloadTask.setConnectTimeout(20000);
        downloadTask.setReadTimeout(20000);

    }

    /**
     * Overridable to supply a different listener; it captures whatever handler holds at call time.
     */
    protected DownloadListener createDownloadListener() {
        return new DownloadListener(handler);
    }

    /**
     * Inflates the layout, keeps references to the views that setStatus and the click routing use,
     * then sets the status before the subclass's initViews runs.
     */
    private View createView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.photo_golaid_liated_esab, null);
        titleView = view.findViewById(R.id.title);
        descriptionView = view.findViewById(R.id.description);
        closeButton = view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        gridViewParent = view.findViewById(R.id.grid_view_parent);
        gridView = view.findViewById(R.id.grid_view);
        gridView.setVerticalScrollBarEnabled(false);

        View gridContainer = view.findViewById(R.id.gridcontainer);
        // The grid container and the pay-by-point button are wired to onClick, but it has no
        // branch for their ids.
        gridContainer.setOnClickListener(this);

        downloadText = view.findViewById(R.id.download_text);
        progressBar = view.findViewById(R.id.download_progress);
        progressBar.setProgress(0);
        // With state saving off, a recreated view starts at 0 instead of restoring the progress of
        // an earlier download.
        progressBar.setSaveEnabled(false);
        progressBar.setMax(100);

        payByPointButton = view.findViewById(R.id.pay_by_point_btn);
        payByPointButton.setOnClickListener(this);

        bePremiumLink = view.findViewById(R.id.bepremiumlink);

        downloadButton = view.findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);

        btnDivider = view.findViewById(R.id.btn_div);
        premiumButton = view.findViewById(R.id.premium_btn);
        premiumButton.setOnClickListener(this);
        premiumArea = view.findViewById(R.id.premium_area);
        premiumFlag = view.findViewById(R.id.premium_flag);

        // Status is applied before initViews, so a subclass sees the final button visibility when
        // it adjusts views.
        updateViews();

        initViews();
        return view;
    }

    protected abstract void initViews();

    /**
     * update data views and status
     */
    private void updateViews() {
        bindDataViews();
        updateStatus();
    }

    /**
     * A downloaded resource shows STATUS_DOWNLOADED unless a product-type branch returns first.
     * Product types that are locked go to setLockedStatus; unlocked ones under pay-by-point go to
     * updateFreeStatus. Example: a locked product type not yet in the resource list ends in
     * STATUS_PAYED.
     */
    private void updateStatus() {
        boolean isDownloaded = containsResource(resource);

        PremiumService.PremiumPayInfo premiumInfo = PremiumService.getInstance().getPayInfo();
        PurchaseState purchaseState = PurchaseStatusLiveData.getInstance().getPurchaseState();
        boolean isLocked = ResourceStateUtils.isLockedForUser(resource, purchaseState, premiumInfo);
        if (ResourceStateUtils.isProductType(resource)) {
            // The crown flag shows only for a premium user and a resource that wants the icon; it
            // is hidden otherwise.
            if (resource instanceof BaseResourcesInfo && BaseResourcesInfo.needToShowCrownIcon(resource)
                    && IabUtils.isPremiumUser()) {
                if (premiumFlag != null) {
                    premiumFlag.setVisibility(View.VISIBLE);
                }
            } else {
                if (premiumFlag != null) {
                    premiumFlag.setVisibility(View.GONE);
                }
            }

            if (isLocked) {
                setLockedStatus(isDownloaded);
                return;
            }
            // Skips setUnlockedStatus, so a downloaded product resource is not shown as downloaded
            // under pay-by-point.
            if (premiumInfo.isPayByPoint()) {
                updateFreeStatus();
                return;
            }
        }
        setUnlockedStatus(isDownloaded);
    }

    private void setLockedStatus(boolean isDownloaded) {
        if (isDownloaded) {
            setStatus(DetailStatus.STATUS_DOWNLOADED);
        } else {
            setStatus(DetailStatus.STATUS_PAYED);
        }
    }

    private void setUnlockedStatus(boolean isDownloaded) {
        if (isDownloaded) {
            setStatus(DetailStatus.STATUS_DOWNLOADED);
        } else {
            updateFreeStatus();
        }
    }

    /**
     * Product types map straight to UNPAY or PAYED by their lock. Others switch on valueType: 0, 2
     * and 3 are FREE unless locked for a non-paid user without ad unlock, 1 maps by lock to UNPAY
     * or PAYED, and 4 or any other value is FREE. Example: valueType 2, locked, not a paid user,
     * no ad unlock gives STATUS_GET and shows the be-premium link.
     */
    private void updateFreeStatus() {
        if (ResourceStateUtils.isProductType(resource)) {
            setStatus(ResourceStateUtils.isLocked(resource) ? DetailStatus.STATUS_UNPAY :
                    DetailStatus.STATUS_PAYED);
            return;
        }

        DetailStatus status;
        int valueType = resource.getValueType();
        switch (valueType) {
            case 0:
            case 2:
            case 3:
                if (PremiumCheck.isPaidUser() || !ResourceStateUtils.isLocked(resource) || AdUtils.isAdUnlocked()) {
                    status = DetailStatus.STATUS_FREE;
                } else {
                    status = DetailStatus.STATUS_GET;
                }
                setStatus(status);
                if (status == DetailStatus.STATUS_GET) {
                    showBePremiumLink();
                }
                break;
            case 1:
                setStatus(ResourceStateUtils.isLocked(resource) ? DetailStatus.STATUS_UNPAY : DetailStatus.STATUS_PAYED);
                break;
            case 4:
            default:
                setStatus(DetailStatus.STATUS_FREE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // The visibility hook runs only when the be-premium link is already showing.
        if (isVisibleToUser && null != bePremiumLink && bePremiumLink.getVisibility() == View.VISIBLE) {
            onBecomeVisible();
        }
    }

    protected abstract void bindDataViews();

    private void reportUnpay() {
        if (!unpayReported) {
            unpayReported = true;
        }
    }

    /**
     * A home-banner dialog always yields 73. Otherwise the mapping is 1→24, 32→44, 33→47, 35→42,
     * 36→43, and any other source, such as 0, gives 26.
     */
    private byte resolveSourceCode(byte source) {
        if (isHomeBanner) {
            return 73;
        }
        switch (source) {
            case 1:
                return 24;
            case 32:
                return 44;
            case 33:
                return 47;
            case 35:
                return 42;
            case 36:
                return 43;
            default:
                return 26;
        }
    }

    /**
     * Called when the status becomes STATUS_GET. The link's touch area is changed through
     * TouchAreaHelper with 0 and -7 dp in pixels before it becomes clickable.
     */
    protected void showBePremiumLink() {
        bePremiumLink.setVisibility(View.VISIBLE);
        TouchAreaHelper.expandTouchArea(bePremiumLink, 0, DisplayUtils.dpToPx(getActivity(), -7.0F));
        bePremiumLink.setOnClickListener(this);
        if (userVisible) {
            onBecomeVisible();
        }
    }

    /**
     * Needs createView to have run, because every branch dereferences inflated views.
     * STATUS_DOWNLOADING changes only the text and leaves the button areas as they were.
     */
    protected void setStatus(DetailStatus s) {
        this.status = s;
        switch (this.status) {
            case STATUS_GET:
                downloadText.setText(R.string.photo_oediv_hctaw_golaid_liated);
                downloadText.setVisibility(View.VISIBLE);

                payByPointButton.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                premiumArea.setVisibility(View.GONE);
                break;
            case STATUS_UNPAY:
                downloadText.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                payByPointButton.setVisibility(View.GONE);
                premiumArea.setVisibility(View.VISIBLE);
                reportUnpay();
                break;
            case STATUS_PAYED:
            case STATUS_FREE:
                downloadText.setText(R.string.photo_daolnwod_golaid_liated);
                downloadText.setVisibility(View.VISIBLE);
                payByPointButton.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                premiumArea.setVisibility(View.GONE);
                break;
            case STATUS_DOWNLOADING:
                downloadText.setText(R.string.photo_txet_daolnwod_esab);
                downloadText.setVisibility(View.VISIBLE);
                break;
            case STATUS_DOWNLOADED:
                downloadText.setText(R.string.photo_esu_golaid_liated);
                downloadText.setVisibility(View.VISIBLE);
                payByPointButton.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                premiumArea.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final int resId = v.getId();
        if (resId == R.id.close_btn) {
            dismiss();
        } else if (resId == R.id.download_btn) {
            onDownloadClicked();
        } else if (resId == R.id.bepremiumlink) {
            onBePremiumClicked();
        } else if (resId == R.id.premium_btn) {
            onPremiumClicked();
        }
    }

    /**
     * The be-premium link always reports source 1, while the premium button reports the mapped
     * source.
     */
    private void onBePremiumClicked() {
        if (null != actionListener) {
            actionListener.onAction((byte) 1);
        }
    }

    private void onPremiumClicked() {
        if (null != actionListener) {
            actionListener.onAction(resolveSourceCode(source));
        }
    }

    /**
     * The paid path hands the download to actionListener.onDownload rather than downloadResource.
     * When permission is missing the request is made and the button is made clickable again;
     * denial opens the settings dialog, whose return is handled in onActivityResult.
     */
    private void checkPermissionThenDownload() {
        if (!PermissionUtil.hasStoragePermission(getContext())) {
            if (permissionRequester == null) {
                permissionRequester = new PermissionRequester(getActivity(),
                        R.string.photo_tnih_golaid_erots_noissimrep,
                        (byte) 1);
            }
            permissionRequester.requestPermissions(
                    new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (actionListener != null) {
                                actionListener.onDownload();
                            }
                        }

                        @Override
                        public void onDenied() {
                            PermissionUtil.showSettingsDialog(BaseDetailDialog.this);
                        }

                        @Override
                        public void onShowRationale() {
                        }
                    },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (downloadButton != null) {
                downloadButton.setClickable(true);
            }
        } else {
            if (actionListener != null) {
                actionListener.onDownload();
            }
        }
    }

    /**
     * STATUS_DOWNLOADING falls to default, so taps during a download do nothing.
     */
    private void onDownloadClicked() {
        switch (status) {
            case STATUS_GET:
                onGetClicked();
                break;
            case STATUS_UNPAY:
            case STATUS_PAYED:
                checkPermissionThenDownload();
                break;
            case STATUS_FREE:
                startFreeDownload();
                break;
            case STATUS_DOWNLOADED:
                if (resourceListener != null) {
                    resourceListener.onResourceClick(resource);
                }
                break;
            default:
                break;
        }
    }

    protected abstract void onGetClicked();

    /**
     * Free downloads run downloadResource directly, after a storage permission request if needed.
     * A missing resource or archieveState 3 skips the download and reports through the result
     * callback instead.
     */
    protected void startFreeDownload() {
        if (resource != null && resource.archieveState != 3) {
            if (!PermissionUtil.hasStoragePermission(getContext())) {
                if (permissionRequester == null) {
                    permissionRequester = new PermissionRequester(getActivity(),
                            R.string.photo_tnih_golaid_erots_noissimrep,
                            (byte) 1);
                }
                permissionRequester.requestPermissions(
                        new PermissionRequester.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                downloadResource();
                            }

                            @Override
                            public void onDenied() {
                                PermissionUtil.showSettingsDialog(BaseDetailDialog.this);
                            }

                            @Override
                            public void onShowRationale() {
                            }
                        },
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (downloadButton != null) {
                    downloadButton.setClickable(true);
                }
            } else {
                downloadResource();
            }
        } else {
            if (getResultCallback() != null) {
                getResultCallback().onResult(resource, "", (resource == null) ? 10 : 0);
            }
        }
    }

    /**
     * No network shows the no-network dialog and returns. An empty archivesUrl returns without any
     * feedback. Otherwise the status switches to downloading, the button is disabled until success
     * or error, and a new worker thread runs the task.
     */
    protected void downloadResource() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            NetworkUtils.showNoNetworkDialog(getActivity());
            return;
        }

        if (resource == null) {
            return;
        }

        if (resource != null && resource.archieveState != 3) {
            if (TextUtils.isEmpty(resource.archivesUrl)) {
                return;
            }

            startDownload();

            if (progressBar != null && downloadTask != null) {
                setStatus(DetailStatus.STATUS_DOWNLOADING);
                if (downloadButton != null) {
                    downloadButton.setClickable(false);
                }

                if (payByPointButton != null) {
                    payByPointButton.setVisibility(View.GONE);
                }

                // Any earlier thread gets up to 2000 ms to finish before its reference is
                // replaced.
                joinDownloadThread();
                downloadThread = new Thread(downloadTask, "BaseDetailDialog");
                downloadThread.start();
            }
        } else {
            if (getResultCallback() != null) {
                getResultCallback().onResult(resource, "", (resource == null) ? 10 : 0);
            }
        }

    }

    /**
     * The reference is cleared after the wait even if the thread is still running, so the next
     * call does not wait on it again.
     */
    private void joinDownloadThread() {
        if (downloadThread != null) {
            try {
                downloadThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            downloadThread = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal stops the running task; onCancel below does the same for back-press
        // cancellation.
        cancelDownloadTask();
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
        // State-loss dismissal avoids an exception after onSaveInstanceState, and the posted
        // ResourceEvent tells bus listeners the dialog closed.
        RxBus.getInstance().post(new ResourceEvent());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelDownloadTask();
    }

    /**
     * Nulling the field makes repeated calls from dismiss, cancel and detach harmless.
     */
    private void cancelDownloadTask() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Returns the button to a startable state: clickable, STATUS_FREE and a progress of 0,
     * whatever the status was before. The error code and exception in the message are not read.
     */
    private void onDownloadError(Message msg) {
        if (downloadButton != null) {
            downloadButton.setClickable(true);
        }

        setStatus(DetailStatus.STATUS_FREE);
        progressBar.setProgress(0);

        if (downloadDialog == null) {
            createRetryDialog();
        }

        downloadDialog.show();
    }

    /**
     * Retry closes this dialog and calls downloadResource again, which repeats its network and URL
     * checks. The dialog cannot be cancelled by back or an outside tap; it closes only through its
     * buttons.
     */
    private void createRetryDialog() {
        View downloadView = LayoutInflater.
                from(getContext()).
                inflate(R.layout.photo_golaid_yrter_liated_tuoyal, null);
        View retry = downloadView.findViewById(R.id.download_refresh);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                downloadResource();
            }
        });
        downloadDialog = (new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert))
                .setView(downloadView)
                .setTitle(R.string.photo_deliaf_daolnwod_esab)
                .setPositiveButton(R.string.photo_lecnac_daolnwod_esab,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).setCancelable(false).create();
        downloadDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1003 is assumed to come back from the permission settings screen. The
        // button's tap (a paid pack's purchase) is replayed only if storage is now granted.
        if (requestCode == 1003) {
            Context context = getContext();
            if (PermissionUtil.hasStoragePermission(context)) {
                onDownloadClicked();
            }
        }
    }

    /**
     * Protected so subclasses can add to it. The saved path comes from msg.obj, and a purchase
     * re-check follows each successful download.
     */
    protected void onDownloadSuccess(Message msg) {
        if (downloadButton != null) {
            downloadButton.setClickable(true);
        }

        setStatus(DetailStatus.STATUS_DOWNLOADED);

        if (resourceListener != null) {
            resourceListener.onResourceDownloaded(resource, (String) msg.obj);
        }

        PurchaseStatusLiveData.getInstance().checkPurchase("material download success");
    }

    /**
     * Cleared in onDetach.
     */
    public void setDialogListener(ResourceListener listener) {
        this.resourceListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Matching uses the list's contains and so T's equals. A null list counts as not downloaded.
     */
    public boolean containsResource(T resource) {
        List<T> resourceList = getResourceList();
        return resourceList != null && resourceList.contains(resource);
    }

    /**
     * Each event hides a visible be-premium link and resets the download button's bottom margin,
     * which requires that button's layout params to be RelativeLayout params. The status is
     * re-evaluated except during a download, so the downloading text is not overwritten.
     */
    private void subscribeToEvents() {
        busDisposable = RxBus.getInstance().toObservable(EmptyResourceInfo.class).subscribeWith(new ResourceObserver() {
            @Override
            public void onNext(Object event) {
                handleEvent((EmptyResourceInfo) event);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
            }

            public void handleEvent(EmptyResourceInfo event) {
                if (isInvalid()) {
                    return;
                }

                if (bePremiumLink != null && downloadButton != null && bePremiumLink.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
                    final Resources resources = getResources();
                    params.bottomMargin = resources.getDimensionPixelSize(R.dimen.photo_02pd_bilduolc);
                    downloadButton.setLayoutParams(params);
                    bePremiumLink.setVisibility(View.GONE);
                }

                if (status != DetailStatus.STATUS_DOWNLOADING) {
                    updateStatus();
                }
            }
        });
    }

    /**
     * The disposable is passed to DisposableUtils and then disposed, and the field is nulled so a
     * second call does nothing.
     */
    private void unsubscribeEvents() {
        if (busDisposable != null) {
            DisposableUtils.addDisposable(busDisposable);
            busDisposable.dispose();
            busDisposable = null;
        }
    }

    /** The last download state a subclass was told of in onMessage (none is sent by this base). */
    protected int downloadState;

    protected T getResourceInfo() {
        return resource;
    }

    /** The button that buys or downloads, made unclickable while that runs. */
    protected View getPurchaseView() {
        return downloadButton;
    }

    /** The material category the dialog shows (5 backgrounds, 7 layouts, ...), for its reports. */
    protected int getResourceType() {
        return 0;
    }

    /**
     * Lets subclasses re-run the status decision; like setStatus, it needs the views to exist.
     */
    protected void refreshStatus() {
        updateStatus();
    }

    /**
     * Returns 99 and is not read by this class.
     */
    protected int getDefaultSource() {
        return 99;
    }

    /**
     * The downloaded resources that containsResource checks against; returning null means none.
     */
    protected abstract List<T> getResourceList();

    /**
     * Read once in loadArguments; targetPath is derived from it.
     */
    protected abstract String getFilePath();



    /**
     * Both accessors use the raw ResultCallback type, so callers get no type check on the
     * resource.
     */
    public ResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(ResultCallback mResultCallback) {
        this.resultCallback = mResultCallback;
    }

    /**
     * Reached from setUserVisibleHint and showBePremiumLink when the be-premium link is visible;
     * its body is empty.
     */
    private void onBecomeVisible() {
    }
}
