/*
 * Holds a GEN3 description. It has an optional firmware content block, an optional bootloader
 * block, compatibility targets, and version ranges that set update priority. fromString quotes
 * bare version numbers and hands the text to Jackson. The class annotations then route reading and
 * writing through the custom deserializer and serializer. Type, version and date queries read the
 * firmware block, compatibility is asked of each target, and priority comes from the ranges that
 * contain the current version.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.content.LegacyFirmwareContentDescription;
import com.jalrivio.firmware.range.FirmwareRangeDescription;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Contains parsed metadata from a firmware release description file.
 *
 */
@JsonDeserialize(using=LegacyFirmwareDescriptionDeserializer.class)
@JsonSerialize(using=LegacyFirmwareDescriptionSerializer.class)
public class LegacyFirmwareDescription implements FirmwareDescription {
	/**
	 * Matches digits, a dot or X, then exactly three digits, with one non-quote character captured
	 * on each side. A value already quoted therefore fails the match and is left alone. A form
	 * like 2X100 is not valid JSON unless quoted. A version at the very first or last character of
	 * the text has no neighbour to capture and is not matched.
	 */
	private final static Pattern UNQUOTED_VERSION_PATTERN = Pattern.compile("([^\"])(\\d+[.X]\\d{3})([^\"])");
	
	private final LegacyFirmwareContentDescription	firmwareDescription;
	private final LegacyFirmwareContentDescription	bootloaderDescription;
	/**
	 * The two lists start empty and are filled only in the constructor, so they are never null and
	 * the methods stream them without checks.
	 */
	private final List<LegacyFirmwareTargetDescription>	targets				= new ArrayList<>();
	private final List<FirmwareRangeDescription>	priorityRanges		= new ArrayList<>();
	
	public static LegacyFirmwareDescription fromString(String jsonString) throws FirmwareException {
		// Quote bare version numbers so they are parsed as strings
		String fixedJsonString = UNQUOTED_VERSION_PATTERN.matcher(jsonString).replaceAll("$1\"$2\"$3"); // -> {"version":"1.100"}
		ObjectMapper mapper = new ObjectMapper().registerModule(new Jdk8Module());
		try {
			return mapper.readValue(fixedJsonString, LegacyFirmwareDescription.class);
		} catch (IOException e) {
			throw new FirmwareException(String.format("Error parsing firmware metadata: %s", e.getMessage()), e);
		} 
	}

	/**
	 * Either content block may be null. Null lists leave the matching field empty, and non-null
	 * ones are copied into this object's own lists.
	 */
	public LegacyFirmwareDescription(LegacyFirmwareContentDescription firmwareDescription,
			LegacyFirmwareContentDescription bootloaderDescription, List<LegacyFirmwareTargetDescription> targets, List<FirmwareRangeDescription> ranges) {
		this.firmwareDescription = firmwareDescription;
		this.bootloaderDescription = bootloaderDescription;
		Optional.ofNullable(targets).ifPresent(this.targets::addAll);
		Optional.ofNullable(ranges).ifPresent(this.priorityRanges::addAll);
	}

	/**
	 * Shares the content blocks and list elements with other, but gets lists of its own.
	 */
	public LegacyFirmwareDescription(LegacyFirmwareDescription other) {
		this(other.firmwareDescription, other.bootloaderDescription, other.targets, other.priorityRanges);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof LegacyFirmwareDescription == false)
			return false;
		final LegacyFirmwareDescription other = (LegacyFirmwareDescription) obj;
		// The content blocks go through Objects.equals because either may be null.
		return Objects.equals(bootloaderDescription, other.bootloaderDescription)
				&& Objects.equals(firmwareDescription, other.firmwareDescription)
				&& priorityRanges.equals(other.priorityRanges) && targets.equals(other.targets);
	}

	@Override
	public String getFirmwareType() {
		// A non-zero integer type wins and is returned as its decimal text, so 12 gives "12". A
		// type of 0 falls back to the FE string type, and when neither is set the result is "".
		if (firmwareDescription == null)
			return "";
		
		if (firmwareDescription.getFwType() != 0)
			return Integer.toString(firmwareDescription.getFwType());
		if (firmwareDescription.getFeFwType() != null)
			return firmwareDescription.getFeFwType();
		return "";
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return Optional.ofNullable(firmwareDescription).map(LegacyFirmwareContentDescription::getVersion).orElse(null);
	}

	public LegacyFirmwareContentDescription getBootloaderDescription() {
		return bootloaderDescription;
	}

	public LegacyFirmwareContentDescription getFirmwareDescription() {
		return firmwareDescription;
	}

	@Override
	public List<String> getFirmwareTypes() {
		// Holds at most two entries, firmware first, each chosen by the same rule as
		// getFirmwareType; a block with neither type adds nothing.
		final List<String> firmwareTypes = new ArrayList<>();
		if (firmwareDescription != null) {
			if (firmwareDescription.getFwType() != 0)
				firmwareTypes.add(Integer.toString(firmwareDescription.getFwType()));
			else if (firmwareDescription.getFeFwType() != null)
				firmwareTypes.add(firmwareDescription.getFeFwType());
		}
		if (bootloaderDescription != null) {
			if (bootloaderDescription.getFwType() != 0)
				firmwareTypes.add(Integer.toString(bootloaderDescription.getFwType()));
			else if (bootloaderDescription.getFeFwType() != null)
				firmwareTypes.add(bootloaderDescription.getFeFwType());
		}
		return firmwareTypes;
	}

	@Override
	public Map<String, String> getImageVersions() {
		if (firmwareDescription == null) {
			return Collections.emptyMap();
		}
		// The key is always the integer type's text, even when it is 0 and getFirmwareType returns
		// the FE string.
		return Map.of(Integer.toString(firmwareDescription.getFwType()), firmwareDescription.getVersion().toString());
	}

	public List<FirmwareRangeDescription> getPriorityRanges() {
		// Both list getters return copies, so callers cannot alter this description.
		return List.copyOf(priorityRanges);
	}

	@Override
	public LocalDate getReleaseDate() {
		return Optional.ofNullable(firmwareDescription).map(LegacyFirmwareContentDescription::getReleaseDate).orElse(null);
	}

	public List<LegacyFirmwareTargetDescription> getTargets() {
		return List.copyOf(targets);
	}

	@Override
	public FirmwareUpdatePriority getUpdatePriority(String fwType, FirmwareVersion currVer) {
		// Ranges include both bounds, and fwType plays no part. Among the matching ranges, the
		// smallest getPriority value wins. For example, version 1.5 sits in [1.0, 2.0] with value
		// 2 and [1.5, 1.5] with value 1, giving the latter. No match gives NONE. currVer must be
		// non-null whenever ranges exist.
		return priorityRanges.stream()
				.filter(prange -> currVer.compareTo(prange.getMinVersion()) >= 0
						&& currVer.compareTo(prange.getMaxVersion()) <= 0)
				.map(FirmwareRangeDescription::getPriority)
				.min(Comparator.comparing(FirmwareUpdatePriority::getPriority)).orElse(FirmwareUpdatePriority.NONE);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bootloaderDescription, firmwareDescription, priorityRanges, targets);
	}

	@Override
	public boolean hasPcbaTargets() {
		// True when any target has a non-empty PCB list.
		return targets.stream().map(LegacyFirmwareTargetDescription::getPcbs).anyMatch(Predicate.not(Collection::isEmpty));
	}

	@Override
	public boolean isCompatible(int serial, int fwType, String pcba) {
		// Each overload asks the targets in turn and stops at the first match; with no targets the
		// answer is false.
		return targets.stream().anyMatch(target -> target.isCompatible(serial, fwType, pcba));
	}

	@Override
	public boolean isCompatible(String fwType) {
		return targets.stream().anyMatch(target -> target.isCompatible(fwType));
	}

	@Override
	public boolean isCompatible(String fwType, String pcbaRevision) {
		return targets.stream().anyMatch(target -> target.isCompatible(fwType, pcbaRevision));
	}

	@Override
	public boolean isCompatible(String fwType, String pcbaRevision, String partNumber) {
		return targets.stream().anyMatch(target -> target.isCompatible(fwType, pcbaRevision, partNumber));
	}

	@Override
	public String toJson() throws JsonProcessingException {
		return writeToJson();
	}

	@Override
	public String toString() {
		return String.format("LegacyFirmwareDescription [firmwareDescription=%s, bootloaderDescription=%s, targets=%s, priorityRanges=%s]",
				firmwareDescription, bootloaderDescription, targets, priorityRanges);
	}

	protected String writeToJson() throws JsonProcessingException {
		// A plain mapper still honours the class's @JsonSerialize, so output goes through
		// LegacyFirmwareDescriptionSerializer.
		return new ObjectMapper().writeValueAsString(this);
	}
}
