/*
 * Reads a GEN3 description from JSON, given either as an object or as a string holding that
 * object's text. The top-level keys content, targets and firmwareRanges are found
 * case-insensitively through JsonUtil. Each part is bound with the parser's own codec, and the
 * four parts are passed to the LegacyFirmwareDescription constructor. When no ranges are present,
 * defaults are derived from the firmware block.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.content.FirmwareContentRange;
import com.jalrivio.firmware.content.LegacyFirmwareContentDescription;
import com.jalrivio.firmware.range.FirmwareRangeDescription;
import com.jalrivio.firmware.util.JsonUtil;

import java.io.IOException;
import java.util.List;

public class LegacyFirmwareDescriptionDeserializer extends StdDeserializer<LegacyFirmwareDescription> {
	private static final long	serialVersionUID	= -8226760831442142989L;
	
	public LegacyFirmwareDescriptionDeserializer() {
		this(null);
	}
	
	protected LegacyFirmwareDescriptionDeserializer(Class<?> vc) {
		super(vc);
	}
	
	@Override
	public LegacyFirmwareDescription deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		ObjectCodec codec = p.getCodec();
		JsonNode node = toDescriptionNode(codec, p);
		
		JsonNode contentNode = JsonUtil.getCaseInsensitiveNode(node, "content");
		JsonNode targetsNode = JsonUtil.getCaseInsensitiveNode(node, "targets");
		JsonNode priorityRangesNode = JsonUtil.getCaseInsensitiveNode(node, "firmwareRanges");

		LegacyFirmwareContentDescription feDesc;
		LegacyFirmwareContentDescription bootDesc;
		// There are three shapes. Without content, both blocks are null. With content lacking
		// either firmware or bootloader, the whole content node is one firmware block. With both
		// keys present, the blocks are split. These inner keys are matched case-sensitively.
		if (contentNode == null) {
			bootDesc = feDesc = null;
		} else if (!contentNode.has("firmware") || !contentNode.has("bootloader")) {
			feDesc = codec.treeToValue(contentNode, LegacyFirmwareContentDescription.class);
			bootDesc = null;
		} else {
			feDesc = codec.treeToValue(contentNode.get("firmware"), LegacyFirmwareContentDescription.class);
			bootDesc = codec.treeToValue(contentNode.get("bootloader"), LegacyFirmwareContentDescription.class);
		}
		
		// Without "targets" there are no targets.
		List<LegacyFirmwareTargetDescription> targets = targetsNode == null ? List.of() : codec.readValue(codec.treeAsTokens(targetsNode),
				new TypeReference<List<LegacyFirmwareTargetDescription>>() {});

		List<FirmwareRangeDescription> ranges;
		if (priorityRangesNode == null) {
			try {
				// feDesc may be null here. A FirmwareException is rethrown as JsonParseException
				// so it travels as an IOException, which fromString wraps back into a
				// FirmwareException.
				ranges = FirmwareContentRange.getDefaultList(feDesc);
			} catch (FirmwareException e) {
				throw new JsonParseException(p, e.getMessage());
			}
		} else {
			ranges = codec.readValue(codec.treeAsTokens(priorityRangesNode), new TypeReference<List<FirmwareRangeDescription>>(){});
		}

		return new LegacyFirmwareDescription(feDesc, bootDesc, targets, ranges);
	}
	
	private JsonNode toDescriptionNode(ObjectCodec codec, JsonParser p) throws IOException {
		// A textual node holds double-encoded JSON, so its text is parsed once more into the real
		// object.
		JsonNode node = codec.readTree(p);
		final JsonNode descNode;
		if (node.isTextual()) {
			descNode = new ObjectMapper().readTree(node.asText());
		} else {
			descNode = node;
		}
		return descNode;
	}
}
