/*
 * Immutable holder that pairs a FirmwareUpdatePriority with a minimum and a maximum
 * FirmwareVersion, built by Jackson through the annotated constructor. Equality and hashing cover
 * all three fields.
 */
package com.jalrivio.firmware.range;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Objects;

/**
 * The <b>FirmwareRangeDescription</b> class is used to describe a range of firmware versions.
 * The range is defined and associated with a particular firmware update priority.
 *
 */
public class FirmwareRangeDescription {
	
	/**
	 * Any of the three fields may be null; the getters return them as stored.
	 */
	private final FirmwareUpdatePriority priority;
	private final FirmwareVersion minVersion;
	private final FirmwareVersion maxVersion;
	
	/**
	 * Accepts both camelCase and all-lowercase JSON keys for the two versions; a missing key
	 * leaves that field null, which equals and hashCode handle through Objects.
	 */
	@JsonCreator
	public FirmwareRangeDescription(
		@JsonProperty("priority") final FirmwareUpdatePriority priority,
		@JsonProperty("minVersion") @JsonAlias("minversion") final FirmwareVersion minimumVersion,
		@JsonProperty("maxVersion") @JsonAlias("maxversion") final FirmwareVersion maximumVersion) {
		this.priority = priority;
		this.minVersion = minimumVersion;
		this.maxVersion = maximumVersion;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof FirmwareRangeDescription)) return false;
		final FirmwareRangeDescription other = (FirmwareRangeDescription) obj;
		// Priority is compared with ==, which works because enum constants are singletons.
		return Objects.equals(maxVersion, other.maxVersion) && Objects.equals(minVersion, other.minVersion)
				&& priority == other.priority;
	}
	
	public FirmwareVersion getMaxVersion() {
		return this.maxVersion;
	}
	
	public FirmwareVersion getMinVersion() {
		return this.minVersion;
	}
	
	public FirmwareUpdatePriority getPriority() {
		return this.priority;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(maxVersion, minVersion, priority);
	}
	
	@Override
	public String toString() {
		return String.format("FirmwareRangeDescription [priority=%s, minVersion=%s, maxVersion=%s]", priority, minVersion, maxVersion);
	}
}
