package com.jalrivio.firmware.content;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Legacy representation of firmware.
 */
public final class LegacyFirmwareContentDescription {

	/**
	 * On input the release date accepts any of the deserializer's four formats.
	 */
	@JsonSerialize(using = LegacyFirmwareLocalDateSerializer.class)
	@JsonDeserialize(using = FirmwareLocalDateDeserializer.class)
	private final LocalDate releaseDate;
	/**
	 * This is null when there is no critical version, and FirmwareContentRange then produces no
	 * critical range.
	 */
	private final FirmwareVersion criticalVersion;
	private final int fwType;
	private final FirmwareVersion version;
	private final String fePackage;
	private final String feFwType;

	/**
	 * Constructor.
	 * 
	 * @param criticalVersion
	 *            minimal critical firmware version required
	 * @param releaseDate
	 *            the date of release of this firmware version
	 * @param fwType
	 *            the firmware type
	 * @param version
	 *            the firmware version number
	 * @param fePackage
	 *            the FE package
	 * @param feFwType
	 *            the FE firmware type
	 */
	@JsonCreator
	public LegacyFirmwareContentDescription(@JsonProperty("criticalVersion") @JsonAlias("criticalversion") FirmwareVersion criticalVersion, //
			@JsonProperty("releaseDate") @JsonAlias("releasedate") LocalDate releaseDate, //
			@JsonProperty("fwType") @JsonAlias("fwtype") int fwType, //
			@JsonProperty("version") FirmwareVersion version, //
			@JsonProperty("fePackage") @JsonAlias("fepackage") String fePackage, //
			@JsonProperty("feFwType") @JsonAlias("fefwtype") String feFwType) {
		// The aliases also let all-lowercase JSON keys bind, but "version" has no alias. No
		// argument is checked, so any object field may be null. fwType is a primitive and cannot
		// be.
		this.criticalVersion = criticalVersion;
		this.releaseDate = releaseDate;
		this.fwType = fwType;
		this.version = version;
		this.fePackage = fePackage;
		this.feFwType = feFwType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The class is final, so instanceof gives the same result as a class comparison and equals
		// stays symmetric.
		if (!(obj instanceof LegacyFirmwareContentDescription)) {
			return false;
		}
		LegacyFirmwareContentDescription other = (LegacyFirmwareContentDescription) obj;
		// All six fields take part, and hashCode must use the same set.
		return fwType == other.fwType && Objects.equals(criticalVersion, other.criticalVersion)
				&& Objects.equals(feFwType, other.feFwType) && Objects.equals(fePackage, other.fePackage)
				&& Objects.equals(releaseDate, other.releaseDate) && Objects.equals(version, other.version);
	}

	/**
	 * Returns minimal critical firmware version required.
	 * 
	 * @return minimal critical firmware version required
	 */
	public FirmwareVersion getCriticalVersion() {
		return criticalVersion;
	}

	/**
	 * Returns the FE firmware type as given, possibly null.
	 */
	public String getFeFwType() {
		return feFwType;
	}

	/**
	 * Returns the FE package.
	 * 
	 * @return the FE package
	 */
	public String getFePackage() {
		return fePackage;
	}

	/**
	 * Returns the firmware type.
	 * 
	 * @return the firmware type
	 */
	public int getFwType() {
		return fwType;
	}

	/**
	 * Returns the date of release of this firmware version.
	 * 
	 * @return date of release of this firmware version
	 */
	public LocalDate getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Returns the firmware version number.
	 * 
	 * @return firmware version number
	 */
	public FirmwareVersion getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal objects hash alike.
		return Objects.hash(criticalVersion, feFwType, fePackage, fwType, releaseDate, version);
	}

	@Override
	public String toString() {
		return String.format(
				"LegacyFirmwareContentDescription [releaseDate=%s, criticalVersion=%s, fwType=%s, version=%s, fePackage=%s, feFwType=%s]",
				releaseDate, criticalVersion, fwType, version, fePackage, feFwType);
	}

}
