/*
 * Models major.minor.patch versions with an optional pre-release tag after '-' and optional
 * metadata after '+'; any pre-release tag makes it a developer build. The constructor splits a
 * string with PATTERN into numbers and the two optional strings. Comparison, equality and hashing
 * use only the three numbers and the developer flag, while toString rebuilds the full text. The
 * step and truncate methods format a plain "x.y.z" string and parse it again through
 * FirmwareVersion.of, so their results carry no pre-release or metadata.
 */
package com.jalrivio.firmware.version;

import com.jalrivio.firmware.FirmwareException;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a firmware version based on the semantic format (#.#.#[-prerelease][+metadata]).<br>
 * Versions with a pre-release part are considered developer builds.
 */
public final class SemanticFirmwareVersion implements FirmwareVersion {

    private static final String MAJOR_REGEX = "(?<major>0|[1-9]\\d*)";
    private static final String MINOR_REGEX = "(?<minor>0|[1-9]\\d*)";
    private static final String PATCH_REGEX = "(?<patch>0|[1-9]\\d*)";

    /**
     * Each dot-separated pre-release identifier is either a number without leading zeros or a run
     * of letters, digits and hyphens holding at least one letter or hyphen, e.g. "rc.1".
     */
    private static final String PRERELEASE_REGEX = "(?:-(?<preRelease>(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(?:\\.(?:0|"
                    + "[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?";

    private static final String METADATA_REGEX = "?(?:\\+(?<metadata>[0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*))";

    public static final Pattern PATTERN = Pattern.compile(String
            .format("%s\\.%s\\.%s%s%s?$", MAJOR_REGEX, MINOR_REGEX, PATCH_REGEX, PRERELEASE_REGEX,
                    METADATA_REGEX));
    private final int major;
    private final int minor;
    private final int patch;
    private final String prerelease;

    private final boolean developer;

    private final String metadata;

    public SemanticFirmwareVersion(String version) throws FirmwareException {
        Matcher versionMatcher = PATTERN.matcher(version);
        // A failed match is not checked here; the group calls then throw IllegalStateException,
        // which becomes FirmwareException, as does a number too large for int.
        versionMatcher.matches();

        try {
            major = Integer.parseInt(versionMatcher.group("major"));
            minor = Integer.parseInt(versionMatcher.group("minor"));
            patch = Integer.parseInt(versionMatcher.group("patch"));
            prerelease = versionMatcher.group("preRelease");
            metadata = versionMatcher.group("metadata");
            // A group that took no part in the match is null, so only versions with a '-' part are
            // developer builds, and metadata is null when absent.
            developer = Objects.nonNull(prerelease);
        } catch (NumberFormatException | IllegalStateException e) {
            throw new FirmwareException("Version cannot be converted: " + e.getMessage(), e);
        }
    }

    /**
     * Compare this version to the specified version.
     */
    @Override
    public int compareTo(FirmwareVersion o) {
        if (!(o instanceof SemanticFirmwareVersion)) {
            // Any other version type, such as a legacy one, counts as older, mirroring the -1
            // LegacyFirmwareVersion returns the other way round.
            return 1;
        }

        int versionComparison = Comparator.comparingInt(SemanticFirmwareVersion::getMajor)
                .thenComparingInt(SemanticFirmwareVersion::getMinor).thenComparingInt(SemanticFirmwareVersion::getPatch)
                .compare(this, (SemanticFirmwareVersion) o);

        if (versionComparison == 0) {
            // The pre-release text itself is never compared, so "1.2.3-alpha" and "1.2.3-beta"
            // compare equal and both sort below "1.2.3".
            return Boolean.compare(o.isDeveloper(), this.isDeveloper());
        }

        return versionComparison;
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        SemanticFirmwareVersion version = (SemanticFirmwareVersion) o;
        return Objects.equals(major, version.major) && Objects.equals(minor, version.minor)
                && Objects.equals(patch, version.patch) && Objects.equals(developer, version.developer);
    }

    @Override
    public FirmwareVersion getDecrementedVersion() throws FirmwareException {
        int versionMajor = getMajor();
        int versionMinor = getMinor();
        int versionPatch = getPatch();

        // Only the lowest non-zero part is lowered and lower parts are not refilled, e.g. "1.2.0"
        // gives "1.1.0", "1.0.0" gives "0.0.0", and "0.0.0" stays "0.0.0".
        if (versionPatch > 0) {
            versionPatch--;
        } else if (versionMinor > 0) {
            versionMinor--;
        } else if (versionMajor > 0) {
            versionMajor--;
        }
        
        return FirmwareVersion.of(String.format("%d.%d.%d", versionMajor, versionMinor, versionPatch));
    }

    @Override
    public FirmwareVersion getIncrementedVersion() throws FirmwareException {
        // Only the patch grows, e.g. "1.2.3-rc.1" gives "1.2.4" with no pre-release.
        return FirmwareVersion.of(String.format("%d.%d.%d", getMajor(), getMinor(), getPatch() + 1));
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public String getMetadata() {
        // Returns null, not the interface's empty string, when the version had no '+' part.
        return metadata;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public int getPatch() {
        return patch;
    }

    @Override
    public FirmwareVersion getTruncatedVersion() throws FirmwareException {
        return FirmwareVersion.of(String.format("%d.%d.0", getMajor(), getMinor()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, developer);
    }

    @Override
    public boolean isDeveloper() {
        return developer;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(String.format("%d.%d.%d", major, minor, patch));
        if (prerelease != null && !prerelease.isEmpty()) {
            builder.append("-").append(prerelease);
        }
        if (metadata != null && !metadata.isEmpty()) {
            builder.append("+").append(metadata);
        }

        return builder.toString();
    }
}
