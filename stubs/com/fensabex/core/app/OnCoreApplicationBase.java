package com.fensabex.core.app;

import com.fensabex.license.TOALicenseKit;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * Stand-in for the application base of the workflow engine: platform, product, licence and log
 * file. The licence kit here knows no valid key, so every licence check fails.
 */
public class OnCoreApplicationBase {
    public static final boolean isOSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    public static final TOALicenseKit licenseKit = new TOALicenseKit();
    private static int usage;

    /** Records the product this application runs as. */
    public static void setUsage(int product) {
        usage = product;
    }

    public static boolean isLicensed(String key, int product, int version) {
        return licenseKit.verify(key, product, version);
    }

    /** Stores the key under "licensekey" only when it is valid for the recorded product. */
    public static boolean setLicense(String key, Preferences prefs) {
        if (!isLicensed(key, usage, 1)) {
            return false;
        }
        prefs.put("licensekey", key);
        return true;
    }

    /** {@code <user.home>/logs/<base>-<current.date>.log}; the folder is created. */
    public static String getLogFile(String base) {
        File dir = new File(System.getProperty("user.home"), "logs");
        dir.mkdirs();
        return new File(dir, base + "-" + System.getProperty("current.date") + ".log").getPath();
    }
}
