/*
 * Writes a LegacyFirmwareDescription as a JSON object in the shape the deserializer reads back.
 * content holds the firmware block alone, or a firmware and bootloader pair when a bootloader
 * exists. targets and firmwareRanges are written only when non-empty. An empty range list is
 * therefore omitted and comes back as defaults on the next read.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class LegacyFirmwareDescriptionSerializer extends StdSerializer<LegacyFirmwareDescription> {
	private static final long serialVersionUID = -3828179255553276079L;
	
	protected LegacyFirmwareDescriptionSerializer() {
		this(null);
	}
	
	protected LegacyFirmwareDescriptionSerializer(Class<LegacyFirmwareDescription> t) {
		super(t);
	}

	@Override
	public void serialize(LegacyFirmwareDescription value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// Nested values are written with the caller's codec, or a plain ObjectMapper when the
		// generator has none.
		if (gen.getCodec() == null) {
			gen.setCodec(new ObjectMapper());
		}
		gen.writeStartObject();
		
		// Nest firmware and bootloader under "content" if this is a combined fe/be firmware include
		if (value.getBootloaderDescription() != null) {
			gen.writeObjectFieldStart("content");
			gen.writeObjectField("firmware", value.getFirmwareDescription());
			gen.writeObjectField("bootloader", value.getBootloaderDescription());
			gen.writeEndObject();
		} else {
			// Without a bootloader, the firmware block is written directly under content, as null
			// when it is absent.
			gen.writeObjectField("content", value.getFirmwareDescription());
		}
		// getTargets returns a copy and is never null, so only the emptiness test decides whether
		// the key is written.
		if (value.getTargets() != null && !value.getTargets().isEmpty()) {
			gen.writeObjectField("targets", value.getTargets());
		}
		if (value.getPriorityRanges() != null && !value.getPriorityRanges().isEmpty()) {
			// When this key is omitted, the deserializer supplies default ranges on read.
			gen.writeObjectField("firmwareRanges", value.getPriorityRanges());
		}
		gen.writeEndObject();
	}
}
