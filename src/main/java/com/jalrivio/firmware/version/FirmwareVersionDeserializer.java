/*
 * Turns a JSON value into a FirmwareVersion by reading it as a tree, taking its text and passing
 * that to FirmwareVersion.of, so commas are accepted as separators and the legacy or semantic form
 * is chosen by pattern.
 */
package com.jalrivio.firmware.version;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Version deserializer for conversion from {@link String} to {@link FirmwareVersion}.
 */
public class FirmwareVersionDeserializer extends StdDeserializer<FirmwareVersion> {

    private static final long serialVersionUID = -7885179406716119706L;

    protected FirmwareVersionDeserializer() {
        this(null);
    }

    protected FirmwareVersionDeserializer(Class<FirmwareVersionDeserializer> valueType) {
        super(valueType);
    }

    @Override
    public FirmwareVersion deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        ObjectCodec codec = parser.getCodec();
        JsonNode versionNode = codec.readTree(parser);

        // Text that matches neither form surfaces as IllegalArgumentException from
        // FirmwareVersion.of rather than as an IOException.
        return FirmwareVersion.of(versionNode.asText());
    }
}
