/*
 * Builds a greeting from the library and vendor classes, then appends CoverageLib's sorted list of
 * the methods recorded as run so far.
 */
package com.teldafen.example.app;

import com.teldafen.coverage_lib.CoverageLib;
import com.teldafen.example.app.vendor.Vendor;
import com.teldafen.example.lib.Greeting;

public class Main {
    public static String report() {
        String greeting = new Greeting(AppConfig.NAME).text() + " " + Vendor.version();
        return greeting + "\n" + CoverageLib.getCoveredMethods();
    }
}
