/*
 * Shows the user's store items in two groups, purchased and still available, and lets the user
 * delete, download, preview or pick them. fetchResources drives loading: it reads the material
 * list, matches it against the host's billing inventory into downloadedItems and purchasedInfoMap,
 * waits for the first purchase state, builds listItems from the local resources and fills the
 * adapter. Row and dialog callbacks start downloads through the presenter, and paid items are
 * checked with the billing server first. Picking an item writes shared ImageContainer and
 * EditorConfig state, sets a result on the host StoreManagerActivity and finishes it.
 */
package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseHolder;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.iab.IabApi;
import com.bravonex.app.iab.client.IabHelper;
import com.bravonex.app.iab.InventoryListener;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.SetupListener;
import com.bravonex.app.iab.IabException;
import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.app.release.filter.FilterGroupDetailDialog;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.InAppMaterialManager;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.MaterialInfo;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.StorePresenterImpl;
import com.bravonex.app.store.StoreContracts.StorePresenter;
import com.bravonex.app.store.StoreContracts.StoreView;
import com.bravonex.app.store.ui.adapter.MixedResourcesAdapter;
import com.bravonex.app.store.ui.holder.ResourceViewHolder;
import com.bravonex.baselib.CommonAsyncThread;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.CommonHelper;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.permission.PermissionRequester;
import com.bravonex.baselib.permission.PermissionUtil;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceRequest;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.cloudlib.template.TemplateDetail;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.download.DownloadResult;
import com.bravonex.cloudlib.template.download.TemplateAction;
import com.bravonex.cloudlib.template.download.TemplateHandler;
import com.bravonex.cloudlib.template.download.TemplateListener;
import com.bravonex.cloudlib.template.download.TemplateListenerAdapter;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the presenter's StoreView, the list holders' ManagerListener, the click handler for
 * back and retry, and the swipe-to-refresh listener, so all callbacks of these four roles end in
 * this one object.
 */
public class StoreManagerFragment extends CommonBaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, StoreView<BaseResourcesInfo>, ResourceViewHolder.ManagerListener {
    /**
     * Bound to the main looper; getHandler gives it to the presenter, and the load error path
     * posts its UI work through it.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Attached to this fragment in onCreate and released in onDestroy; it performs the downloads
     * started by downloadResource.
     */
    protected StorePresenter<BaseResourcesInfo> resourceDownloader = new StorePresenterImpl<>();
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside attachment; it supplies the
     * billing client, the back flag and the result that closes the store.
     */
    private StoreManagerActivity activity = null;
    /**
     * Items the user can still get: all local resources, minus those whose product id is in the
     * purchase state's skus (a step skipped for premium users), minus downloadedItems, with the
     * newest download first. filterAvailableItems rebuilds it on each load.
     */
    private List<BaseResourcesInfo> listItems = new ArrayList();
    /**
     * Items the billing inventory reports as purchased, each with its purchase's download time
     * copied in; cleared and refilled only when the inventory query returns a non-empty inventory.
     */
    private List<BaseResourcesInfo> downloadedItems = new ArrayList();
    private List<BaseResourcesInfo> extraItems = new ArrayList();
    /**
     * Maps product_id to its Purchase for the items in downloadedItems; validateAndDownload sends
     * the matching purchase data and signature, and the debug consume path consumes these
     * purchases.
     */
    private HashMap<String, Purchase> purchasedInfoMap = new HashMap();
    private ViewStub emptyViewStub;
    private View emptyView;
    private ViewStub netErrorStub;
    private View errorView;
    private TextView errorText;
    private TextView retryButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private MixedResourcesAdapter adapter;
    private ExitListener listener;
    private Disposable resourceSubscription;
    /**
     * The item from the latest buy click, kept so the permission callback and onActivityResult can
     * resume it once storage access is granted.
     */
    private BaseResourcesInfo pendingInfo;
    private View backButton;
    /**
     * Billing helper of the debug consume path only; created in setupIab, then disposed and nulled
     * once that path ends or fails.
     */
    private IabHelper iabSetupHelper = null;
    private IabApi iabClient;
    private Runnable refreshRunnable;
    private PermissionRequester permissionRequester;
    /**
     * The load chain started by fetchResources; disposed in onDestroy.
     */
    private Disposable productSubscription;
    /**
     * Receives the results of template actions sent through templateHandler.
     */
    private TemplateListener templateListener = new TemplateListenerAdapter() {
        @Override
        public void onDownload(DownloadResult result) {
            // This only reacts to the successful result of the action posted with code 177 in
            // onDownloadClick. It stores the template, switches grid mode, opens the photo
            // selector (handing it to the store below, which opens it and closes, with the back
            // flag) and finishes the hosting activity.
            if (result.code == 177 && result.success && result.payload instanceof TemplateDetail) {
                Context context = StoreManagerFragment.this.getContext();
                if (context != null) {
                    // a fresh ImageContainer, as the store's other pickers have it
                    ImageContainer.getInstance().reset();
                    ImageContainer.getInstance().setImages(null);
                    ImageContainer.getInstance().setTemplateContainer((TemplateDetail) result.payload);
                    EditorConfig.modeGrid = EditorConfig.MODE_TEMPLATE;
                    EditorConfig.editMode = EditorConfig.MODE_TEMPLATE;
                    ImageContainer.getInstance().setBatchProcessingMode(false);
                    ImageContainer.getInstance().setImageCountTemplate(((TemplateDetail) result.payload).getCount());
                    ImageContainer.getInstance().resetImageCount();
                    Intent intent = new Intent();
                    intent.putExtra("from_sticker_store", true);
                    intent.putExtra("tab", StoreActivity.TAB_POSTER);
                    intent.putExtra("item_selection_mode", ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS);
                    if (ImageContainer.getInstance().isEnableImageSelectWithLayout()) {
                        intent.setClass(context, PhotoSelectorWithLayoutActivity.class);
                    } else {
                        intent.setClass(context, PhotoSelectorActivity.class);
                    }
                    if (activity.hasBackFlag()) {
                        activity.setResult(111, intent); // the main page's store below opens the picker and closes
                    } else { // the main page (singleTask) clears the store and the editor below, whose shared state is reset above
                        context.startActivities(new Intent[]{new Intent(context, MainPageActivity.class), intent});
                    }
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
        }
    };
    /**
     * Latest purchase state, filled only in debug builds by the observer in onCreate;
     * consumePurchases adds its purchases to the ones it consumes.
     */
    private PurchaseState purchaseData;
    /**
     * Handler built on templateListener; onDownloadClick posts template actions to it through
     * postMessage.
     */
    private TemplateHandler templateHandler = new TemplateHandler(templateListener);

    /**
     * The exit listener is kept in a field rather than in the arguments bundle, so only this
     * instance holds it.
     */
    public static StoreManagerFragment newInstance(ExitListener listener) {
        StoreManagerFragment fragment = new StoreManagerFragment();
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * The cast throws ClassCastException when the host is not a StoreManagerActivity; the billing,
     * result and finish calls all go through this field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (StoreManagerActivity) activity;
    }

    /**
     * Once the field is cleared, openPhotoSelector does nothing and getIabHelper returns null.
     */
    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }

    /**
     * Creates the billing client used for server validation, attaches the presenter and starts
     * listening for resource events before any view exists. These therefore span view recreation
     * and end only in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IabApiFactory billingFactory = new IabApiFactory();
        iabClient = billingFactory.create(getContext());
        this.resourceDownloader.attach(this);
        subscribeResourceEvents();
        if (AppConfig.isDebug()) {
            // Observing with the fragment as owner ties the observer to the fragment's lifecycle;
            // only the debug consume path reads the value.
            PurchaseStatusLiveData.getInstance().observe(this, new Observer<PurchaseState>() {
                @Override
                public void onChanged(PurchaseState purchaseState) {
                    StoreManagerFragment.this.purchaseData = purchaseState;
                }
            });
        }
    }

    /**
     * Undoes onCreate and also stops any load chain still running, so its consumer cannot reach
     * views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        resourceDownloader.release();
        unsubscribeResourceEvents();
        if (productSubscription != null && !productSubscription.isDisposed()) {
            productSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Loading starts as soon as the views exist, so a fresh list is fetched each time the view is
     * recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_reganam_erots_tnemgarf, container, false);
        initViews(view);
        loadData();
        return view;
    }

    /**
     * If a refresh task is set, it is cancelled on the shared async thread before the views it may
     * touch go away.
     */
    @Override
    public void onDestroyView() {
        if (refreshRunnable != null) {
            CommonAsyncThread.getInstance().cancel(refreshRunnable);
            refreshRunnable = null;
        }
        super.onDestroyView();
    }

    /**
     * Only the stubs are stored here; the empty and error views are inflated the first time they
     * are needed.
     */
    private void initViews(View view) {
        if (view != null) {
            backButton = view.findViewById(R.id.selector_back);
            backButton.setOnClickListener(this);
            this.emptyViewStub = view.findViewById(R.id.empty_view);
            this.netErrorStub = view.findViewById(R.id.net_error);
            initSwipeRefresh(view);
            initRecyclerView(view);
        }
    }

    private void initRecyclerView(View view) {
        this.recyclerView = view.findViewById(R.id.manager_recycle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.adapter = new MixedResourcesAdapter(getContext());
        this.adapter.setListener(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * The spinner travels from swipeDistance to four times that distance; a 20 px dimension, for
     * example, gives a start of 20 px and an end of 80 px.
     */
    private void initSwipeRefresh(View view) {
        this.swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        int swipeDistance = getResources().getDimensionPixelOffset(R.dimen.photo_tesffo_hserfer_epiws_sns);
        this.swipeRefreshLayout.setProgressViewOffset(false, swipeDistance, 4 * swipeDistance);
        this.swipeRefreshLayout.setColorSchemeColors(-16744448, -65536, -23296, -256);
        // The spinner shows at once because onCreateView calls loadData right after initViews.
        this.swipeRefreshLayout.setRefreshing(true);
        this.swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Inflates the stub on first use, then makes the view visible.
     */
    public void showEmptyView() {
        inflateEmptyView();
        this.emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * A ViewStub can be inflated only once, after which it leaves the hierarchy, so the inflated
     * view is cached and reused.
     */
    private void inflateEmptyView() {
        if (this.emptyView == null) {
            this.emptyView = this.emptyViewStub.inflate();
        }
    }

    /**
     * Action 1 picks the no-connection text and any other value picks the load-failed text;
     * loadData passes 1 and the fetch error path passes 2.
     */
    private void showErrorState(int action) {
        int msgId;
        inflateErrorView();
        if (1 == action) {
            msgId = R.string.photo_tenretni_on_meti_ym;
        } else {
            msgId = R.string.photo_deliaf_gnidaol_meti_ym;
        }
        this.errorText.setText(TheApplication.getAppContext().getText(msgId));
        this.errorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        if (this.errorView != null) {
            this.errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflated once; the retry button gets this fragment as its click listener, so retries land in
     * onClick.
     */
    private void inflateErrorView() {
        if (this.errorView == null) {
            this.errorView = this.netErrorStub.inflate();
            this.errorText = this.errorView.findViewById(R.id.error_text);
            this.retryButton = this.errorView.findViewById(R.id.retry_btn);
            this.retryButton.setOnClickListener(this);
        }
    }


    /**
     * In debug builds the back button does not exit but starts setupIab, which consumes the known
     * purchases; in other builds it calls the exit listener when one is set.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.selector_back == id) {
            if (AppConfig.isDebug()) {
                setupIab();
                ToastUtils.show(getActivity(), "consume all item! please clear data & delete sd card file");
            } else if (listener != null) {
                listener.onExit();
            }
        } else if (R.id.retry_btn == id) {
            // Both overlays are hidden before reloading so a stale message does not stay over
            // fresh results.
            hideEmptyView();
            hideErrorView();
            loadData();
        }
    }

    /**
     * Shows the spinner, then either shows the no-network error and stops, or starts
     * fetchResources. Retry, swipe-to-refresh and onCreateView all come here.
     */
    private void loadData() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(true);
        }
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showErrorState(1);
            this.swipeRefreshLayout.setRefreshing(false);
            return;
        }
        fetchResources();
    }

    /**
     * Asks for confirmation. On confirm it deletes the resource through ResourceUtils, drops it
     * from the adapter's body list, redraws, and shows the empty view when no rows are left.
     */
    @Override
    public void onItemClick(final BaseResourcesInfo info) {
        if (info != null) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.photo_txet_evomer).setMessage(R.string.photo_egakcap_evomer_erots) .setNegativeButton(R.string.photo_lecnac, null).setPositiveButton(R.string.photo_txet_evomer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter != null) {
                        // The info is cast to DownloadableResource, so any item offered for
                        // removal must implement it.
                        ResourceUtils.deleteResource((DownloadableResource) info);
                        List<BaseResourcesInfo> bodyItems = adapter.getBodyItems();
                        if (bodyItems.contains(info)) {
                            bodyItems.remove(info);
                        }
                        adapter.notifyDataSetChanged();
                        if (adapter.getItemCount() == 0) {
                            showEmptyView();
                        }
                    }
                }
            }).show();
        }
    }

    /**
     * Stores the item and opens it at once if storage permission is held. Otherwise it requests
     * write access and resumes from onGranted, or shows the settings dialog when access is denied.
     */
    @Override
    public void onBuyClick(BaseResourcesInfo info) {
        if (info != null) {
            pendingInfo = info;
            if (!PermissionUtil.hasStoragePermission(getContext())) {
                if (permissionRequester == null) {
                    // Created on the first request and reused for later ones.
                    permissionRequester = new PermissionRequester(getActivity(), R.string.photo_tnih_golaid_erots_noissimrep, (byte) 1);
                }
                permissionRequester.requestPermissions(new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openResourceDetail(pendingInfo);
                    }

                    @Override
                    public void onShowRationale() {
                    }

                    @Override
                    public void onDenied() {
                        PermissionUtil.showSettingsDialog(StoreManagerFragment.this);
                    }
                }, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
            openResourceDetail(pendingInfo);
        }
    }

    /**
     * Paid material goes through server validation first; anything else is downloaded directly.
     */
    private void openResourceDetail(BaseResourcesInfo info) {
        if (ResourceUtils.isNeedToPayMaterial((MaterialInfo) info)) {
            // The purchase may be null when the item isn't in purchasedInfoMap. In that case null
            // purchase data and signature are sent.
            validateAndDownload(info, ResourceUtils.getMaterialType((MaterialInfo) info), purchasedInfoMap.get(info.product_id), info.product_id);
            return;
        }
        downloadResource(info);
    }

    /**
     * Nothing happens when the resource is already stored locally; the target path comes from
     * ResourceUtils, and the host activity is passed on to the presenter.
     */
    private void downloadResource(BaseResourcesInfo info) {
        if (resourceDownloader != null && !ResourceUtils.isDownloadedToLocal((DownloadableResource) info)) {
            resourceDownloader.download(info, ResourceUtils.getDownloadPath((DownloadableResource) info), activity);
        }
    }

    /**
     * Sends the purchase data, signature and product id to the billing server. A response code of
     * 0 carries the download URL, which is written into archivesUrl before the download starts.
     * Any other code starts no download, and errors go to CrashReporter.
     */
    private void validateAndDownload(final BaseResourcesInfo info, int materialType, Purchase purchase, String productId) {
        // Results are observed on the main thread, where downloadResource and the fragment state
        // check run.
        iabClient.validateProduct(materialType, purchase != null ? purchase.getPurchaseData() : null, purchase != null ? purchase.getSignature() : null, productId).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<IabValidateProductResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(IabValidateProductResponse value) {
                if (value.getCode() != null && value.getCode().intValue() == 0) {
                    String validUrl = value.getData().getUrl();
                    info.archivesUrl = validUrl;
                    // The response can arrive after the fragment is gone; this check keeps a
                    // download from starting in that case.
                    if (!isFragmentGone()) {
                        downloadResource(info);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                CrashReporter.reportException(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Request code 1003 is handled here rather than by the superclass: the pending item is
     * reopened if storage permission is now held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1003) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (pendingInfo != null && PermissionUtil.hasStoragePermission(getContext())) {
            openResourceDetail(pendingInfo);
        }
    }

    /**
     * The presenter gets the main-thread handler from here.
     */
    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    /**
     * Sets archieveState to 2 and the path, records the item through ResourceUtils, and redraws
     * the list so the row shows the new state.
     */
    @Override
    public void onDownloaded(BaseResourcesInfo download, String path) {
        download.archieveState = 2;
        download.archivesPath = path;
        ResourceUtils.addLocalResource((DownloadableResource) download);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list is filled by fetchResources, so the presenter's list callbacks have no work to do
     * here.
     */
    @Override
    public void showItems(List<BaseResourcesInfo> list, boolean reload) {
    }

    @Override
    public void onLoadFailed() {
    }

    /**
     * Opens the detail dialog that matches the item's type as a child fragment; items of any other
     * type are ignored. The background, sticker and filter dialogs get listeners that record
     * downloads and open the photo selector, while a chosen template is posted to templateHandler.
     */
    @Override
    public void onDownloadClick(BaseResourcesInfo info) {
        if (info != null) {
            if (info instanceof BeiJingResourcesInfo) {
                BeijingResourceDetailDialog dialog = BeijingResourceDetailDialog.newInstance((BeiJingResourcesInfo) info, null, (byte) 1, createBeijingDetailListener(), null, false);
                getChildFragmentManager().beginTransaction().add(dialog, "BeijingResourceDetailDialog").commit();
            } else if (info instanceof StickerInfo) {
                StickerPreViewDialogFragment sticker = StickerPreViewDialogFragment.newInstance((StickerInfo) info, (byte) 1, null, createStickerDetailListener(), null, false);
                DialogUtils.showDialog(getChildFragmentManager(), sticker, "StickerPreViewDialogFragment");
            } else if (info instanceof TemplateInfo) {
                PostGroupDetaildialog postDialog = PostGroupDetaildialog.newInstance((TemplateInfo) info, (byte) 1, new TemplateBundleFragment.OnTemplateSelectedListener() {
                    @Override
                    public void onTemplateSelected(TemplateInfo info) {
                        if (info != null) {
                            // Code 177 in the action is the code templateListener checks for
                            // before switching to template mode.
                            postMessage(templateHandler, 8977, TemplateAction.create(177, info));
                        }
                    }
                }, false);
                DialogUtils.showDialog(getChildFragmentManager(), postDialog, "PostGroupDetaildialog");
            } else if (info instanceof FilterGroupInfo) {
                FilterGroupDetailDialog filter = FilterGroupDetailDialog.newInstance((FilterGroupInfo) info, (byte) 1, createFilterDetailListener(), null, false);
                getChildFragmentManager().beginTransaction().add(filter, "filterGroupDetailDialog").commit();
            }
        }
    }

    /**
     * Takes a Message from the shared pool; a null handler means the message is never sent.
     */
    protected void postMessage(Handler handler, int code, Object arg) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = code;
            message.obj = arg;
            handler.sendMessage(message);
        }
    }

    /**
     * Stickers are marked as downloaded through StickerResourceManager rather than onDownloaded. A
     * click records the package as the source tag and opens the selector on the sticker tab.
     */
    private BaseDetailDialog.ResourceListener createStickerDetailListener() {
        return new BaseDetailDialog.ResourceListener<StickerInfo>() {
            @Override
            public void onResourceDownloaded(StickerInfo info, String path) {
                if (info != null) {
                    StickerResourceManager.markDownloaded(info, path);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onResourceClick(StickerInfo stickerInfo) {
                if (stickerInfo != null) {
                    EditorConfig.setSourceTag(stickerInfo.packageName);
                    openPhotoSelector(false, StoreActivity.TAB_STICKER);
                }
            }
        };
    }

    /**
     * A download callback with a null path is ignored. A click records the package as the source
     * tag and opens the selector on the background tab.
     */
    private BaseDetailDialog.ResourceListener createBeijingDetailListener() {
        return new BaseDetailDialog.ResourceListener<BeiJingResourcesInfo>() {
            @Override
            public void onResourceDownloaded(BeiJingResourcesInfo info, String path) {
                if (path != null) {
                    StoreManagerFragment.this.onDownloaded(info, path);
                }
            }

            @Override
            public void onResourceClick(BeiJingResourcesInfo beiJingResourcesInfo) {
                if (beiJingResourcesInfo != null) {
                    EditorConfig.setSourceTag(beiJingResourcesInfo.packageName);
                    openPhotoSelector(false, StoreActivity.TAB_BACKGROUND);
                }
            }
        };
    }

    /**
     * Follows the background listener's pattern, except that the selector is opened with the
     * filter flag set.
     */
    private BaseDetailDialog.ResourceListener createFilterDetailListener() {
        return new BaseDetailDialog.ResourceListener<FilterGroupInfo>() {
            @Override
            public void onResourceDownloaded(FilterGroupInfo info, String path) {
                if (path != null) {
                    StoreManagerFragment.this.onDownloaded(info, path);
                }
            }

            @Override
            public void onResourceClick(FilterGroupInfo filterGroupInfo) {
                if (filterGroupInfo != null) {
                    EditorConfig.setSourceTag(filterGroupInfo.packageName);
                    openPhotoSelector(true, StoreActivity.TAB_FILTER);
                    // For a filter group that is neither stored locally nor supported, a dialog
                    // offers to open the install page.
                    if (!ResourceUtils.isDownloadedToLocal((DownloadableResource) filterGroupInfo) && !filterGroupInfo.isSupport()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.photo_pit);
                        builder.setMessage(R.string.photo_egassem_treppus_ton_retlif_bilegami_ppadior) /*setView(..) if arg is a View*/;
                        builder.setNegativeButton(R.string.photo_lecnac_esab, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.photo_llatsni_esab, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonHelper.openInstallPage();
                            }
                        });
                        builder.show();
                    }
                }
            }
        };
    }

    /**
     * With the back flag set, the shared image container is cleared and a fresh photo selector on
     * the given tab is returned with result code 111, for the store below to launch as it closes.
     * Without it, result code 110 is returned to the caller instead. The manager is finished in
     * both cases; nothing happens when detached.
     */
    public void openPhotoSelector(boolean fromFilterGroup, int tab) {
        if (activity != null) {
            if (activity.hasBackFlag()) {
                ImageContainer.getInstance().reset();
                ImageContainer.getInstance().setImages(null);
                Intent data = new Intent();
                if (ImageContainer.getInstance().isEnableImageSelectWithLayout()) {
                    data.setClass(activity, PhotoSelectorWithLayoutActivity.class);
                } else {
                    data.setClass(activity, PhotoSelectorActivity.class);
                }
                data.putExtra("tab", tab);
                // Tab 0 gets no selection mode extra; every other tab selects image items.
                if (tab != 0) {
                    data.putExtra("item_selection_mode", ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS);
                }
                // Stores the selector's content index for this tab; toSelectorTab maps 2 and 3 to
                // themselves and every other value to 1.
                EditorConfig.itemContentIndex = toSelectorTab(tab);
                data.putExtra("from_sticker_store", true);
                if (fromFilterGroup) {
                    data.putExtra("from_filter_store", true);
                }
                activity.setResult(111, data);
            } else {
                activity.setResult(110);
            }
            activity.finish();
        }
    }

    /**
     * Replaces any listener given to newInstance; with a null listener the back button does
     * nothing in non-debug builds.
     */
    public void setListener(ExitListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts with the newest download first. For times 5 and 9, compare(5, 9) returns 1, so the
     * item with 9 comes before the one with 5. Equal times return 0, and Collections.sort keeps
     * such items in their current order.
     */
    private void sortByDownloadTime(List<BaseResourcesInfo> items) {
        Collections.sort(items, new Comparator<BaseResourcesInfo>() {
            @Override
            public int compare(BaseResourcesInfo o1, BaseResourcesInfo o2) {
                if (o2.downLoadTime > o1.downLoadTime) {
                    return 1;
                }
                if (o2.downLoadTime < o1.downLoadTime) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Turns the purchase-state LiveData into an Observable that emits one value and completes, so
     * the flatMap in fetchResources moves on after the first state.
     */
    private Observable<PurchaseState> observeInventory(final LifecycleOwner owner) {
        return Observable.create(new ObservableOnSubscribe<PurchaseState>() {
            @Override
            public void subscribe(ObservableEmitter<PurchaseState> subscriber) throws Exception {
                subscribeInventory(owner, subscriber);
            }
        });
    }

    /**
     * If the LiveData already holds a value, it is delivered once the owner is at least started;
     * otherwise the first later change is.
     */
    private static void subscribeInventory(LifecycleOwner lifecycleOwner, final ObservableEmitter<PurchaseState> subscriber) throws Exception {
        PurchaseStatusLiveData.getInstance().observe(lifecycleOwner, new Observer<PurchaseState>() {
            @Override
            public void onChanged(PurchaseState purchaseState) {
                emitInventory(subscriber, purchaseState);
            }
        });
    }

    /**
     * Completing right after the first value disposes the emitter. Later changes seen by the
     * still-registered observer are then skipped by the isDisposed check.
     */
    private static void emitInventory(ObservableEmitter<PurchaseState> subscriber, PurchaseState purchaseState) {
        if (!subscriber.isDisposed()) {
            subscriber.onNext(purchaseState);
            subscriber.onComplete();
        }
    }

    /**
     * The Integer values that pass down the chain are never read by the final consumer; they only
     * carry control to the next step. The list source is subscribed on the io scheduler, and
     * observeOn puts the later steps on the main thread.
     */
    private void fetchResources() {
        final StoreManagerFragment fragment = this;
        productSubscription = InAppMaterialManager.observeInfoList().map(new Function<List<BaseResourcesInfo>, Integer>() {
            @Override
            public Integer apply(List<BaseResourcesInfo> baseResourcesInfos) throws Exception {
                return fragment.collectDownloadedItems(baseResourcesInfos);
            }
        }).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<Integer, Observable<PurchaseState>>() {
            // Runs on the main thread because of the observeOn before it, which LiveData.observe
            // in subscribeInventory requires.
            @Override
            public Observable<PurchaseState> apply(Integer integer) throws Exception {
                return fragment.observeInventory(activity);
            }
        }).map(new Function<PurchaseState, Integer>() {
            @Override
            public Integer apply(PurchaseState purchaseState) throws Exception {
                return fragment.filterAvailableItems(purchaseState);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // Results can arrive after the view is gone, so the adapter and views are touched
                // only while the fragment is still present.
                if (!isFragmentGone()) {
                    // The adapter receives the purchased list, the available list and extraItems
                    // together; if the total is empty, the empty view is shown.
                    adapter.setItems(downloadedItems, listItems, extraItems);
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    hideErrorView();
                    if (adapter.getItemCount() == 0) {
                        showEmptyView();
                    } else if (emptyView != null) {
                        hideEmptyView();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (!isFragmentGone()) {
                    // The error UI is posted to mainHandler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoadError();
                        }
                    });
                }
            }

            private void showLoadError() {
                showErrorState(2);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Returns 1 and changes nothing for a null or empty list. Otherwise it queries the host's
     * billing inventory. Only when that inventory is non-empty does it rebuild downloadedItems and
     * purchasedInfoMap from the items that have a purchase, copying each purchase's download time
     * in for sorting. Example: items A, B, C with purchases for A and C give downloadedItems A, C.
     */
    private Integer collectDownloadedItems(List<BaseResourcesInfo> items) throws Exception {
        if (items == null || items.size() == 0) {
            return Integer.valueOf(1);
        }
        PurchaseInventory iabHelper = getIabHelper(null, null);
        if (!(iabHelper == null || iabHelper.isEmpty())) {
            downloadedItems.clear();
            purchasedInfoMap.clear();
            for (BaseResourcesInfo item : items) {
                if (iabHelper.hasPurchase(item.product_id)) {
                    Purchase purchase = iabHelper.getPurchase(item.product_id);
                    item.downLoadTime = purchase.getDownloadTime();
                    downloadedItems.add(item);
                    purchasedInfoMap.put(item.product_id, purchase);
                }
            }
        }
        return Integer.valueOf(0);
    }

    /**
     * Example: local resources A, B, C, skus containing B and downloaded item C give listItems A.
     * A premium user would get A, B instead, because the sku step is skipped.
     */
    private Integer filterAvailableItems(PurchaseState purchaseState) throws Exception {
        if (isFragmentGone()) {
            return Integer.valueOf(1);
        }
        List<BaseResourcesInfo> items = ResourceUtils.getAllResources();
        listItems.clear();
        PremiumService.PremiumPayInfo payInfo = PremiumService.getInstance().getPayInfo();
        // The sku removal is skipped when the list, the state or its skus is null, or when the
        // user is premium.
        if (!(items == null || purchaseState == null || purchaseState.getSkus() == null || payInfo.isPremium())) {
            Iterator<BaseResourcesInfo> iterator = items.listIterator();
            while (iterator.hasNext()) {
                BaseResourcesInfo info = iterator.next();
                if (!TextUtils.isEmpty(info.product_id) && purchaseState.getSkus().contains(info.product_id)) {
                    iterator.remove();
                }
            }
        }
        if (items != null) {
            listItems.addAll(items);
        }
        if (downloadedItems == null || listItems == null) {
            return Integer.valueOf(1);
        }
        // Removal relies on the items' equals, so a downloaded item leaves listItems only when it
        // equals the local entry.
        for (BaseResourcesInfo resource : downloadedItems) {
            if (listItems.contains(resource)) {
                listItems.remove(resource);
            }
        }
        sortByDownloadTime(downloadedItems);
        sortByDownloadTime(listItems);
        return Integer.valueOf(0);
    }

    /**
     * Returns null when detached or when the host has no billing client; the two lists go to
     * queryInventory unchanged, and collectDownloadedItems passes null for both.
     */
    private PurchaseInventory getIabHelper(List<String> list, List<String> list1) {
        if (!(activity == null || activity.getBillingClient() == null)) {
            return activity.getBillingClient().queryInventory(list, list1);
        }
        return null;
    }

    /**
     * Swipe-to-refresh reruns the full load, including the network check.
     */
    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * A ResourceRequest on the bus that carries a TemplateInfo redraws the list. The error
     * consumer keeps a bus error from reaching RxJava's global error handler.
     */
    private void subscribeResourceEvents() {
        resourceSubscription = RxBus.getInstance().toObservable(ResourceRequest.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ResourceRequest>() {
            @Override
            public void accept(ResourceRequest request) throws Exception {
                if ((request.getInfo() instanceof TemplateInfo) && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * The disposable is handed to DisposableUtils before it is disposed, and the field is cleared,
     * so a second call does nothing.
     */
    private void unsubscribeResourceEvents() {
        if (resourceSubscription != null) {
            DisposableUtils.addDisposable(resourceSubscription);
            resourceSubscription.dispose();
            resourceSubscription = null;
        }
    }

    // Debug builds only: queries the inventory and consumes every known purchase.
    private void setupIab() {
        if (AppConfig.isDebug()) {
            iabSetupHelper = new IabApiFactory().createHelper();
            // Setup runs asynchronously, and a failure disposes and clears the helper. On success
            // the inventory is queried, and the consume step runs from that callback.
            iabSetupHelper.startSetup(new SetupListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            iabSetupHelper.queryInventory(new InventoryListener() {
                                @Override
                                public void onInventoryLoaded(IabResult result, PurchaseInventory inv) {
                                    if (result.isSuccess()) {
                                        // With no scheduler given, the Completable runs
                                        // consumePurchases right away on the callback's thread.
                                        Completable.create(new CompletableOnSubscribe() {
                                            @Override
                                            public void subscribe(CompletableEmitter e) throws Exception {
                                                consumePurchases(inv);
                                                e.onComplete();
                                            }
                                        }).subscribe();
                                    } else if (iabSetupHelper != null) {
                                        iabSetupHelper.dispose();
                                        iabSetupHelper = null;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            CrashReporter.reportException(e);
                        }
                    } else if (iabSetupHelper != null) {
                        iabSetupHelper.dispose();
                        iabSetupHelper = null;
                    }
                }
            });
        }
    }

    /**
     * Gathers the purchases from purchasedInfoMap, plus those in purchaseData when it is set, and
     * consumes them in one call. An IabException from consume is caught, and the helper is then
     * disposed and cleared.
     */
    private void consumePurchases(PurchaseInventory inv) {
        if (purchasedInfoMap != null) {
            List<Purchase> purchases = new ArrayList<>(purchasedInfoMap.values());
            if (purchaseData != null) {
                for (Map.Entry<String, PurchaseHolder> entry : purchaseData.getPurchaseHolders().entrySet()) {
                    purchases.add(entry.getValue().getPurchase());
                }
            }
            try {
                iabSetupHelper.consume(purchases, null);
            } catch (IabException e) {
            }
        }
        if (iabSetupHelper != null) {
            iabSetupHelper.dispose();
            iabSetupHelper = null;
        }
    }

    /**
     * Maps 2 and 3 to themselves and every other value to 1; for example, 0 or 5 gives 1.
     */
    private int toSelectorTab(int fragmentTab) {
        switch (fragmentTab) {
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Called when the back button is pressed in a non-debug build.
     */
    public interface ExitListener {
        void onExit();
    }
}
