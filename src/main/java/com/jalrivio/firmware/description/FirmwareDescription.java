package com.jalrivio.firmware.description;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.firmware.CompatiblyCheck;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.util.StringUtil;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Describes how compatibility of firmware to a device is determined, and how to determine when upgrading to a firmware is mandatory,
 * optional, none, or not allowed. This should provide an interface for both GEN3 and GEN4 JSON file formats.
 * See LegacyFirmwareDescription for GEN3, and Gen4FirmwareDescription for GEN4.
 *
 */
public interface FirmwareDescription extends CompatiblyCheck {
	/**
	 * Returns the firmware type.
	 * FECC: String value
	 * BECC: Integer value as string
	 *
	 * @return the firmware type
	 */
	@JsonIgnore
	public String getFirmwareType();

	/**
	 * Returns a list of all firmware types included with this firmware description.
	 *
	 * @return list of all firmware types included
	 */
	@JsonIgnore
	public List<String> getFirmwareTypes();

	/**
	 * Returns the firmware version for this firmware description.
	 *
	 * @return the firmware version
	 */
	@JsonIgnore
	public FirmwareVersion getFirmwareVersion();

	/**
	 * Returns a Map associating image types to versions
	 *
	 * @return the Map
	 */
	@JsonIgnore
	public Map<String, String> getImageVersions();

	/**
	 * Returns the firmware release date.
	 *
	 * @return the firmware release date
	 */
	@JsonIgnore
	public LocalDate getReleaseDate();

	/**
	 * Returns the priority at which the given firmware version should be installed on the given firmware type.
	 *
	 * @param fwType the firmware type
	 * @param currVer the firmware version
	 * @return the firmware update priority at which the provided fwType and currVer should be installed
	 */
	@JsonIgnore
	public FirmwareUpdatePriority getUpdatePriority(String fwType, FirmwareVersion currVer);

	/**
	 * Checks if the firmware type is available
	 *
	 * @param fwType the firmware type
	 * @return true if the firmware type exists
	 */
	public default boolean hasFirmwareType(String fwType) {
		// Matching uses String.equals, so the given type must be spelled exactly as listed.
		// Numeric types must be decimal strings such as "12", and front-end names must match in
		// case.
		return getFirmwareTypes().contains(fwType);
	}

	/**
	 * Returns true if any image or target of this description lists PCBA targets.
	 *
	 * @return true if this description contains PCBA targets
	 */
	public boolean hasPcbaTargets();

	/**
	 * Returns true if the firmware type is internal to FECC.
	 *
	 * @return true if the firmware type is internal to FECC
	 */
	@JsonIgnore
	public default boolean isFeFw() {
		// BECC types are integers held as strings and FECC types are names, so any type that
		// StringUtil.isInteger rejects counts as front-end firmware.
		return !StringUtil.isInteger(getFirmwareType());
	}

	/**
	 * Writes the firmware description to a Json string.
	 *
	 * @return string holding the firmware description
	 * @throws JsonProcessingException
	 */
	public String toJson() throws JsonProcessingException;
}
