/*
 * Models the older major-and-three-digit numbering, where one separator splits two numbers and an
 * uppercase X instead of a dot marks a developer build. The constructor parses text against
 * PATTERN and stores the minor padded to three digits, whose first digit serves as the minor and
 * last two as the patch. Comparison, equality and toString work from the major, padded minor and
 * developer flag, while the step methods go through a decimal number and back through the
 * constructor.
 */
package com.jalrivio.firmware.version;

import com.jalrivio.firmware.FirmwareException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a firmware version based on the legacy format (#.###). A minor part with fewer than three digits is
 * padded with trailing zeros.<br>
 * Versions using 'X' instead of '.' as the separator (#X###) are considered developer builds.
 */
public final class LegacyFirmwareVersion implements FirmwareVersion {

    /**
     * Matches whole strings such as "1.250" or "3X07"; the separator is exactly one '.' or
     * uppercase 'X', and the minor has one to three digits.
     */
    public static final Pattern PATTERN = Pattern.compile("(?<major>\\d+)(?<type>[.X]{1})(?<minor>\\d{1,3})");

    private final int major;
    private final int minor;
    private final boolean developer;

    protected LegacyFirmwareVersion(String version) throws FirmwareException {
        Matcher versionMatcher = PATTERN.matcher(version);
        // The result is not checked: on a non-matching string the group calls below throw
        // IllegalStateException, which is rethrown as FirmwareException.
        versionMatcher.matches();

        try {
            major = Integer.parseInt(versionMatcher.group("major"));
            minor = parseMinor(versionMatcher.group("minor"));

            developer = versionMatcher.group("type").equals("X");
        } catch (IllegalStateException | NumberFormatException e) {
            throw new FirmwareException(
                    String.format("Version %s cannot be converted: %s", version, e.getMessage()), e);
        }
    }

    /**
     * Compare this version to the specified version.
     */
    @Override
    public int compareTo(FirmwareVersion o) {
        // Any non-legacy version, such as a semantic one, counts as newer, so legacy versions sort
        // before it.
        if (!(o instanceof LegacyFirmwareVersion)) {
            return -1;
        }

        int versionComparison = Comparator.comparing(LegacyFirmwareVersion::getMajor)
                .thenComparing(LegacyFirmwareVersion::getMinor).thenComparing(LegacyFirmwareVersion::getPatch)
                .compare(this, (LegacyFirmwareVersion) o);

        if (versionComparison == 0) {
            // Arguments are reversed so a developer build sorts just below the release with the
            // same numbers: "1X250" against "1.250" gives Boolean.compare(false, true) = -1.
            return Boolean.compare(o.isDeveloper(), this.isDeveloper());
        }

        return versionComparison;
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        LegacyFirmwareVersion other = (LegacyFirmwareVersion) o;
        return Objects.equals(major, other.major) && Objects.equals(minor, other.minor)
                && Objects.equals(developer, other.developer);
    }

    @Override
    public FirmwareVersion getDecrementedVersion() throws FirmwareException {
        // convert to a String and then decrement
        String s = this.toString().toLowerCase().replace("x", ".");
        // Parsing as a double relies on toString's three-digit padding, e.g. "2X000" becomes
        // "2.000" and then 2.0.
        double value = Double.parseDouble(s);

        // Decrement, but don't go below 0
        String version = String.format(Locale.ENGLISH, "%1.3f", value > 0 ? value - 0.001 : 0.0);
        if (developer) {
            version = version.replace(".", "X");
        }

        return new LegacyFirmwareVersion(version);
    }

    @Override
    public FirmwareVersion getIncrementedVersion() throws FirmwareException {
        String s = this.toString().toLowerCase().replace("x", ".");
        double value = Double.parseDouble(s);

        String version = String.format(Locale.ENGLISH, "%1.3f", value + 0.001);
        if (developer) {
            version = version.replace(".", "X");
        }

        return new LegacyFirmwareVersion(version);
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        // The first digit of the padded minor, e.g. 2 for "1.250"; getPatch returns the remaining
        // two digits, 50.
        return minor / 100;
    }

    @Override
    public int getPatch() {
        return minor % 100;
    }

    @Override
    public FirmwareVersion getTruncatedVersion() throws FirmwareException {
        // Keeps the major and first minor digit and zeroes the rest, e.g. "1X257" becomes "1X200".
        return FirmwareVersion.of(
                String.format("%d%c%d00", getMajor(), (isDeveloper() ? 'X' : '.'), getMinor()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, developer);
    }

    @Override
    public boolean isDeveloper() {
        return developer;
    }

    @Override
    public String toString() {
        return String.format("%d%c%03d", major, (developer ? 'X' : '.'), minor);
    }

    private int parseMinor(String group) {
        String minorGroup = group;
        // Padding on the right makes "1.5" mean 500, the same value as "1.500", rather than 5.
        if (minorGroup.length() < 3) {
            int numZerosToAppend = 3 - minorGroup.length();
            minorGroup = minorGroup.concat(String.join("", Collections.nCopies(numZerosToAppend, "0")));
        }

        return Integer.parseInt(minorGroup);
    }
}
