/*
 * Lists locally downloaded templates under a header with the local button shown selected, plus a
 * full-span get-more footer that is always present. Tapping a template's options button opens a
 * one-entry popup menu, but only for a template whose id TemplateUtils.isKnownTemplateId rejects.
 * Choosing that entry sends message 8977 through the handler, carrying a TemplateAction of code
 * 176 for the template.
 */
package com.bravonex.cloudlib.template.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.common.HeaderFooterAdapter;
import com.bravonex.baselib.view.PopupMenu;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.cloudlib.template.adapter.BaseTemplateAdapter;
import com.bravonex.cloudlib.template.download.TemplateAction;

/**
 * Description : 本地模板页面 1.展示在本地下载的模板 2.可以删除下载的模板 3.列表尾有个”查看更多”按钮
 */
public class LocalFragment extends TemplateFragment implements PopupMenu.MenuItemSelectedListener {

    private int dropdownOffset;

    private PopupMenu optionsPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The value is stored negated and passed as the first offset to optionsPopup.show.
        dropdownOffset = -getResources().getDimensionPixelSize(R.dimen.photo_htdiw_ssergorp_daeh_bilduolc);
        // The popup is created on each view creation with a single string-resource entry, and this
        // fragment receives its selections.
        optionsPopup = new PopupMenu(getActivity(), new String[]{getString(R.string.photo_eteled_duolc)});
        optionsPopup.setOnItemSelectedListener(this);

        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setEnabled(false);
    }

    @Override
    protected void setupRecyclerView(View view) {

        // Unlike on the favourite page, this footer is added once and stays even when the list is
        // empty; full-span params make it cover every grid column.
        Button getMoreButton = new Button(getActivity());
        getMoreButton.setId(R.id.template_get_more_btn);
        StaggeredGridLayoutManager.LayoutParams flp = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
        flp.setFullSpan(true);
        getMoreButton.setLayoutParams(flp);
        getMoreButton.setText(getResources().getString(R.string.photo_erom_teg_etalpmet_duolc));
        getMoreButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19);
        getMoreButton.setTextColor(getResources().getColor(R.color.photo_etihw_gp));
        getMoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_ntb_etalpmet_bilduolc));
        getMoreButton.setHeight(getResources().getDimensionPixelSize(R.dimen.photo_thgieh_pot_daeh_bilduolc));
        getMoreButton.setOnClickListener(LocalFragment.this);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.photo_ntb_nosrep_etalpmet_bilduolc, null);

        StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, spacing + (UIUtils.dpToPx(getResources(), 32)));
        headerView.setLayoutParams(lp);
        lp.setFullSpan(true);

        headerView.setClickable(true);
        RelativeLayout localButton = headerView.findViewById(R.id.template_local_btn);
        RelativeLayout favouriteButton = headerView.findViewById(R.id.template_favourite_btn);
        // Here only the favourite button listens and the local button is marked selected, the
        // reverse of the favourite page.
        favouriteButton.setOnClickListener(this);
        localButton.setSelected(true);
        super.setupRecyclerView(view);
        // The wrapper is kept only in a local variable, so no later code in this class reaches or
        // releases it.
        HeaderFooterAdapter<BaseTemplateAdapter> wrapperAdapter = new HeaderFooterAdapter<BaseTemplateAdapter>(adapter);
        wrapperAdapter.addHeaderView(headerView);

        wrapperAdapter.addFooterView(getMoreButton);

        recyclerView.setAdapter(wrapperAdapter);
    }

    @Override
    public void onItemSelected(int itemPosition, int templatePosition) {
        // A negative templatePosition is ignored; otherwise the template at that adapter position
        // is wrapped in a code-176 action and sent as message 8977.
        if (templatePosition >= 0) {
            sendMessage(handler, 8977,
                    TemplateAction.create(176, adapter.getItem(templatePosition)));

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.template_options_btn) {
            // The options button's tag must hold an Integer adapter position; a missing tag makes
            // this unboxing throw.
            int position = (Integer) view.getTag();
            TemplateInfo tmpl = adapter.getItem(position);
            // The menu opens only for a non-null template whose id isKnownTemplateId rejects;
            // other templates get no menu.
            if (tmpl != null && !TemplateUtils.isKnownTemplateId(tmpl.getTemplateId())) {
                optionsPopup.show(view.findViewById(R.id.template_options_btn), position, dropdownOffset, 0);
            }
        } else {
            // Every other click, including the header and footer buttons, falls through to the
            // base handler.
            super.onClick(view);
        }
    }

}
