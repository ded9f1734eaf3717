package com.bravonex.baselib.event;

public class DisposableUtils {


    /**
     * A single process-wide container. Disposables added here are held for the life of the
     * process.
     */
    private static d.a.b.a_2 disposables = new d.a.b.a_2();

    public static void addDisposable(d.a.b.b_2 disposable) {
        if (disposable != null) {
            disposables.b(disposable);
        }
    }
}
