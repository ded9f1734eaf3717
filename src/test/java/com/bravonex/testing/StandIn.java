package com.bravonex.testing;

import android.os.Looper;

import com.bravonex.stub.server.AppServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Waiting for background work in tests, and what the app-server stand-in received. */
public final class StandIn {
    private StandIn() {
    }

    /** Runs the main looper until condition holds; fails after 30 s (a loaded machine is slow). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The latest request to exactly this path, waiting for one to arrive (the stand-in keeps earlier tests' requests). */
    public static JsonObject request(String path) {
        return request(path, null, null);
    }

    /** The latest request under path whose parameter name has the value (any, for a null name), waiting for one to arrive. */
    public static JsonObject request(String path, String name, String value) {
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            try {
                com.google.gson.JsonArray all = AppServer.requests(path);
                for (int i = all.size() - 1; i >= 0; i--) { // the newest first
                    JsonElement e = all.get(i);
                    JsonElement param = name == null ? null : e.getAsJsonObject().getAsJsonObject("params").get(name);
                    boolean match = name == null ? e.getAsJsonObject().get("path").getAsString().equals(path)
                            : param != null && param.getAsString().equals(value);
                    if (match) {
                        found[0] = e.getAsJsonObject();
                        return true;
                    }
                }
                return false;
            } catch (java.io.IOException ex) {
                throw new AssertionError(ex);
            }
        });
        return found[0];
    }
}
