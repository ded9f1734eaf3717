/*
 * Keeps a list of downloaded resources of type T, persisted as a Gson JSON array in a file in the
 * app's private files directory, and starts remote fetches of catalog type E through
 * ResourceFetcher. addItem and removeItem change the list under the instance lock and rewrite the
 * whole file after each change; removeItem can also delete an archive in the background.
 * Subclasses supply URLs, cache files, item paths, the download check and getItems.
 */
package com.bravonex.baselib.resources;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.app.resources.ResourceFilter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.storage.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public abstract class ResourcesManager<T extends BaseResourcesInfo, E extends JsonInitializable> implements ResourceFilter{
    protected volatile LinkedList<T> items = null;
    private File cacheFile;
    protected abstract String getUrlFormat();

    protected abstract String getDefaultUrl();

    protected abstract String getPrefKeyPrefix();

    protected abstract LinkedList<T> getItems();

    protected abstract void initCache();

    protected abstract String getItemPath(T item);

    protected abstract boolean accept(T item, boolean inTrial);

    /** Whether the item's files are all in place. */
    public boolean isDownloaded(T item) {
        // With a T argument this resolves to the abstract accept(T, boolean), not the
        // ResourceFilter override below, so nothing is removed.
        return accept(item, false);
    }

    public abstract File getFileForType(int index);

    /**
     * Reached through ResourceFilter or Object-typed arguments, since calls with static type T
     * pick the abstract overload. It removes the item and returns whether it was listed; an
     * argument that is not a BaseResourcesInfo throws ClassCastException.
     */
    @Override
    public boolean accept(Object object, boolean inTrial) {
        //noinspection unchecked
        return removeItem((T) object, inTrial);
    }

    /**
     * When the file did not exist it is created and initCache runs; as this is the superclass
     * constructor, initCache executes before any subclass field initializers or constructor body.
     */
    protected ResourcesManager(String filename) {
        cacheFile = TheApplication.getApplication().getFileStreamPath(filename);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            initCache();
        }
    }

    /**
     * Sticker requests use cache index 2 and a first format argument of 1, others index 1 and 0;
     * the format then receives cc, count, a fixed 0 and DialogUtils.getUrlParameter. A new
     * ResourceFetcher is built on each call.
     */
    public void fetchRemote(int mode, int cc, int count, boolean isSticker,
                            Class<E> resultClass, ResourceListener<E> listener) {
        int index = isSticker ? 2 : 1;
        new ResourceFetcher<>(resultClass)
                .withListener(listener)
                .withCacheFile(getFileForType(index))
                .withFallbackUrl(getDefaultUrl())
                .withPrefKeyPrefix(getPrefKeyPrefix())
                .withIndex(index)
                .start(String.format(getUrlFormat(), isSticker ? 1 : 0, cc, count, 0,
                        DialogUtils.getUrlParameter()), mode);
    }

    /**
     * Uses accept(item, true) as the presence check: when it holds, the listener gets the item
     * path at once, otherwise the download dialog opens for the item's archive URL and path.
     */
    public void downloadIfMissing(T item, androidx.fragment.app.FragmentManager fm, ResourceListener<String> listener) {
        if(accept(item, true)) {
            if (listener != null) {
                listener.onSuccess(getItemPath(item));
            }
        } else {
            ResourceUtils.showDownloadDialog(item.archivesUrl, getItemPath(item), item.packageName, fm, listener);
        }
    }

    public File getCacheFile() {
        return cacheFile;
    }

    /**
     * Returns true without writing when an equal item (same id, versionCode and packageName) is
     * already listed. A new item gets the current time as downLoadTime and goes to the front, so
     * the list runs newest first; the result is that of the file write, and the item stays in
     * memory even when writing fails.
     */
    public boolean addItem(T item) {
        if(item == null) {
            return false;
        }
        synchronized (this) {
            if (items == null) {
                items = new LinkedList<>();
            }
            if (items.contains(item)) {
                return true;
            }
            item.downLoadTime = System.currentTimeMillis();
            items.add(0, item);
            try {
                String json = new Gson().toJson(items);
                Logger.debug(items.size() + "");
                return StoragePaths.writeString(json, getCacheFile(), "UTF-8");
            } catch (Throwable e) {
                CrashReporter.reportException(e);
                return false;
            }
        }
    }

    public boolean removeAndDelete(T item) {
        return removeItem(item, true);
    }

    /**
     * Removes the first equal item and rewrites the file only if one was removed. With inTrial
     * set, the archive is deleted on the io scheduler when the item was listed or its archivesPath
     * exists on disk, so an unlisted item can still lose its files. Returns whether the list
     * changed.
     */
    public boolean removeItem(T item, boolean inTrial) {
        if(item == null) {
            return false;
        }
        synchronized (this) {
            if (items == null) {
                items = new LinkedList<>();
            }
            boolean result = false;
            result = items.remove(item);
            if (result) {
                try {
                    String json = new Gson().toJson(items);
                    Logger.debug(items.size() + "");
                    StoragePaths.writeString(json, getCacheFile(), "UTF-8");
                } catch (Throwable e) {
                    CrashReporter.reportException(e);
                }
            }

            File file = null;
            if (!TextUtils.isEmpty(item.archivesPath)) {
                file = new File(item.archivesPath);
            }
            if (inTrial && (result || (file != null && file.exists()))) {
                // delete the archive in the background
                Completable.create((CompletableOnSubscribe) emitter -> deleteFromStorage(item, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onError(Throwable th) {
                                CrashReporter.reportException(th);
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }
                        });
            }
            return result;
        }
    }

    private static void deleteFromStorage(BaseResourcesInfo item, CompletableEmitter emitter) throws Exception {
        ResourceUtils.deleteArchive(item);
        emitter.onComplete();
    }

    /**
     * Checks the list from getItems, not the items field.
     */
    public boolean containsItem(T item) {
        return getItems() != null && getItems().contains(item);
    }
}
