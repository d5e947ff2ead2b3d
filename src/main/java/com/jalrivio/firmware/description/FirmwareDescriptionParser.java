/*
 * Turns a JSON string into a FirmwareDescription. It first tries the GEN4 shape with a shared
 * mapper. When that mapping fails, it hands the same text to LegacyFirmwareDescription.fromString.
 * parseGen4 reports failure as null instead of throwing, so parse needs no exception handling for
 * the first attempt.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.jalrivio.firmware.FirmwareException;

import java.util.Optional;

public class FirmwareDescriptionParser {
	private static final ObjectMapper	MAPPER	= new ObjectMapper().registerModule(new Jdk8Module());

	public static FirmwareDescription parse(String description) throws FirmwareException {
		// Blank or null input is rejected up front, before either format is tried.
		if (description == null || description.trim().isEmpty())
			throw new IllegalArgumentException("JSON string cannot be null or empty");

		final Optional<Gen4FirmwareDescription> gen4Description = Optional.ofNullable(parseGen4(description));
		if (gen4Description.isPresent())
			return gen4Description.get();
		// Any error on the legacy path reaches the caller as the FirmwareException thrown by
		// fromString.
		return LegacyFirmwareDescription.fromString(description);
	}

	protected static Gen4FirmwareDescription parseGen4(String description) {
		try {
			// Both metadata and images are required properties, so JSON without either key fails
			// here and falls through to the legacy format.
			return MAPPER.readValue(description, Gen4FirmwareDescription.class);
		} catch (JsonProcessingException e) {
			return null;
		}
	}
}
