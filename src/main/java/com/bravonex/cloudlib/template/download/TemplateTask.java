/*
 * Base for the template background tasks, giving them a shared cache directory, storage and
 * network checks, and a helper that posts a code and payload to a Handler.
 */
package com.bravonex.cloudlib.template.download;

import android.os.Handler;
import android.os.Message;

import com.bravonex.baselib.common.BaseAsyncTask;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;

import java.io.File;

public abstract class TemplateTask<Params, Result> extends BaseAsyncTask<Params, Integer, Result> {
    /**
     * Hidden directory under the StoragePaths root that holds TemplateLoadTask's cache files.
     */
    public final static String templateDir = StoragePaths.getRootDir() + "/.Template";

    public void cancelTask() {
        this.cancel(true);
    }

    public boolean hasEnoughStorage() {
        // True only when more than 10 MB is free, so exactly 10.0 MB returns false.
        return StoragePaths.toMegabytes(StoragePaths.getAvailableSize(new File(templateDir))) > 10.0F;
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable();
    }

    /**
     * Creates the directory if missing and reports whether it is writable; a failed mkdirs leaves
     * no directory, so canWrite returns false.
     */
    public boolean ensureDirectory() {
        File file = new File(templateDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.canWrite();
    }

    /**
     * A null handler drops the message silently; otherwise a pooled Message carries the code in
     * what and the payload in obj.
     */
    public void sendMessage(Handler handler, int code, Object msg) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = code;
            message.obj = msg;
            handler.sendMessage(message);
        }
    }

}
