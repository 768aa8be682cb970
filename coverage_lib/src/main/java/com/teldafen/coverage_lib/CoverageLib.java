package com.teldafen.coverage_lib;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime side of the coverage plug-in: the probe at the start of every instrumented method
 * calls {@link #onMethod}, and the app reads what ran with {@link #getCoveredMethods}.
 */
public final class CoverageLib {

    /**
     * A concurrent set, since probes can run on any thread. Adding a key that is already there
     * does nothing, so each method is kept once.
     */
    private static final Set<String> COVERED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Records, once, that a method ran: owner is its class's internal name, such as "com/a/B".
     */
    public static void onMethod(String owner, String name, String descriptor) {
        COVERED.add(owner + "." + name + descriptor);
    }

    /**
     * The methods that have run so far, sorted, each as "com/a/B.run()V".
     */
    public static Set<String> getCoveredMethods() {
        // Returns a sorted copy, so later probes never change a set the caller already holds.
        return new TreeSet<String>(COVERED);
    }
}
