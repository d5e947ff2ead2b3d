/*
 * Defines the common view of a firmware version that the legacy and semantic forms both implement,
 * plus a factory that turns text into one of them. Jackson is pointed at the custom serializer and
 * deserializer, so a version travels in JSON as a plain string. Ordering comes from each
 * implementation's compareTo, which the newer and older helpers reuse.
 */
package com.jalrivio.firmware.version;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalrivio.firmware.FirmwareException;

/**
 * The base type for firmware versions, which provides a convenient method to parse firmware versions based
 * on input strings.
 */
@JsonSerialize(using = FirmwareVersionSerializer.class)
@JsonDeserialize(using = FirmwareVersionDeserializer.class)
public interface FirmwareVersion extends Comparable<FirmwareVersion>{
    
    /**
     * The version must not be null, since replace would throw NullPointerException; text such as
     * "1,250" becomes "1.250" before the parser tries the legacy pattern and then the semantic
     * one.
     */
    static FirmwareVersion of(String version) {
        // accept ',' as a separator by treating it as '.'
        String versionPeriodSeparated = version.replace(",", ".");
        try {
            return FirmwareVersionParser.parse(versionPeriodSeparated);
        } catch (FirmwareException e) {
            throw new IllegalArgumentException(versionPeriodSeparated);
        }
    }
    
    FirmwareVersion getDecrementedVersion() throws FirmwareException;

    FirmwareVersion getIncrementedVersion() throws FirmwareException;

    int getMajor();

    default String getMetadata() {
        return "";
    }

    int getMinor();

    int getPatch();

    FirmwareVersion getTruncatedVersion() throws FirmwareException;

    boolean isDeveloper();

    default boolean isNewerThan(FirmwareVersion other) {
        return compareTo(other) > 0;
    }

    default boolean isOlderThan(FirmwareVersion other) {
        return compareTo(other) < 0;
    }
}
