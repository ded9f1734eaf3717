package com.bravonex.baselib.event;

import d.a.n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RxBus {
    private volatile static RxBus instance;
    private final d.a.j.c_2<Object> subject;
    private final Map<Class<?>, Object> stickyEvents;

    public RxBus() {
        this.subject = d.a.j.b_2.i();
        stickyEvents = new ConcurrentHashMap<>();
    }


    /**
     * Double-checked locking. The volatile field ensures other threads see a fully built instance.
     */
    public static RxBus getInstance() {
        if (null == instance) {
            synchronized (RxBus.class) {
                if (null == instance) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        this.subject.onNext(event);
    }


    /**
     * Emits only posted events that match eventType.
     */
    @SuppressWarnings("unchecked")
    public <T> n<T> toObservable(final Class<T> eventType) {
        return subject.b(eventType);
    }

}
