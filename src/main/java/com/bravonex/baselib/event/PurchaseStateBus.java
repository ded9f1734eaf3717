package com.bravonex.baselib.event;

/** Posts each new purchase state on the app's event bus. */
public final class PurchaseStateBus {
    private static final PurchaseStateBus INSTANCE = new PurchaseStateBus();

    public static PurchaseStateBus getInstance() {
        return INSTANCE;
    }

    public void post(Object state) {
        RxBus.getInstance().post(state);
    }
}
