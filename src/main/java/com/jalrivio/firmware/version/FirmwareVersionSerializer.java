/*
 * Writes any FirmwareVersion to JSON as a single string built from its toString, which the
 * deserializer can read back through FirmwareVersion.of.
 */
package com.jalrivio.firmware.version;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Version serializer for conversion from {@link FirmwareVersion} to {@link String}.
 */
public class FirmwareVersionSerializer<T extends FirmwareVersion> extends StdSerializer<T> {

    private static final long serialVersionUID = -8932036099677599849L;

    protected FirmwareVersionSerializer() {
        this(null);
    }

    protected FirmwareVersionSerializer(Class<T> valueType) {
        super(valueType);
    }

    @Override
    public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // For a semantic version the string keeps any pre-release and metadata, e.g.
        // "1.2.3-rc.1+build.5".
        gen.writeString(value.toString());
    }
}
