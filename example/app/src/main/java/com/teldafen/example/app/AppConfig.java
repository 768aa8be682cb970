package com.teldafen.example.app;

/** Left uninstrumented: its name ends with the app's limitClass entry "Config". */
public class AppConfig {
    /**
     * A compile-time constant, so Main gets the value inlined and AppConfig need not be loaded.
     */
    public static final String NAME = "example";
}
