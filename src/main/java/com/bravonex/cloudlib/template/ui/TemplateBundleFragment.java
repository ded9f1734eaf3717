/*
 * Shows the sub-templates of one template in a frameless dialog. newInstance stores the template
 * in the arguments under "bundle_date" and keeps the listener in a field, and onCreate reads the
 * template back. onCreateView lays the sub-templates out in a two-column staggered grid titled
 * with the package name. Clicking a grid item passes its tagged TemplateInfo to the listener, and
 * the back button dismisses the dialog. The listener is not stored in the arguments, so a
 * recreated fragment has none until setListener is called again.
 */
package com.bravonex.cloudlib.template.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.adapter.TemplateAdapter;

import java.util.Arrays;

/**
 * 进入组合模板界面 
 */
public class TemplateBundleFragment extends DialogFragment
        implements View.OnClickListener {

    public interface OnTemplateSelectedListener {
        void onTemplateSelected(TemplateInfo info);
    }
    private TemplateInfo templateInfo;
    private RecyclerView recyclerView;
    private View backButton;
    private TextView nameView;
    private Activity activity;
    private TemplateAdapter adapter;
    private int itemPadding;
    /**
     * Held only in memory and cleared in onDestroy.
     */
    private TemplateBundleFragment.OnTemplateSelectedListener listener;

    public static TemplateBundleFragment newInstance(TemplateInfo info, TemplateBundleFragment.OnTemplateSelectedListener listener) {
        TemplateBundleFragment frag = new TemplateBundleFragment();
        frag.setListener(listener);
        Bundle args = new Bundle();
        args.putParcelable("bundle_date",info);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // This key must match the one written in newInstance.
        templateInfo = getArguments().getParcelable("bundle_date");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that onCreateView can refuse to build views when the activity is missing or
        // finishing; cleared in onDetach.
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no activity, a finishing activity, no template or no sub-templates, the dialog is
        // switched off and no view is returned, so nothing is shown.
        if (activity == null || activity.isFinishing() || templateInfo == null || templateInfo.subTemplates == null) {
            setShowsDialog(false);
            return null;
        }
        View mainView = inflater.inflate(R.layout.photo_rotceles_eldnub_etalpmet_tnemgarf,container,false);
        backButton = mainView.findViewById(R.id.back2Btn);
        nameView = mainView.findViewById(R.id.bundle_name);
        recyclerView = mainView.findViewById(R.id.recycle_view);
        backButton.setOnClickListener(this);
        nameView.setText(templateInfo.getPackageName());
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // Arrays.asList wraps the sub-template array without copying it. This fragment is passed
        // to the adapter, and onClick below expects item views with id template_image_group, each
        // tagged with its TemplateInfo.
        adapter = new TemplateAdapter(getContext(), Arrays.asList(templateInfo.subTemplates),this);
        recyclerView.setAdapter(adapter);
        setupRecyclerView();
        return mainView;
    }

    protected void setupRecyclerView() {
        // Each item gets half the padding on each side and the full amount below, and the list
        // gets half at the sides and the full amount on top. With 32 px, neighbouring items sit 16
        // + 16 = 32 px apart, and the outer edges also get 16 + 16 = 32 px.
        itemPadding = UIUtils.dpToPx(getResources(), 16);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = outRect.right = itemPadding / 2;
                outRect.bottom = itemPadding;
            }
        });
        recyclerView.setPadding(itemPadding / 2, itemPadding, itemPadding / 2, 0);
        // Turning clipping off lets items scroll through the top padding instead of being cut at
        // it.
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back2Btn) {
            // Allowing state loss means a tap that comes after the state is saved does not throw.
            dismissAllowingStateLoss();
        } else if (id == R.id.template_image_group) {
            // The tag is cast to TemplateInfo; a null tag is ignored, and so is a click when no
            // listener is set.
            TemplateInfo content = (TemplateInfo) view.getTag();
            if (content != null) {
                if (listener != null) {
                    listener.onTemplateSelected(content);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener so the fragment holds no reference to it after destruction.
        listener = null;
    }

    public void setListener(TemplateBundleFragment.OnTemplateSelectedListener listener) {
        this.listener = listener;
    }
}
