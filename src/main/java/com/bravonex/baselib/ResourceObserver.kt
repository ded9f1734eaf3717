package com.bravonex.baselib

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.disposables.ListCompositeDisposable
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.internal.util.EndConsumerHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * An abstract [Observer] that can be disposed at any time and disposes the
 * resources added via [add] together with its upstream.
 *
 * [onStart] is called once the upstream [Disposable] has been set.
 *
 * @param T the received value type
 */
abstract class ResourceObserver<T> : Disposable, Observer<T> {

    /** The active subscription.  */
    private val upstream = AtomicReference<Disposable>()

    /** The collection of resources.  */
    private val resources: ListCompositeDisposable

    /**
     * Resources are held separately from the upstream so they can be released together on dispose.
     */
    init {
        this.resources = ListCompositeDisposable()
    }

    /**
     * Adds a resource to this observer which will be disposed
     * when this observer is disposed.
     *
     * @param resource the resource to add
     */
    fun add(resource: Disposable) {
        // Rejects null with a NullPointerException before the resource is stored.
        ObjectHelper.requireNonNull(resource, "resource is null")
        resources.add(resource)
    }

    override fun onSubscribe(d: Disposable) {
        // setOnce reports a second subscription and disposes the extra Disposable, so onStart runs
        // at most once.
        if (EndConsumerHelper.setOnce(upstream, d, javaClass)) {
            onStart()
        }
    }


    /**
     * Called once the single upstream Disposable is set via onSubscribe.
     */
    open fun onStart() {

    }
    /**
     * Disposes the upstream if it was not already disposed and then
     * disposes the added resources.
     */
    override fun dispose() {
        // Resources are disposed only by the call that actually disposes the upstream, so repeated
        // calls do nothing more.
        if (DisposableHelper.dispose(upstream)) {
            resources.dispose()
        }
    }

    /**
     * Returns true if this observer has been disposed.
     *
     * @return true if this observer has been disposed
     */
    override fun isDisposed(): Boolean {
        // Checks only the upstream; the added resources are not consulted.
        return DisposableHelper.isDisposed(upstream.get())
    }

}
