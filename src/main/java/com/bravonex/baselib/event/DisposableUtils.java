/*
 * Collects RxJava disposables into one process-wide CompositeDisposable held in a static field;
 * null arguments are ignored.
 */
package com.bravonex.baselib.event;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DisposableUtils {


    private static CompositeDisposable disposables = new CompositeDisposable();

    public static void addDisposable(Disposable disposable) {
        if (disposable != null) {
            disposables.add(disposable);
        }
    }
}
