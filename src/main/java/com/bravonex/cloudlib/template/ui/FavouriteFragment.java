/*
 * Wraps the base template adapter in a HeaderFooterAdapter, with a full-width header whose
 * favourite button is shown selected and a get-more footer button that is present only while the
 * list has items. An adapter data observer keeps the footer and the empty view in step with the
 * wrapped adapter's item count. The observer is registered in setupRecyclerView and unregistered
 * in onDestroyView. onDestroy then clears and releases the wrapper.
 */
package com.bravonex.cloudlib.template.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.common.HeaderFooterAdapter;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.adapter.BaseTemplateAdapter;

/**
 * Description : 收藏的模板页面，列表含有头文件（可以跳转本地页面的按钮），有数据时列表尾包括一个”查看更多”按钮
 */
public class FavouriteFragment extends TemplateFragment {

    private HeaderFooterAdapter<BaseTemplateAdapter> wrapperAdapter;

    private Button footerButton;
    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setEnabled(false);
    }

    @Override
    protected void setupRecyclerView(View view) {
        // The footer is built in code with full-span layout params, so it covers every column of
        // the staggered grid rather than one cell; its clicks go to this fragment's onClick.
        footerButton = new Button(getActivity());
        footerButton.setId(R.id.template_get_more_btn);
        StaggeredGridLayoutManager.LayoutParams flp = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
        flp.setFullSpan(true);
        footerButton.setLayoutParams(flp);
        footerButton.setText(getResources().getString(R.string.photo_erom_teg_etalpmet_duolc));
        // The size is given in sp, so the text scales with the user's font size setting.
        footerButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19);
        footerButton.setTextColor(getResources().getColor(R.color.photo_etihw_gp));
        footerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_ntb_etalpmet_bilduolc));
        footerButton.setHeight(getResources().getDimensionPixelSize(R.dimen.photo_thgieh_pot_daeh_bilduolc));
        footerButton.setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.photo_ntb_nosrep_etalpmet_bilduolc, null);

        // The header height is the base spacing plus whatever UIUtils.dpToPx returns for 32; for
        // example, spacing 8 and a result of 64 give 72 px.
        StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, spacing + (UIUtils.dpToPx(getResources(), 32)));
        headerView.setLayoutParams(lp);
        // setFullSpan still takes effect after the params are attached, because the header holds
        // this same params object.
        lp.setFullSpan(true);
        headerView.setClickable(true);
        RelativeLayout localButton = headerView.findViewById(R.id.template_local_btn);
        RelativeLayout favouriteButton = headerView.findViewById(R.id.template_favourite_btn);
        // Only the local button gets a click listener here; the favourite button is only marked
        // selected.
        localButton.setOnClickListener(this);
        favouriteButton.setSelected(true);
        textView.setText(getString(R.string.photo_wen_etiruovaf_on_etalpmet_duolc));

        super.setupRecyclerView(view);
        // The wrapper is built from the adapter field only after the base setup call, and
        // recyclerView gets the wrapper rather than the bare adapter.
        wrapperAdapter = new HeaderFooterAdapter<BaseTemplateAdapter>(adapter);
        wrapperAdapter.addHeaderView(headerView);

        recyclerView.setAdapter(wrapperAdapter);

        // This observer watches the wrapped adapter, not the wrapper. Only onChanged is
        // overridden, so item-range notifications alone leave the footer and the empty view as
        // they are.
        dataObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                if (wrapperAdapter != null && emptyView != null) {
                    // The wrapped adapter's count is used, so header and footer rows never count
                    // as data.
                    if (wrapperAdapter.getWrappedAdapter().getItemCount() > 0) {
                        if (footerButton != null) {
                            boolean hasFooter = wrapperAdapter.hasFooterView(footerButton);
                            if (!hasFooter) {
                                wrapperAdapter.addFooterView(footerButton);
                                // After it is added, the footer is the last row; with a header,
                                // five items and the footer there are 7 rows, so the footer's
                                // position is 6.
                                wrapperAdapter.notifyItemInserted(wrapperAdapter.getItemCount() - 1);
                            }

                        }
                        emptyView.setVisibility(View.GONE);
                    } else {
                        if (footerButton != null) {
                            boolean hasFooter = wrapperAdapter.hasFooterView(footerButton);
                            if (hasFooter) {
                                wrapperAdapter.removeFooterView(footerButton);
                                // After removal, the footer's old position equals the new count;
                                // with only the header left, the count is 1 and the footer was at
                                // position 1.
                                wrapperAdapter.notifyItemRemoved(wrapperAdapter.getItemCount());
                            }

                        }

                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

        };
        adapter.registerAdapterDataObserver(dataObserver);
        // Sets the initial state, since the observer reacts only to later changes.
        if(adapter.getItemCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (!wrapperAdapter.hasFooterView(footerButton)) {
                wrapperAdapter.addFooterView(footerButton);
                wrapperAdapter.notifyItemInserted(wrapperAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the adapter no longer calls into this fragment once its views are gone.
        if (adapter != null && dataObserver != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }

    @Override
    public void onDestroy() {
        // Headers and footers are cleared before release, and the field is nulled, which turns
        // onChanged into a no-op if it still fires.
        if (wrapperAdapter != null) {
            wrapperAdapter.clearHeaderViews();
            wrapperAdapter.clearFooterViews();
            wrapperAdapter.release();
            wrapperAdapter = null;
        }

        super.onDestroy();
    }
}
