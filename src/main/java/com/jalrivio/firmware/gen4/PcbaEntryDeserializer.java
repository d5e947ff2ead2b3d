/*
 * Turns one JSON PCBA value into a PcbaEntry. An array start throws an IOException. A scalar,
 * including a number, becomes a PcbaString of its text form. Anything else is bound as a Pcba
 * object.
 */
package com.jalrivio.firmware.gen4;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class PcbaEntryDeserializer extends JsonDeserializer<PcbaEntry> {

    @Override
    public PcbaEntry deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (p.isExpectedStartArrayToken()) {
            throw new IOException("Unexpected array for PcbaEntry");
        }

        if (p.currentToken().isScalarValue()) {
            return new PcbaString(p.getValueAsString());
        }
        return p.readValueAs(Pcba.class);
    }
}
