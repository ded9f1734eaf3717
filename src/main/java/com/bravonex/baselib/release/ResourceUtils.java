package com.bravonex.baselib.release;

/**
 * The resource pack a screen should open on next (for example one just bought in the store);
 * read once and then cleared by the screen that applies it.
 */
public final class ResourceUtils {
    private static String pendingPackage = "";

    private ResourceUtils() {
    }

    public static synchronized String getPendingPackage() {
        return pendingPackage == null ? "" : pendingPackage;
    }

    public static synchronized void setPendingPackage(String packageName) {
        pendingPackage = packageName;
    }
}
