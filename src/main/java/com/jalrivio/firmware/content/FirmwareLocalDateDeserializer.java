/*
 * Turns a JSON value into a LocalDate for Jackson by trying a fixed list of date formats in order,
 * where the first that parses wins. Anything but a text node, or text no format accepts, raises
 * JsonParseException.
 */
package com.jalrivio.firmware.content;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class FirmwareLocalDateDeserializer extends StdDeserializer<LocalDate> {
	private static final long serialVersionUID = 171607659000563302L;

	/**
	 * Order decides ambiguous text: "3/4/2020" matches d/M/yyyy first and becomes 3 April, while
	 * "12/25/2020" fails that pattern because 25 is no month and falls through to M/d/yyyy as 25
	 * December.
	 */
	private static final DateTimeFormatter[] FORMATTERS = {
			// yyyymmdd
			DateTimeFormatter.BASIC_ISO_DATE,
			// yyyy-mm-dd
			DateTimeFormatter.ISO_DATE,
			// dd/mm/yyyy
			DateTimeFormatter.ofPattern("d/M/yyyy"),
			// mm/dd/yyyy
			DateTimeFormatter.ofPattern("M/d/yyyy") };

	/**
	 * Jackson needs this no-argument constructor to create the deserializer named in a using
	 * attribute.
	 */
	public FirmwareLocalDateDeserializer() {
		this(null);
	}

	protected FirmwareLocalDateDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public LocalDate deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		ObjectCodec codec = parser.getCodec();
		// The whole value is read as a tree so a non-text value can be reported by its node type.
		JsonNode dateNode = codec.readTree(parser);
		if (dateNode.isTextual()) {
			String dateText = dateNode.textValue();
			for (DateTimeFormatter formatter : FORMATTERS) {
				try {
					return LocalDate.parse(dateText, formatter);
				} catch (DateTimeParseException e) {
					// Ignore, try next format.
				}
			}
			// Reached only after all four formats have rejected the text.
			throw new JsonParseException(parser, String.format("Could not parse date \"%s\"", dateText));
		} else {
			throw new JsonParseException(parser,
					String.format("Expected to find text, but found a \"%s\" node", dateNode.getNodeType().toString()));
		}
	}

}
