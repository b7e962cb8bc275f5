/*
 * Flags an emulator when the combined model, hardware and fingerprint text contains one of several
 * known markers, or when any supported ABI is x86 or x86_64.
 */
package com.jalrivik.tv;

import java.util.Locale;

final class DeviceMode {
    static boolean emulator(String model, String hardware, String fingerprint, String[] abis) {
        // Lower-casing with Locale.ROOT keeps the matching independent of the device language.
        String probe = (model + " " + hardware + " " + fingerprint).toLowerCase(Locale.ROOT);
        if (probe.contains("ldplayer") || probe.contains("goldfish") || probe.contains("ranchu")
                || probe.contains("vbox") || probe.contains("sdk_gphone")
                || probe.contains("sdk_phone") || probe.contains("genymotion")) {
            return true;
        }
        if (abis != null) {
            for (String abi : abis) {
                if ("x86".equals(abi) || "x86_64".equals(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    private DeviceMode() {
    }
}
