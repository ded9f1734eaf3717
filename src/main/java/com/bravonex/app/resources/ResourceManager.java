/*
 * Deletes downloaded resources on a background pipeline. submitDeleteRequest pushes a request into
 * a PublishSubject, which on the io scheduler turns it into one delete action per matching
 * resource plus a closing clear action and processes them in order. Each delete passes the
 * resource to the ResourceFilter registered for its material type and deletes its archive on disk.
 * Archive paths added with addArchivePath cause matching deletes to be skipped until the next
 * clear action empties them. A lock that callers can also take makes deletes wait while another
 * holder works.
 */
package com.bravonex.app.resources;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.schedulers.Schedulers;
import android.text.TextUtils;

import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceManager {
    /**
     * The pipeline is wired once, when the singleton is created.
     */
    private ResourceManager(){
        setupPipeline();
    }

    private static class InstanceHolder {
        private static ResourceManager INSTANCE = new ResourceManager();
    }

    public static ResourceManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * updateOp marks a per-resource delete, and clearOp marks the end of a request.
     */
    final int updateOp = 0;
    final int clearOp = 1;

    /**
     * Used as a concurrent set (key equals value) of archive paths whose deletes are skipped.
     */
    private ConcurrentHashMap<String, Object> archivePaths = new ConcurrentHashMap();

    /**
     * Maps a handler slot to a filter. Slots are filled by registerHandler and read by material
     * type in processDeleteAction.
     */
    private ConcurrentHashMap<Integer, ResourceFilter> handlers = new ConcurrentHashMap();

    /**
     * Held around each delete. acquireLock/releaseLock let other code hold the same lock, so a
     * delete waits until they release it. Being reentrant, it needs one release per acquire.
     */
    private ReentrantLock lock = new ReentrantLock();

    public void registerHandler(int type, ResourceFilter filter) {
        handlers.put(type, filter);
    }

    public void addArchivePath(String archivePath) {
        if (!TextUtils.isEmpty(archivePath)) {
            archivePaths.put(archivePath, archivePath);
        }
    }

    public void acquireLock() {
        lock.lock();
    }

    public void releaseLock(){
        lock.unlock();
    }

    private class DeleteRequest {
        List<BaseResourcesInfo> resources;
        Set<String> productIds;
    }

    private class DeleteAction{
        int type;
        BaseResourcesInfo resource;
    }

    /**
     * Returns immediately, and the work happens on the io scheduler. productIds must not be null,
     * since every resource with a product id is tested against it.
     */
    public void submitDeleteRequest(List<BaseResourcesInfo> resources, Set<String> productIds){
        DeleteRequest request = new DeleteRequest();
        request.resources = resources;
        request.productIds = productIds;
        resourceSubject.onNext(request);
    }

    private PublishSubject<DeleteRequest> resourceSubject;
    /**
     * While true, delete actions pass through without touching any files.
     */
    private volatile boolean isDeleting;

    private void setupPipeline() {
        resourceSubject = PublishSubject.create();
        // observeOn queues items and emits them on one worker, so requests are handled one after
        // another in submission order.
        resourceSubject.observeOn(Schedulers.io())
                .map(new Function<DeleteRequest, List>() {
                    @Override
                    public List apply(DeleteRequest resources) throws Exception {
                        return buildDeleteActions(resources);
                    }
                })
                .flatMap(new Function<List, Observable<DeleteAction>>() {
                    @Override
                    public Observable<DeleteAction> apply(List list) throws Exception {
                        return toObservable(list);
                    }
                })
                .map(new Function<DeleteAction, DeleteAction>() {
                    @Override
                    public DeleteAction apply(DeleteAction action) throws Exception {
                        return processDeleteAction(action);
                    }
                })
                .subscribe(new Observer<DeleteAction>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DeleteAction action) {
                        consume(action);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    // Nothing more is done here; processDeleteAction has already done the work for
                    // both action kinds.
                    public void consume(DeleteAction action){

                        int actionType = action.type;
                        if (actionType == clearOp){
                            return;
                        }
                        //只有delete actions會到這裡

                    }
                });
    }

    /**
     * Selects resources whose product id is in the request's set, skipping value type 5. Example:
     * ids {X} and resources X (type 2), X (type 5), Y give one delete for the first X plus the
     * clear action. The returned list always ends with the clear action, even when nothing
     * matches.
     */
    private List buildDeleteActions(DeleteRequest request) throws Exception {
        List actions = new ArrayList();
        for (BaseResourcesInfo resource : request.resources){
            if (!TextUtils.isEmpty(resource.product_id) &&
                    request.productIds.contains(resource.product_id)){

                if (!(resource.getValueType() == 5)) {
                    DeleteAction action = new DeleteAction();
                    action.resource = resource;
                    action.type = updateOp;
                    actions.add(action);
                }
            }
        }

        //push a clean action
        DeleteAction action = new DeleteAction();
        action.type = clearOp;
        actions.add(action);
        return actions;
    }

    private static Observable toObservable(List list) throws Exception{
        return Observable.fromIterable(list);
    }

    /**
     * Clear actions empty the path set and return. A delete is skipped when isDeleting is set or
     * its archive path is registered. Otherwise, under the lock, the material type picks handlers,
     * and the archive is deleted if any handler returned true or the file still exists. Errors,
     * including a resource that is not a MaterialInfo, are reported, and the lock is still
     * released.
     */
    private DeleteAction processDeleteAction(DeleteAction action) throws Exception {
        if (action.type == clearOp){
            archivePaths.clear();
            return action;
        }
        BaseResourcesInfo resource = action.resource;
        if (isDeleting){
            return action;
        }
        if (!TextUtils.isEmpty(resource.archivesPath)) {
            if (archivePaths.containsKey(resource.archivesPath)) {
                CrashReporter.logMessage("someone download gonna this resource while i'm deleting.....");
                return action;
            }
        }
        lock.lock();
        try {
            boolean needClearArchive = false;
            int type = ((MaterialInfo) resource).getMaterialType();

            // Types 1–4 use slot n−1, and type 1000 asks slots 5 then 4 and ORs their results. Any
            // other type reaches no handler and only the file check applies.
            if(type == 1) {
                ResourceFilter handler = handlers.get(0);
                if (handler != null) {
                    boolean isRemain = handler.accept(resource, false);
                    if (!needClearArchive) {
                        needClearArchive = isRemain;
                    }
                }
            }else if (type == 2) {
                ResourceFilter handler = handlers.get(1);
                if (handler != null) {
                    boolean isRemain = handler.accept(resource, false);
                    if (!needClearArchive) {
                        needClearArchive = isRemain;
                    }
                }
            }else if (type == 3) {
                ResourceFilter handler = handlers.get(2);
                if (handler != null) {
                    boolean isRemain = handler.accept(resource, false);
                    if (!needClearArchive) {
                        needClearArchive = isRemain;
                    }
                }

            }else if (type == 4) {
                ResourceFilter handler = handlers.get(3);
                if (handler != null) {
                    boolean isRemain = handler.accept(resource, false);
                    if (!needClearArchive) {
                        needClearArchive = isRemain;
                    }
                }

            }else if (type == 1000){
                ResourceFilter firstHandler = handlers.get(5);
                ResourceFilter secondHandler = handlers.get(4);
                if (firstHandler != null) {
                    boolean isRemain = firstHandler.accept(resource, false);
                    if (!needClearArchive) {
                        needClearArchive = isRemain;
                    }
                }
                if (secondHandler != null) {
                    boolean isRemain = secondHandler.accept(resource, false);
                    if (!needClearArchive) {
                        needClearArchive = isRemain;
                    }
                }
            }

            File archiveFile = null;

            if (!(TextUtils.isEmpty(resource.archivesPath))) {
                archiveFile = new File(resource.archivesPath);
            }

            // With no archivesPath, archiveFile stays null and the decision rests on the handlers
            // alone.
            if (needClearArchive || (archiveFile!= null && archiveFile.exists())) {
                try {
                    com.bravonex.baselib.resources.ResourceUtils.deleteArchive(resource);
                } catch (Exception e) {
                    CrashReporter.reportException(e);
                }
            }
        }catch (Exception e){
            CrashReporter.reportException(e);
        }
        finally {
            lock.unlock();
        }

        return action;
    }

}
