/*
 * Cards are bound into a shared holder by index, report a type, and receive show, hide and release
 * calls.
 */
package com.bravonex.app.cloud.share.newshare.sharecards;

import com.bravonex.baselib.common.FooterViewHolder;

public interface CardContract {

    int getCardType();

    void bindView(FooterViewHolder holder, int index);

    void onShow();

    void onHide();

    void release();

}
