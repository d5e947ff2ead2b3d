package com.jalrivio.firmware.version;

import com.jalrivio.firmware.FirmwareException;

class FirmwareVersionParser {

    public static FirmwareVersion parse(String version) throws FirmwareException {

        // Legacy is tried first. The two patterns do not overlap: a legacy version has one
        // separator and a semantic one has two.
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
