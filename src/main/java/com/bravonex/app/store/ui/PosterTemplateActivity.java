package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.cloudlib.sns.FailedTipPopup;
import com.bravonex.cloudlib.template.TemplateDetail;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.download.DownloadResult;
import com.bravonex.cloudlib.template.download.TemplateHandler;
import com.bravonex.cloudlib.template.download.TemplateListener;
import com.bravonex.cloudlib.template.download.TemplateResult;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.cloudlib.template.ui.TemplateUnlockDialog;

/**
 * The poster page the main page's poster card opens (a missing class: nothing in the code names
 * it; written from what its fragments ask of their host). It pages the template packs served for
 * posters, the ones downloaded and the favourite ones (the Local and Favourite pages' header tabs
 * switch between the two), runs their loads and downloads through one TemplateHandler and is the
 * TemplateListener that hears the results. A part of a pack chosen to edit with (action
 * 177) comes back as its layout: it becomes the editor's template and the photo picker opens, as
 * the store's manager does with a template.
 */
public class PosterTemplateActivity extends AppCompatActivity implements TemplateListener, TemplateFragment.Callback {
    private TemplateHandler handler;
    private TemplateFragment online;
    private TemplateFragment local;
    private TemplateFragment favourite;
    private ViewPager pager;
    private FailedTipPopup failedTip;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PosterTemplateActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poster_template_activity);
        handler = new TemplateHandler(this);
        handler.setActivity(this);
        online = TemplateFragment.newInstance(TemplateFragment.Type.NORMAL, handler, null, this);
        local = TemplateFragment.newInstance(TemplateFragment.Type.LOCAL, handler, null, this);
        favourite = TemplateFragment.newInstance(TemplateFragment.Type.ONLINE, handler, null, this);
        pager = findViewById(R.id.poster_pager);
        pager.setOffscreenPageLimit(2); // all three pages made at once: the results refresh each one's adapter
        // the pages the system restored after a turn have no type, handler or callback: they go
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof TemplateFragment) {
                restored.remove(page);
            }
        }
        restored.commitNowAllowingStateLoss();
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? online : position == 1 ? local : favourite;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != 0 && failedTip != null) {
                    failedTip.dismiss(); // the band is the online page's: seen again, it reloads and offers it again
                }
            }
        });
        findViewById(R.id.poster_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (failedTip != null) {
            failedTip.dismiss();
        }
        handler.release();
    }

    @Override
    public void onResult(TemplateResult result) {
        online.onTemplateEvent(result);
    }

    /** A template still locked (to unlock with an ad or premium) offers its unlock. */
    @Override
    public void onTemplate(TemplateInfo templateInfo) {
        TemplateUnlockDialog dialog = TemplateUnlockDialog.newInstance(handler, null);
        dialog.setTemplateInfo(templateInfo);
        DialogUtils.showDialog(getSupportFragmentManager(), dialog, "TemplateUnlockDialog");
    }

    @Override
    public void onDownload(DownloadResult result) {
        if (result.code == 177 && result.success && result.payload instanceof TemplateDetail) {
            ImageContainer.getInstance().setTemplateContainer((TemplateDetail) result.payload);
            ImageContainer.getInstance().setImageCountTemplate(((TemplateDetail) result.payload).getCount());
            EditorConfig.modeGrid = 0; // not the store's poster mode: the result page leads back here
            EditorConfig.editMode = EditorConfig.MODE_TEMPLATE;
            ImageContainer.getInstance().resetImageCount();
            Intent intent = new Intent();
            intent.putExtra("from_sticker_store", true);
            intent.putExtra("tab", StoreActivity.TAB_POSTER);
            intent.putExtra(ImageSelectorBase.EXTRA_SELECT_MODE, ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS);
            intent.setClass(this, ImageContainer.getInstance().isEnableImageSelectWithLayout()
                    ? PhotoSelectorWithLayoutActivity.class : PhotoSelectorActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        online.getAdapter().notifyDataSetChanged();
        local.getAdapter().notifyDataSetChanged();
        favourite.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoading(boolean isFinished) {
        local.getAdapter().refreshTemplates();
        local.getAdapter().notifyDataSetChanged();
        favourite.getAdapter().refreshTemplates();
        favourite.getAdapter().notifyDataSetChanged();
    }

    /**
     * The local and favourite tabs show their pages; the get-more button: more posters are in the
     * store's poster page.
     */
    @Override
    public void clickTemplateButton(View view) {
        if (view.getId() == R.id.template_favourite_btn) {
            pager.setCurrentItem(2);
        } else if (view.getId() == R.id.template_local_btn) {
            pager.setCurrentItem(1);
        } else {
            EditorConfig.editMode = 0; // a sticker or background used there lays out a collage, as from the main page's store
            ImageContainer.getInstance().setBatchProcessingMode(false);
            StoreActivity.startWithOptions(this, StoreActivity.TAB_POSTER, 0, true, false, false,
                    MainPageActivity.class, false, 0);
        }
    }

    /** A first load that failed offers a retry over the online page. */
    @Override
    public void onShareRequested(FailedTipPopup.RetryCallback callback) {
        if (pager.getCurrentItem() != 0) {
            return; // left before its load failed: seen again, it reloads and offers the band then
        }
        if (failedTip == null) {
            failedTip = new FailedTipPopup(this, findViewById(R.id.poster_pager), 0);
        }
        failedTip.show(getString(R.string.photo_deliaf_daol_nommoc_duolc), callback);
    }

    @Override
    public void onEmptyTemplates() {
    }

    @Override
    public void onPendingChanged() {
        if (failedTip != null) {
            failedTip.dismiss();
        }
    }
}
