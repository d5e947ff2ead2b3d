/*
 * A Jackson serializer that writes a LocalDate as one JSON string in the extended ISO form, with
 * hyphens.
 */
package com.jalrivio.firmware.gen4;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Writes a Gen4 release date as yyyy-mm-dd, the form meta.json files carry.
 */
public class Gen4LocalDateSerializer extends StdSerializer<LocalDate> {
    private static final long serialVersionUID = 1L;

    public Gen4LocalDateSerializer() {
        super(LocalDate.class);
    }

    @Override
    public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // 2025-06-01 is written as "2025-06-01", the form FirmwareImageTest looks for in a Gen4
        // description's JSON.
        gen.writeString(value.format(DateTimeFormatter.ISO_LOCAL_DATE));
    }
}
