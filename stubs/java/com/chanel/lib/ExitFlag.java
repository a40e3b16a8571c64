// Replacement for the maker's unpublished rate library (com.chanel.lib.ExitFlag): the
// process-wide flag that the rate dialog sets when the user leaves the app through it.
package com.chanel.lib;

public class ExitFlag {
    private static volatile boolean exit;

    public static boolean isSet() {
        return exit;
    }

    public static void set(boolean value) {
        exit = value;
    }
}
