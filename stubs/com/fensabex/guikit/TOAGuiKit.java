package com.fensabex.guikit;

import com.fensabex.core.lib.Logging;

import javax.swing.UIManager;

/**
 * Stand-in for the GUI kit: installs the system look and feel.
 */
public final class TOAGuiKit {
    private TOAGuiKit() {
    }

    public static void install() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            Logging.logException("could not install the look and feel", e);
        }
    }
}
