package com.jalrivio.firmware.version;

import com.jalrivio.firmware.FirmwareException;

class FirmwareVersionParser {

    public static FirmwareVersion parse(String version) throws FirmwareException {

        // Legacy is tried first because strings like "1.200" also match the semantic pattern. This
        // order makes them legacy.
        if (isLegacyFirmwareVersion(version)) {
            return new LegacyFirmwareVersion(version);
        }
        if (isSemanticFirmwareVersion(version)) {
            return new SemanticFirmwareVersion(version);
        }
        // Reached only when neither pattern matches the whole string.
        throw new FirmwareException(String.format("Failed to parse firmware version: %s", version));
    }

    private static boolean isLegacyFirmwareVersion(String version) {
        return LegacyFirmwareVersion.PATTERN.matcher(version).matches();
    }

    private static boolean isSemanticFirmwareVersion(String version) {
        return SemanticFirmwareVersion.PATTERN.matcher(version).matches();
    }

    private FirmwareVersionParser() {

    }
}
