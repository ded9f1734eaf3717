/*
 * A fragment that shows one button, chosen by its "entry_type" argument, and forwards clicks on it
 * to the host activity. The host must implement OnSaveClickListener. The entry type read in
 * onCreate decides which button is visible and is also the value passed to onSave.
 */
package com.bravonex.app.filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;

public class FilterSaveFragment extends CommonBaseFragment implements View.OnClickListener {

    private OnSaveClickListener listener;
    private int entryType = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be set before creation. Without an "entry_type" key, getInt yields 0,
        // which selects the apply button.
        entryType = bundle.getInt("entry_type");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int layoutId = R.layout.photo_tuoyal_ylppa_retlif;

        View view = inflater.inflate(layoutId, container, false);
        TextView applyView = view.findViewById(R.id.apply_btn);
        TextView confirmView = view.findViewById(R.id.confirmBtn);


        // entry types 0 and 2 use the apply button, type 1 uses the confirm button
        switch (entryType) {
            case 0:
            case 2:
                applyView.setVisibility(View.VISIBLE);
                applyView.setOnClickListener(this);
                confirmView.setVisibility(View.GONE);
                break;
            case 1:
                applyView.setVisibility(View.GONE);
                confirmView.setOnClickListener(this);
                confirmView.setVisibility(View.VISIBLE);
                confirmView.setText(R.string.photo_edom_porc);
                break;
            // Any other entry type leaves both buttons as the layout defines them, with no click
            // listener attached, so clicks are never forwarded.
            default:
                break;
        }

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails attachment with a
            // ClassCastException.
            listener = (OnSaveClickListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnbtnSendClickListener");
        }
    }



    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSave(entryType);
        }
    }
}
