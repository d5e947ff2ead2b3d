/*
 * Lists update priorities, each with a numeric rank and a lowercase text form that Jackson uses as
 * its JSON value.
 */
package com.jalrivio.firmware.range;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The <b>FirmwareUpdatePriority</b> enumeration is used to define the firmware update priority.
 *
 */

public enum FirmwareUpdatePriority {
	
	CRITICAL(1, "critical"),
	RECOMMENDED(2, "recommended"),
	OPTIONAL(3, "optional"),
	/**
	 * NONE has an empty text form, so it serializes as an empty string and get("") returns it.
	 */
	NONE(4, "");
	
	private final int priority;
	private final String value;
	
	private FirmwareUpdatePriority(final int priority, final String value) {
		this.priority = priority;
		this.value = value;
	}
	
	public static FirmwareUpdatePriority get(final String value) {
		for (FirmwareUpdatePriority priority : FirmwareUpdatePriority.values()) {
			if (priority.getValue().equalsIgnoreCase(value)) {
				return priority;
			}
		}
		// Matching ignores case; null or unrecognized text falls back to NONE instead of failing.
		return NONE;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public boolean isCritical() {
		return CRITICAL.equals(this);
	}
	
	public boolean isRecommended() {
		return RECOMMENDED.equals(this);
	}
	
	public boolean isOptional() {
		return OPTIONAL.equals(this);
	}
	
	@JsonValue
	public String getValue() {
		return this.value;
	}
}
