/*
 * Keeps one LiveData-backed EventBus per event class, created on first request and shared by every
 * later caller.
 */
package com.bravonex.app.release.viewmodel;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ConcurrentHashMap;

public class EventBusRegistry {
    @SuppressWarnings("unchecked")
    private static ConcurrentHashMap<Class, EventBus> buses = new ConcurrentHashMap<>();

    public static <T> EventBus<T> getBus(Class<T> clazz) {
        // Locking on the class makes the check and the put one step, so two first callers for the
        // same class get the same bus.
        synchronized (EventBusRegistry.class) {
            if (buses.containsKey(clazz)) {
                return buses.get(clazz);
            }

            MutableLiveData<T> liveData = new MutableLiveData<>();
            EventBus<T> bus = new EventBus<>();
            bus.liveData = liveData;
            buses.put(clazz, bus);
            return bus;
        }
    }

    public static class EventBus<T> {
        MutableLiveData<T> liveData;

        public void post(T data) {
            // setValue must run on the main thread; posting from another thread throws.
            liveData.setValue(data);
        }
    }

}
