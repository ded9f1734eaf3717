/*
 * Implements every TemplateListener callback as an empty body, so a subclass overrides only the
 * callbacks it needs before being handed to TemplateHandler.
 */
package com.bravonex.cloudlib.template.download;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;

public class TemplateListenerAdapter implements TemplateListener {

    @Override
    public void onTemplate(TemplateInfo templateInfo) {

    }

    @Override
    public void onResult(TemplateResult result) {

    }

    /**
     * 下载完成回调
     */
    @Override
    public void onDownload(DownloadResult result) {

    }

    @Override
    public void onLoading(boolean isFinished) {

    }

    @Override
    public void clickTemplateButton(View view) {

    }
}
