/*
 * Builds up to three bands of firmware versions, tagged critical, recommended and optional, from a
 * legacy content description. getDefaultList derives each band's bounds from the description's
 * current and critical versions, chaining them so each band starts after the previous one ends. A
 * band whose bounds collapse is left out. All version arithmetic goes through FirmwareVersion, and
 * its FirmwareException propagates unchanged.
 */
package com.jalrivio.firmware.content;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.range.FirmwareRangeDescription;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.firmware.version.LegacyFirmwareVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class FirmwareContentRange {
	public static List<FirmwareRangeDescription> getDefaultList(LegacyFirmwareContentDescription firmwareDescription)
			throws FirmwareException {

		// A null description yields an immutable empty list, while every other path returns a new
		// ArrayList.
		if (firmwareDescription == null) {
			return List.of();
		}

		List<FirmwareRangeDescription> list = new ArrayList<>();

		FirmwareVersion version = firmwareDescription.getVersion();
		FirmwareVersion criticalVersion = firmwareDescription.getCriticalVersion();

		// The critical band ends one step below criticalVersion, so the critical version itself
		// falls into the recommended band.
		Optional<FirmwareRangeDescription> critical = criticalVersion == null ? Optional.empty()
				: getDefaultCriticalRange(decrementVersion(criticalVersion));

		// With no critical version, the recommended band starts from the lowest version of the
		// current version's kind.
		FirmwareVersion minimum = criticalVersion == null ? getMinFirmwareVersion(version) : criticalVersion;
		Optional<FirmwareRangeDescription> recommended = getDefaultRecommendedRange(minimum, version);

		// The optional band starts just past the recommended band's end, or at the minimum when
		// there is no recommended band, and always ends at the current version.
		Optional<FirmwareRangeDescription> optional = getDefaultOptionalRange(
				recommended.isPresent() ? incrementVersion(recommended.get().getMaxVersion()) : minimum, version);

		// Bands are added in priority order: critical, then recommended, then optional.
		if (critical.isPresent()) {
			list.add(critical.get());
		}
		if (recommended.isPresent()) {
			list.add(recommended.get());
		}
		if (optional.isPresent()) {
			list.add(optional.get());
		}

		return list;
	}

	private static FirmwareVersion decrementVersion(FirmwareVersion version) throws FirmwareException {
		return version.getDecrementedVersion();
	}

	private static Optional<FirmwareRangeDescription> getDefaultCriticalRange(FirmwareVersion criticalVersion)
			throws FirmwareException {

		return Optional.of(new FirmwareRangeDescription(FirmwareUpdatePriority.CRITICAL,
				getMinFirmwareVersion(criticalVersion), criticalVersion));
	}

	private static Optional<FirmwareRangeDescription> getDefaultOptionalRange(FirmwareVersion min, FirmwareVersion max)
			throws FirmwareException {

		// Equal bounds leave an empty band, so no optional range is produced.
		if (max.equals(min)) {
			return Optional.empty();
		}

		// Both bounds are normalized so developer-flagged legacy versions are replaced by their
		// re-parsed form.
		FirmwareVersion minVersion = getDeveloperVersion(min);
		FirmwareVersion maxVersion = getDeveloperVersion(max);

		return Optional
				.of(new FirmwareRangeDescription(FirmwareUpdatePriority.OPTIONAL, minVersion, maxVersion));
	}

	private static Optional<FirmwareRangeDescription> getDefaultRecommendedRange(FirmwareVersion min,
			FirmwareVersion max) throws FirmwareException {
		if (max.equals(min)) {
			return Optional.empty();
		}

		FirmwareVersion truncatedVersion = getTruncatedVersion(max);

		// A lower bound at or above the truncated version leaves no room for a recommended range.
		// Otherwise the range ends one step below that truncated version.
		if (min.compareTo(truncatedVersion) >= 0) {
			return Optional.empty();
		}

		return Optional.of(
				new FirmwareRangeDescription(FirmwareUpdatePriority.RECOMMENDED, min, decrementVersion(truncatedVersion)));
	}

	private static FirmwareVersion getDeveloperVersion(FirmwareVersion version) throws FirmwareException {
		// Only legacy versions flagged as developer are rewritten, by turning each x or X into a
		// dot and parsing again; any other version is returned as is.
		if (version instanceof LegacyFirmwareVersion) {
			if (version.isDeveloper()) {
				return FirmwareVersion.of(version.toString().replaceAll("[xX]", "."));
			}
		}

		return version;
	}

	/**
	 * The base version is written in the notation of the given version's kind, legacy or
	 * three-part dotted, so later comparisons stay within one kind.
	 */
	private static FirmwareVersion getMinFirmwareVersion(FirmwareVersion version) throws FirmwareException {
		if (version instanceof LegacyFirmwareVersion) {
			return FirmwareVersion.of("1.000");
		} else {
			return FirmwareVersion.of("1.0.0");
		}
	}

	private static FirmwareVersion getTruncatedVersion(FirmwareVersion version) throws FirmwareException {
		return version.getTruncatedVersion();
	}

	private static FirmwareVersion incrementVersion(FirmwareVersion version) throws FirmwareException {
		return version.getIncrementedVersion();
	}

	/**
	 * The class holds only static helpers and cannot be instantiated.
	 */
	private FirmwareContentRange() {

	}

}
