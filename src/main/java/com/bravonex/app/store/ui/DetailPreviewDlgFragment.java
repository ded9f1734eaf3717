/*
 * Full-screen dialog that pages through a snapshot of an adapter's resources with a ViewPager, and
 * shows each resource in its own detail fragment. detailType picks the page type: 1 sticker, 2
 * filter group, 3 background, 4 template, 5 pack grid. The factories keep the listeners, holder
 * and list in fields and put the rest into arguments; onCreateView reads the arguments, builds the
 * pager, opens it on the passed resource and then attaches the page and arrow listeners. Swipes
 * and arrow taps keep the arrow visibility matched to the current page. Any ResourceEvent on the
 * RxBus closes the dialog, and activity results with request code 10001 are passed on to the child
 * fragments.
 */
package com.bravonex.app.store.ui;

import io.reactivex.functions.Action;
import io.reactivex.disposables.Disposable;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.R;
import com.bravonex.app.release.filter.FilterGroupDetailDialog;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.app.videoedit.callback.VideoEditDismissListener;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.event.model.ResourceEvent;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.download.TemplateAction;
import com.bravonex.cloudlib.template.download.TemplateHandler;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.util.holder.InstanceHolder;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DetailPreviewDlgFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Pager adapter: getCount() is the page count and getItem(int) builds the page for a position.
     */
    public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            // Gives zero pages when no adapter was given, because the list then stays null.
            return resourceList != null ? resourceList.size() : 0;
        }

        public Fragment getItem(int position) {
            return createPageFragment(position);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);
        }
    }

    public static final String TAG = DetailPreviewDlgFragment.class.getSimpleName();

    private ViewPager viewPager;

    private BaseDetailDialog.ResourceListener detailListener;

    private byte source;

    /**
     * Raw list copied from the adapter; each element is cast to BaseResourcesInfo and then to the
     * subtype that detailType requires.
     */
    private List resourceList;

    /**
     * Starts at 3, but loadArguments overwrites it with the value each factory stores in the
     * arguments.
     */
    private int detailType = 3;

    protected BaseResourcesInfo resourceInfo;

    private Disposable subscription;

    /**
     * Used only by template pages; while it is null, selecting a template sends nothing.
     */
    private TemplateHandler messageHandler;

    private IconFontTextView prevButton;

    private IconFontTextView nextButton;

    private InstanceHolder holder;

    private String detailTag;

    /**
     * Handed to each pack-grid page as that page's result callback.
     */
    private BaseDetailDialog.ResultCallback detailCallback;

    private boolean isHomeBanner = false;

    private DialogInterface.OnDismissListener dismissListener;

    public static DetailPreviewDlgFragment newInstance(BaseResourcesInfo resource, byte source,
            int detailType, BaseResourcesAdapter adapter, InstanceHolder holder,BaseDetailDialog.ResourceListener listener) {
        // Shortest overload: no tag, no dismiss listener, and not opened from the home banner.
        return newInstance(resource, source, detailType, adapter, holder, listener, null, false);
    }

    public static DetailPreviewDlgFragment newInstance(BaseResourcesInfo resource, byte source,
            int detailType, BaseResourcesAdapter adapter, InstanceHolder holder,
            BaseDetailDialog.ResourceListener listener, String detailTag, boolean fromHomeBanner) {
        return newInstance(resource, source, detailType, adapter, holder, listener, detailTag, null, fromHomeBanner);
    }

    /**
     * The listeners, holder and list go in as fields, not arguments: a dialog recreated from its
     * saved state has none of them and closes.
     */
    public static DetailPreviewDlgFragment newInstance(BaseResourcesInfo resource, byte source,
            int detailType, BaseResourcesAdapter adapter, InstanceHolder holder,
            BaseDetailDialog.ResourceListener listener, String detailTag, DialogInterface.OnDismissListener dismissListener,boolean fromHomeBanner) {

        DetailPreviewDlgFragment previewDlgFragment = new DetailPreviewDlgFragment();
        previewDlgFragment.setDetailListener(listener);
        previewDlgFragment.setResourceList(adapter);
        previewDlgFragment.setHolder(holder);
        previewDlgFragment.dismissListener = dismissListener;
        Bundle args = new Bundle();
        args.putParcelable("resourceInfo", resource);
        if (detailType == 5) {
            args.putParcelable("resourceInfoJson", resource);
        }

        args.putByte("source", source);
        args.putInt("extra_detail_type", detailType);
        args.putBoolean("is_home_banner", fromHomeBanner);
        if (!TextUtils.isEmpty(detailTag)) {
            args.putString("extra_detail_tag", detailTag);
        }
        previewDlgFragment.setArguments(args);
        return previewDlgFragment;
    }

    /**
     * Copies the adapter's items so that changes to the adapter do not move pages under the pager;
     * a null adapter leaves the list unchanged.
     */
    public void setResourceList(BaseResourcesAdapter adapter) {
        if (adapter != null) {
            resourceList = new ArrayList(adapter.getItems());
        }
    }

    public void setDetailListener(BaseDetailDialog.ResourceListener listener) {
        detailListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && resourceList == null) { // rebuilt after a turn: its list is not restored, so it closes
            dismissAllowingStateLoss();
        }
        // This subscription pairs with unsubscribeEvents in onDestroy, so the bus listener lives
        // as long as the fragment.
        subscribeEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Has to run before initViews, because findCurrentIndex and createPageFragment read
        // resourceInfo, detailType, source, tag and banner flag from these fields.
        loadArguments();

        View view = inflater.inflate(R.layout.photo_gld_weiverp_tnemgarf, container, false);
        initViews(view);
        setupListeners();
        return view;
    }

    private void loadArguments() {

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        resourceInfo = args.getParcelable("resourceInfo");

        parseResourceInfoJson(args);

        source = args.getByte("source");
        isHomeBanner = args.getBoolean("is_home_banner", false);
        detailType = args.getInt("extra_detail_type");
        // When the factory received an empty tag, no key was stored, so pages get the tag "999".
        detailTag = args.getString("extra_detail_tag", "999");
    }

    /**
     * When a non-empty string is stored under this key, Gson parses it as a BaseResourcesInfo that
     * replaces the parcelable read before. A parse error is ignored and the earlier value stays.
     */
    private void parseResourceInfoJson(Bundle args) {

        try {
            String resourceInfoJson = args.getString("resourceInfoJson");
            if (!TextUtils.isEmpty(resourceInfoJson)) {
                Type type = new TypeToken<BaseResourcesInfo>() {
                }.getType();
                resourceInfo = new Gson().fromJson(resourceInfoJson, type);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    private void initViews(View view) {

        viewPager = view.findViewById(com.bravonex.baselib.R.id.viewPager);
        viewPager.setAdapter(new PreviewPagerAdapter(getChildFragmentManager()));

        prevButton = view.findViewById(R.id.icon_tv_pre);
        nextButton = view.findViewById(R.id.icon_tv_next);

        // Arrows are set first, then the page. onPageSelected is called by hand because
        // setupListeners adds the page listener only after initViews returns, so the first page
        // would otherwise get no callback.
        int index = findCurrentIndex();

        updateArrowVisibility(index);
        viewPager.setCurrentItem(index);
        onPageSelected(index);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Tells a hosting activity that implements VideoEditDismissListener, then the optional
        // listener given to the factory.
        if (activity instanceof VideoEditDismissListener) {
            ((VideoEditDismissListener) activity).onDismissed();
        }
        if(dismissListener != null){
            dismissListener.onDismiss(dialog);
        }
    }

    private void setupListeners() {

        // onPageSelected is the page-selected callback; the scroll callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                updateArrowVisibility(position);
                DetailPreviewDlgFragment.this.onPageSelected(position);
            }
        });

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    private void onPageSelected(int position) {

        if (isValidPosition(position)) {
            BaseResourcesInfo item = (BaseResourcesInfo) resourceList.get(position);
        }
    }


    @Override
    public void onClick(final View view) {

        // Moves one page with smooth scrolling; the bounds check makes taps past either end do
        // nothing, and updateArrowVisibility hides those arrows anyway.
        switch (view.getId()) {
            case R.id.icon_tv_pre: {
                int index = viewPager.getCurrentItem() - 1;
                if (isValidPosition(index)) {
                    viewPager.setCurrentItem(index, true);
                }
                break;
            }
            case R.id.icon_tv_next: {
                int index = viewPager.getCurrentItem() + 1;
                if (isValidPosition(index)) {
                    viewPager.setCurrentItem(index, true);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The feature is requested before super, because super puts the view into the dialog, and
        // requesting a window feature after content is added throws.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onActivityCreated(savedInstanceState);
        // ColorDrawable(0) is fully transparent, so only the layout is drawn; the window is then
        // stretched to fill the screen.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        unsubscribeEvents();
        // Drops the holder reference so that it is not kept once the fragment is destroyed.
        holder = null;
    }

    private void subscribeEvents() {

        subscription = RxBus.getInstance()
                .toObservable(ResourceEvent.class)
                .subscribe(new Consumer<Object>() {
                    // The event's contents are ignored: any ResourceEvent closes the dialog,
                    // allowing state loss in case it arrives after the state was saved.
                    @Override
                    public void accept(Object event) throws Exception {
                        dismissAllowingStateLoss();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                }, new Action() {
                    @Override
                    public void run() {

                    }
                });
    }

    private void unsubscribeEvents() {

        if (subscription != null) {
            DisposableUtils.addDisposable(subscription);
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Returns null for an invalid position, an unknown type, or a pack-grid position whose item is
     * null. The element is cast to the subtype that detailType requires; for example, with type 2
     * a FilterGroupInfo goes to FilterGroupDetailDialog, and an element of any other class throws
     * ClassCastException.
     */
    private Fragment createPageFragment(int position) {

        if (!isValidPosition(position)) {
            return null;
        }

        BaseResourcesInfo item = resourceList != null ? (BaseResourcesInfo) resourceList.get(position) : null;
        if (detailType == 3) {
            return BeijingResourceDetailDialog
                    .newInstance((BeiJingResourcesInfo) item, holder, source, detailListener, detailTag, isHomeBanner);
        } else if (detailType == 2) {
            return FilterGroupDetailDialog
                    .newInstance((FilterGroupInfo) item, source, detailListener, detailTag, isHomeBanner);
        } else if (detailType == 1) {
            return StickerPreViewDialogFragment
                    .newInstance((StickerInfo) item, source, holder, detailListener, detailTag, isHomeBanner);
        } else if (detailType == 4) {
            return PostGroupDetaildialog
                    .newInstance((TemplateInfo) item, source, new TemplateBundleFragment.OnTemplateSelectedListener() {
                        @Override
                        public void onTemplateSelected(TemplateInfo templateInfo) {
                            if (templateInfo == null) {
                                return;
                            }
                            if (messageHandler == null) {
                                return;
                            }
                            // Message.obtain takes a message from the system pool; what is 8977
                            // and obj is a TemplateAction built from 177 and the chosen template.
                            Message message = Message.obtain();
                            message.what = 8977;
                            message.obj = TemplateAction.create(177, templateInfo);
                            messageHandler.sendMessage(message);
                        }
                    }, isHomeBanner);
        } else if (detailType == 5) {
            if(item != null) {
                PackGridDetailDialog dialog = PackGridDetailDialog
                        .newInstance((PackGridResourceInfo) item, source, isHomeBanner);
                dialog.setResultCallback(detailCallback);
                return dialog;
            }
        }
        return null;
    }

    private boolean isValidPosition(int position) {

        // A position is valid only when 0 ≤ position < size; for example, a list of 3 accepts 0, 1
        // and 2, and an empty or null list accepts none.
        return (resourceList != null && resourceList.size() > 0)
                && (position >= 0 && position < resourceList.size());
    }

    /**
     * indexOf compares with equals, and the resource read from the arguments is an unparcelled
     * copy, so a match depends on the class's equals and not on identity. When there is no match,
     * or no list, it falls back to the first page.
     */
    private int findCurrentIndex() {

        int position = 0;

        if (resourceInfo != null && resourceList != null && resourceList.size() > 0) {
            position = resourceList.indexOf(resourceInfo);
            if (position == -1) {
                position = 0;
            }
        }
        return position;
    }

    /**
     * Example with 3 items: at 0 only next is shown, at 1 both are shown, at 2 only prev is shown;
     * an invalid current position leaves both arrows as they were.
     */
    private void updateArrowVisibility(int currentItem) {

        if (isValidPosition(currentItem)) {

            int prevItem = currentItem - 1;
            int nextItem = currentItem + 1;

            if (isValidPosition(nextItem)) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }

            if (isValidPosition(prevItem)) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 10001 is passed on, to each fragment the child manager currently
        // holds, which means the pager's live pages.
        if (requestCode != 10001) {
            return;
        }

        if (getChildFragmentManager() == null || getChildFragmentManager().getFragments() == null) {
            return;
        }

        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setHolder(InstanceHolder holder) {
        this.holder = holder;
    }

    public void setMessageHandler(TemplateHandler messageHandler) {
        this.messageHandler = messageHandler;
    }
}
