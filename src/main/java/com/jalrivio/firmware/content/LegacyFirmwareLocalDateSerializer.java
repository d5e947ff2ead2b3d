/*
 * A Jackson serializer that writes a LocalDate as one JSON string in the compact ISO form, digits
 * only with no separators.
 */
package com.jalrivio.firmware.content;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Writes a legacy release date as yyyymmdd, the first format FirmwareLocalDateDeserializer reads.
 */
public class LegacyFirmwareLocalDateSerializer extends StdSerializer<LocalDate> {
	private static final long serialVersionUID = 1L;

	public LegacyFirmwareLocalDateSerializer() {
		super(LocalDate.class);
	}

	@Override
	public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// BASIC_ISO_DATE on a LocalDate has no offset part, so 2024-03-15 is written as
		// "20240315".
		gen.writeString(value.format(DateTimeFormatter.BASIC_ISO_DATE));
	}
}
