package com.bravonex.baselib.config;

/**
 * Lazily creates one instance on the first get(); later calls return the same one.
 */
public abstract class SingletonHolder<T> {
    private volatile T instance;

    protected abstract T create();

    public final T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = create();
                    instance = result;
                }
            }
        }
        return result;
    }
}
