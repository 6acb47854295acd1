package com.fensabex.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Stand-in for the licence kit. It refuses every key: no key, setting or date makes it pass,
 * so there is never an expiry date to report.
 */
public class TOALicenseKit {
    public static final int TOAProduct_OnCoreDaemon = 7;

    /** Always false: this stand-in holds no way to validate a key. */
    public boolean verify(String key, int product, int version) {
        return false;
    }

    /** The Machine-ID: a hex SHA-256 digest of the host name and the hardware addresses. */
    public String getVerifierDigest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(InetAddress.getLocalHost().getHostName().getBytes("UTF-8"));
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null) {
                    digest.update(mac);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("no Machine-ID", e);
        }
    }

    public int getExpireYear() {
        return 0;
    }

    public int getExpireMonth() {
        return 0;
    }

    public int getExpireDay() {
        return 0;
    }
}
