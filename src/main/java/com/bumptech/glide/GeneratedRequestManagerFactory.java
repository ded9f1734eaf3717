package com.bumptech.glide;

import android.content.Context;

import com.bravonex.app.common.CustomRequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * What Glide's annotation processor generates beside GeneratedAppGlideModuleImpl: every request
 * manager Glide makes is the app's CustomRequestManager.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new CustomRequestManager(glide, lifecycle, treeNode, context);
    }
}
