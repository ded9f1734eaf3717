/*
 * Base holder for the side-menu rows; each subclass fills its own views in bind, which the adapter
 * calls per position.
 */
package com.bravonex.app.release;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SlidingMenuHolder extends RecyclerView.ViewHolder {
    public SlidingMenuHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(SlidingMenuHolder holder, SlidingMenuAdapter adapter, int position);
}
