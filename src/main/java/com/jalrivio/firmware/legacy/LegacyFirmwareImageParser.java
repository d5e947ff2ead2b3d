/*
 * Splits legacy firmware text on lines holding only "---" and picks a layout by the number of
 * sections. One section is plain data-block text; three or four sections are notes, description,
 * firmware and an optional bootloader. Files and streams are read fully into a UTF-8 string and go
 * through fromString, which passes the sections to fromTxt or fromRbrfw. Those methods build a
 * LegacyFirmwareImage with DataBlockParser and FirmwareDescriptionParser.
 */
package com.jalrivio.firmware.legacy;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.DataBlockParser;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <b>LegacyFirmwareImageParser</b> class is used to parse legacy firmware
 * blobs.
 *
 */
public class LegacyFirmwareImageParser {

	private static final int READ_BUFFER_SIZE = 8192;
	/**
	 * The separator must have a line break on both sides, either LF or CRLF, so "---" at the very
	 * start or end of the input, or inside a line, does not split.
	 */
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\r?\n---\r?\n");

	/**
	 * Plain firmware text with no separators: <br>
	 * <br>
	 * {@code
	 * firmware section
	 * }
	 */
	private static final int TI_TEXT_SECTION_COUNT = 1;

	/**
	 * Legacy format: <br>
	 * <br>
	 * {@code
	 * notes section
	 * |---
	 * firmware description section
	 * |---
	 * firmware section
	 * }
	 */
	private static final int RBRFW_SECTION_COUNT = 3;

	/**
	 * Legacy format with bootloader: <br>
	 * <br>
	 * {@code
	 * notes section
	 * |---
	 * firmware description section
	 * |---
	 * firmware section
	 * |---
	 * bootloader section
	 * }
	 * <br>
	 * Note: empty notes or firmware description sections are also handled
	 */
	private static final int RBRFW_WITH_BOOTLOADER_SECTION_COUNT = 4;

	private static final Set<Integer> VALID_SECTION_COUNTS = Set.of(
		TI_TEXT_SECTION_COUNT,
		RBRFW_SECTION_COUNT,
		RBRFW_WITH_BOOTLOADER_SECTION_COUNT);

	public static FirmwareImage fromString(final String firmware) throws FirmwareException {
		final List<String> sections = splitFirmwareSections(firmware);

		if (sections.size() == TI_TEXT_SECTION_COUNT) {
			return fromTxt(sections.get(0));
		} else if (sections.size() == RBRFW_SECTION_COUNT || sections.size() == RBRFW_WITH_BOOTLOADER_SECTION_COUNT) {
			return fromRbrfw(sections);
		}

		// Two sections, or five or more, end up here; for example, 2 sections report "Too few" and
		// 5 report "Too many".
		throw new FirmwareException(String.format(
			"Too %s sections in input (expected %d-%d, found %d)",
			sections.size() < RBRFW_SECTION_COUNT ? "few" : "many",
			RBRFW_SECTION_COUNT,
			RBRFW_WITH_BOOTLOADER_SECTION_COUNT,
			sections.size()));
	}

	public static boolean isLegacyFirmware(final String firmware) {
		final List<String> sections = splitFirmwareSections(firmware);
		// Only the section count is checked, so any text without a separator line returns true,
		// and fromString can still fail while parsing the sections.
		return VALID_SECTION_COUNTS.contains(sections.size());
	}

	public static FirmwareImage parse(final File file) throws FirmwareException, IOException {
		// A null file, or one that is not a regular file (missing or a directory), is rejected
		// with FirmwareException before any read.
		if (file != null && file.isFile()) {
			try (final FileInputStream fileStream = new FileInputStream(file)) {
				return fromStream(fileStream);
			}
		}
		throw new FirmwareException("Invalid firmware file: " + file);
	}

	/**
	 * Reads the stream to its end in 8192-byte chunks and decodes it as UTF-8; the stream is not
	 * closed here, so the caller keeps ownership of it.
	 */
	protected static FirmwareImage fromStream(final InputStream inputStream) throws FirmwareException, IOException {
		try (final ByteArrayOutputStream outStream = new ByteArrayOutputStream();) {
			final byte[] buffer = new byte[READ_BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
			return fromString(outStream.toString(StandardCharsets.UTF_8));
		}
	}

	private static FirmwareImage fromRbrfw(final List<String> sections) throws FirmwareException {
		// Blank or whitespace-only notes and descriptions become null, while non-blank notes are
		// kept untrimmed.
		final String notes = sections.get(0).trim().isEmpty() ? null : sections.get(0);
		final String rawDescription = sections.get(1).trim().isEmpty() ? null : sections.get(1);
		final List<DataBlock> firmwareBlocks = DataBlockParser.fromString(sections.get(2));
		final List<DataBlock> bootloaderBlocks = sections.size() == RBRFW_WITH_BOOTLOADER_SECTION_COUNT ? DataBlockParser.fromString(sections.get(3)) : Collections.emptyList();
		// The parsed description is cast to LegacyFirmwareDescription, so any other description
		// type fails with ClassCastException rather than FirmwareException.
		final LegacyFirmwareDescription description = (rawDescription == null) ? null : (LegacyFirmwareDescription) FirmwareDescriptionParser.parse(rawDescription);
		return new LegacyFirmwareImage(notes, description, firmwareBlocks, bootloaderBlocks);
	}

	private static FirmwareImage fromTxt(final String tiText) {
		return new LegacyFirmwareImage(
			null, null, DataBlockParser.fromString(tiText), Collections.emptyList());
	}

	private static List<String> splitFirmwareSections(final String firmware) {
		final Matcher separatorMatcher = SEPARATOR_PATTERN.matcher(firmware);
		int lastSeparatorEnd = 0;
		final List<String> sections = new ArrayList<>();
		// Matches cannot overlap, so each separator needs its own line breaks: "a\n---\nb" gives
		// ["a","b"], and the serializer's back-to-back "\n---\n\n---\n" gives an empty middle
		// section.
		while (separatorMatcher.find()) {
			sections.add(firmware.substring(lastSeparatorEnd, separatorMatcher.start()));
			lastSeparatorEnd = separatorMatcher.end();
		}
		// The text after the last separator is always added, so the list has at least one element
		// and a trailing separator yields an empty last section.
		sections.add(firmware.substring(lastSeparatorEnd));

		return sections;
	}

	private LegacyFirmwareImageParser() {} // Prevent instantiation
}
