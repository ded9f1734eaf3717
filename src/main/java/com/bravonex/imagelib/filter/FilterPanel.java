/*
 * Builds a panel with a seek bar above a row holding a close button and a horizontal filter list,
 * and keeps the effect parameters that the seek bar edits. bindGroup fills the list for one group
 * through the callback's adapter and restores the selected filter and its strength. onItemClick
 * switches the selected filter, shows or hides the seek bar, and notifies the select listener and
 * the callback. Seek bar moves write a glitch offset or the alpha blend into params, depending on
 * the selected group id. progressByFilter keeps the last progress for each filter category, so it
 * comes back when that filter is picked again.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterPanel extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener {
    private final String TAG = FilterPanel.class.getSimpleName();
    /**
     * When true, strength changes are reported only when a drag ends; when false, they are
     * reported on every progress change.
     */
    private boolean globalUsed = false;


    private final FilterPageProvider callback;

    private final HListView filterList;

    private final View seekBarContainer;

    private final SeekBar seekBar;

    private FilterSelection.OnFilterSelectListener selectListener;

    /**
     * Last seek bar progress for each filter category, saved when a drag ends while the bar is
     * visible; onItemClick reads it before falling back to group defaults.
     */
    Map<Integer, Integer> progressByFilter = new HashMap<>();

    /**
     * Effect parameters driven by the seek bar; their types and defaults are set in initDefaults.
     */
    private ValueStore<EffectParam.ParamKey> params = new ValueStore<>();
    /**
     * Id of the group last bound or clicked; it decides which parameter the seek bar writes.
     */
    private long selectedGroupId;
    /**
     * Category of the selected filter, used as the key into progressByFilter.
     */
    private int filterId;

    public int getFilterId() {
        return filterId;
    }

    public FilterPanel(Context context, FilterPageProvider callback) {
        super(context);
        // Must run before the seek bar is set up, because getAlphaProgress reads ALPHA_BLEND,
        // whose default of 80 is stored there.
        initDefaults();
        this.callback = callback;

        RelativeLayout panel = new RelativeLayout(context);
        addView(panel, newFullWidthParams());

        seekBarContainer = LayoutInflater.from(context).inflate(R.layout.photo_rab_kees_bilegami_ppadior, this, false);
        // Stays hidden until a filter with a non-zero type is selected.
        seekBarContainer.setVisibility(GONE);
        seekBar = (SeekBar) seekBarContainer.findViewById(R.id.photocolor_seek_bar);
        seekBar.setProgress(getAlphaProgress());
        seekBar.setOnSeekBarChangeListener(this);
        panel.addView(seekBarContainer);

        int id_lst_layout = 0x1001;

        RelativeLayout filterContainer = new RelativeLayout(context);
        filterContainer.setId(id_lst_layout);
        filterContainer.setBackgroundResource(R.drawable.photo_enilesab_pupop_gb_bilegami_ppadior);
        // The close button and the list share this row height, taken from a dimension resource.
        int height = (int) getResources().getDimension(R.dimen.photo_thgieh_tuoyal_retlif);
        LayoutParams flist = new LayoutParams(LayoutParams.FILL_PARENT, height);
        flist.addRule(BELOW, seekBarContainer.getId());
        panel.addView(filterContainer, flist);

        ImageView btnClose = new ImageView(context);
        btnClose.setImageResource(R.drawable.photo_kcab_gb);
        btnClose.setBackgroundResource(R.drawable.photo_thgir_etilps_eulb_pupop_gb);
        // The list is laid out RIGHT_OF this id, so the button has to carry it.
        btnClose.setId(R.id.btn_up);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null)
                    return;

                callback.onClose();
            }
        });
        LayoutParams cparam = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        cparam.addRule(ALIGN_PARENT_LEFT);
        filterContainer.addView(btnClose, cparam);

        filterList = new HListView(context);
        LayoutParams prop = new LayoutParams(LayoutParams.FILL_PARENT, height);
        prop.addRule(RIGHT_OF, R.id.btn_up);
        filterContainer.addView(filterList, prop);
        filterList.setSelector(R.drawable.photo_tnerapsnart);
        filterList.setOnItemClickListener(this);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Integer alpha = 100;

        // Groups 139, 143 and 145 use the bar for their own offset and pin alpha at 100; every
        // other group uses the bar for alpha directly.
        if (selectedGroupId == 139L) {
            params.setValue(EffectParam.ParamKey.GLITCH_OFFSET, progress);
            params.setValue(EffectParam.ParamKey.ALPHA_BLEND, alpha);
        } else if (selectedGroupId == 143L) {
            params.setValue(EffectParam.ParamKey.GLITCH2_OFFSET, progress);
            params.setValue(EffectParam.ParamKey.ALPHA_BLEND, alpha);
        } else if (selectedGroupId == 145L) {
            params.setValue(EffectParam.ParamKey.GLITCH3_OFFSET, progress);
            params.setValue(EffectParam.ParamKey.ALPHA_BLEND, alpha);
        } else {
            params.setValue(EffectParam.ParamKey.ALPHA_BLEND, progress);
        }

        // With globalUsed set, the report waits for onStopTrackingTouch instead.
        if (!globalUsed && callback != null) {
            callback.onStrengthChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar sk) {
        if (callback != null) {
            if (globalUsed) {
                callback.onStrengthChanged();
            }
            callback.getTitle();
            // Progress is saved only while the bar is visible, so a hidden bar does not overwrite
            // the stored value for filterId.
            if (sk != null && sk.isShown()) {
                progressByFilter.put(filterId, sk.getProgress());
            }
        }
    }

    private LayoutParams newFullWidthParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public int getAlphaProgress() {
        // The cast expects ALPHA_BLEND to hold an Integer, as stored by initDefaults and
        // onProgressChanged.
        return (Integer) params.getValue(EffectParam.ParamKey.ALPHA_BLEND);
    }

    public float getFloatParam(EffectParam.ParamKey key) {
        // The cast expects the stored value for this key to be a Float.
        return (Float)params.getValue(key);
    }

    private void initDefaults() {
        // Alpha blend is integer-typed and the three glitch offsets are float-typed; the defaults
        // match the fallbacks bindGroup uses when the extra bundle lacks a key.
        params.setValueType(EffectParam.ParamKey.ALPHA_BLEND, ValueType.IntType.INSTANCE);
        params.setValueType(EffectParam.ParamKey.GLITCH_OFFSET, ValueType.FLOAT.INSTANCE);
        params.setValueType(EffectParam.ParamKey.GLITCH2_OFFSET, ValueType.FLOAT.INSTANCE);
        params.setValueType(EffectParam.ParamKey.GLITCH3_OFFSET, ValueType.FLOAT.INSTANCE);
        params.setValue(EffectParam.ParamKey.ALPHA_BLEND, 80);
        params.setValue(EffectParam.ParamKey.GLITCH_OFFSET, 87.5F);
        params.setValue(EffectParam.ParamKey.GLITCH2_OFFSET, 51.875F);
        params.setValue(EffectParam.ParamKey.GLITCH3_OFFSET, 77.77F);
    }

    public void setGlobalUsed(boolean globalUsed) {
        this.globalUsed = globalUsed;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FilterInfoAdapter adapter = (FilterInfoAdapter) filterList.getAdapter();
        // selectedIndex holds a filter category, not a list position, so it is compared with
        // getCategory.
        int oldSelIndex = adapter.selectedIndex;
        IFilterInfo filterInfo = (IFilterInfo) adapterView.getItemAtPosition(position);
        // Clicking the filter that is already selected does nothing.
        if (oldSelIndex == filterInfo.getCategory())
            return;
        FilterGroupInfo group = adapter.getGroup();

        selectedGroupId = group.getId();
        // Type 0 filters have no strength, so the seek bar is hidden for them.
        if (filterInfo.getType() == 0) {
            seekBarContainer.setVisibility(GONE);
        } else {
            if (!seekBarContainer.isShown()) {
                seekBarContainer.setVisibility(VISIBLE);
            }

            if (progressByFilter.containsKey(filterInfo.getCategory())) {
                seekBar.setProgress(progressByFilter.get(filterInfo.getCategory()));
            } else {
                // Defaults for each group: group 139 starts at 87, the integer part of its 87.5
                // default offset. Groups not listed here start at 80.
                if (selectedGroupId == 3L) {
                    seekBar.setProgress(100);
                } else if (selectedGroupId == 139L) {
                    seekBar.setProgress(87);
                } else if (selectedGroupId == 143L) {
                    seekBar.setProgress(51);
                } else if (selectedGroupId == 145L) {
                    seekBar.setProgress(77);
                } else if (selectedGroupId == 24L) {
                    seekBar.setProgress(33);
                } else {
                    seekBar.setProgress(80);
                }
            }

        }

        // Name views are tagged with their category, so the old category finds the previous row
        // and its icon highlight can be cleared.
        View oldNameView = filterList.findViewWithTag(oldSelIndex);
        if (oldNameView != null) {
            View oldItemView = (View) oldNameView.getParent();
            oldItemView.findViewById(R.id.filter_icon).setBackgroundColor(0x00000000);
        }
        adapter.selectedIndex = filterInfo.getCategory();
        filterId = filterInfo.getCategory();
        View v = view.findViewById(R.id.filter_icon);
        v.setBackgroundColor(getResources().getColor(
                R.color.photo_eulb));

        // The selection is stored on the group before the listeners run, so they see the new
        // filter.
        group.setSelFilterInfo(filterInfo);
        if (selectListener != null) {
            selectListener.onFilterSelected(group);
        }
        if (callback != null) {
            callback.onFilterSelected();
        }


        // Scroll so that a neighbour of the clicked item comes into view.
        int firstVisible = filterList.getFirstVisiblePosition();
        // If the clicked item is neither the first nor the second visible item, the list scrolls
        // one past it; otherwise it scrolls one before it. For example, with first visible 4,
        // clicking 4 scrolls to 3 and clicking 7 scrolls to 8.
        if (firstVisible + 1 != position && firstVisible != position) {
            filterList.smoothScrollToPosition(position + 1);
        } else {
            filterList.smoothScrollToPosition(position - 1);
        }

        FilterViewHelper.handleFilterSelected(filterInfo);

        // Redraws the rows so the highlights follow the new selectedIndex.
        adapter.notifyDataSetChanged();
    }

    public void setFilterSelectListener(FilterSelection.OnFilterSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void bindGroup(FilterGroupInfo data, Bundle extra) {
        // Without a callback no adapter can be built, so the panel is left as it was.
        if (callback == null) {
            return;
        }

        selectedGroupId = data.getId();
        // The bar starts hidden and is shown below only for a selected filter with a non-zero
        // type.
        seekBarContainer.setVisibility(GONE);
        filterList.setVisibility(VISIBLE);
        FilterInfoAdapter adapter = callback.createAdapter(data,
                getContext());
        adapter.setGroup(data);
        IFilterInfo selFilter = data.getSelFilterInfo();
        // Stays 0 when no filter matches the selection, so the list starts at its first item.
        int selIndex = 0;


        if (selFilter != null && data.getFilterInfoList() != null) {
            List<IFilterInfo> filters = data.getFilterInfoList();
            int filterCount = filters.size();
            for (int i = 0; i < filterCount; i++) {
                IFilterInfo info = filters.get(i);
                // Filters are matched by category, the same key onItemClick uses.
                if (info.getCategory() == selFilter.getCategory()) {
                    selIndex = i;
                    adapter.selectedIndex = info.getCategory();
                    filterId = info.getCategory();
                    if (selFilter.getType() != 0) {
                        seekBarContainer.setVisibility(VISIBLE);
                        // Without extra the bar keeps its current progress. Float offsets are
                        // truncated by the int cast, so 51.875 becomes 51.
                        if (extra != null) {
                            int progress = 0;
                            if (data.getId() == 139L) {
                                float offset = extra.getFloat(EffectParam.ParamKey.GLITCH_OFFSET.name(), 87.5F);
                                progress = (int) offset;
                            } else if (data.getId() == 143L) {
                                float offset = extra.getFloat(EffectParam.ParamKey.GLITCH2_OFFSET.name(), 51.875F);
                                progress = (int) offset;
                            } else if (data.getId() == 145L) {
                                float offset = extra.getFloat(EffectParam.ParamKey.GLITCH3_OFFSET.name(), 77.77F);
                                progress = (int) offset;
                            } else {
                                progress = extra.getInt(EffectParam.ParamKey.ALPHA_BLEND.name(), 80);
                            }

                            seekBar.setProgress(progress);
                        }
                    }


                    break;
                }
            }
        }

        filterList.setAdapter(adapter);
        // The selection is set after the adapter so the index refers to the new items.
        filterList.setSelection(selIndex);

    }


    public FilterGroupInfo getCurrentDisplayData() {
        FilterInfoAdapter adapter = (FilterInfoAdapter) filterList.getAdapter();

        // Stays null until bindGroup has set an adapter.
        if (adapter == null)
            return null;

        return adapter.getGroup();
    }

    public void refresh() {
        if (filterList != null && filterList.getAdapter() != null) {
            ((BaseAdapter) filterList.getAdapter()).notifyDataSetChanged();
        }
    }
}
