package com.bravonex.app.iab;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.testing.StandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The purchase state's singleton as a new process has it. Robolectric keeps static state from
 * test to test but drops the main looper's queue and leaves earlier tests' screens open: a check
 * whose main-thread step was dropped would stay running, and a screen still following the state
 * would keep it active, so that a new screen's observer would start no check.
 */
public final class PurchaseChecks {
    private PurchaseChecks() {
    }

    @SuppressWarnings("unchecked")
    public static void fresh() throws Exception {
        PurchaseStatusLiveData state = PurchaseStatusLiveData.getInstance();
        Field observers = LiveData.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        List<Observer<?>> stale = new ArrayList<>();
        for (Map.Entry<Observer<?>, ?> e : (Iterable<Map.Entry<Observer<?>, ?>>) observers.get(state)) {
            stale.add(e.getKey());
        }
        for (Observer<?> o : stale) {
            state.removeObserver((Observer) o);
        }
        for (String name : new String[]{"isChecking", "billingClient"}) {
            Field f = PurchaseStatusLiveData.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(state, name.equals("isChecking") ? (Object) false : null);
        }
    }

    /**
     * Waits for a running check to end: its steps that run on after the test read the app, which is
     * gone by then, and a class they load failing there fails every later check.
     */
    public static void settle() throws Exception {
        Field checking = PurchaseStatusLiveData.class.getDeclaredField("isChecking");
        checking.setAccessible(true);
        StandIn.await(() -> {
            try {
                return !(boolean) checking.get(PurchaseStatusLiveData.getInstance());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
