/*
 * Process-wide publish/subscribe bus: post pushes any object into one serialized RxJava
 * PublishSubject, and toObservable gives subscribers only the events of a requested class.
 * Subscribers see only events posted after they subscribe. getInstance creates the shared bus
 * lazily with double-checked locking on the volatile field.
 */
package com.bravonex.baselib.event;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Observable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RxBus {
    private volatile static RxBus instance;
    private final Subject<Object> subject;
    private final Map<Class<?>, Object> stickyEvents;

    public RxBus() {
        this.subject = PublishSubject.create().toSerialized();
        stickyEvents = new ConcurrentHashMap<>();
    }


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
     * ofType passes instances of eventType and its subclasses, cast to T, so a subscriber for
     * BaseEvent.class also receives every ResourceEvent.
     */
    @SuppressWarnings("unchecked")
    public <T> Observable<T> toObservable(final Class<T> eventType) {
        return subject.ofType(eventType);
    }

}
