/*
 * Holds a name and returns it after a fixed greeting prefix.
 */
package com.teldafen.example.lib;

public class Greeting {
    private final String name;

    public Greeting(String name) {
        this.name = name;
    }

    public String text() {
        return "Hello, " + name;
    }
}
