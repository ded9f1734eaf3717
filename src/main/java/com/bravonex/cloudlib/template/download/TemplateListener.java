/*
 * Callbacks through which TemplateHandler delivers list results, download outcomes, loading state
 * and single templates; TemplateHandler itself never calls clickTemplateButton.
 */
package com.bravonex.cloudlib.template.download;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;

public interface TemplateListener {
    void onTemplate(TemplateInfo templateInfo);

    void onResult(TemplateResult result);

    void onDownload(DownloadResult result);

    void onLoading(boolean isFinished);

    void clickTemplateButton(View view);
}
