package com.teldafen.example.app.vendor;

/** Left uninstrumented: its package is on the app's whileList. */
public class Vendor {
    /**
     * Since its package is whitelisted, version() never appears in the covered set.
     */
    public static String version() {
        return "1.0";
    }
}
