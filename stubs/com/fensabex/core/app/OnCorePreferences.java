package com.fensabex.core.app;

import java.util.prefs.Preferences;

/**
 * Stand-in for the application's preferences factory.
 */
public final class OnCorePreferences {
    private OnCorePreferences() {
    }

    /** The user preferences node of the class's package. */
    public static Preferences create(Class<?> c) {
        return Preferences.userNodeForPackage(c);
    }
}
