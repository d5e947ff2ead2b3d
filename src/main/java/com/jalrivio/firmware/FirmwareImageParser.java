package com.jalrivio.firmware;

import com.jalrivio.firmware.legacy.LegacyFirmwareImageParser;
import com.jalrivio.firmware.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Chooses a parser by file extension for files, and by content for strings.
 */
class FirmwareImageParser {

    /**
     * Parse a firmware image from a file
     *
     * @param file the file to parse
     * @return the parsed firmware image
     * @throws FirmwareException if there is an error parsing the file
     * @throws IOException       if there is an error reading the file
     */
    public static FirmwareImage fromFile(final File file) throws FirmwareException, IOException {
        if (file == null) {
            throw new FirmwareException("File cannot be null");
        }
        // Only the name is inspected, so a legacy file renamed to .rbrfw4 goes to the Gen4 parser.
        return switch (FirmwareImageType.from(file.getName())) {
            case RBRFW -> LegacyFirmwareImageParser.parse(file);
            case RBRFW4 -> Gen4FirmwareImageParser.parse(file.getPath());
            case NONE -> throw new FirmwareException(String.format("Unsupported file extension for file: %s", file.getName()));
        };
    }

    /**
     * Create a firmware image from the given InputStream
     *
     * @param stream the input stream to parse
     * @return the firmware image
     * @throws FirmwareException if there is an error parsing the firmware image
     * @throws IOException       if there is an error reading the file
     */
    public static FirmwareImage fromStream(InputStream stream) throws FirmwareException, IOException {
        return fromString(StreamUtil.readStreamToString(stream));
    }

    /**
     * Create a firmware image from the given string
     *
     * @param firmware the string to parse
     * @return the firmware image
     * @throws FirmwareException if there is an error parsing the firmware image
     */
    public static FirmwareImage fromString(String firmware) throws FirmwareException {
        if (firmware == null) {
            throw new FirmwareException("Firmware cannot be null");
        }
        // The legacy check must come first. Everything it rejects falls through to Gen4.
        if (LegacyFirmwareImageParser.isLegacyFirmware(firmware)) {
            return LegacyFirmwareImageParser.fromString(firmware);
        }
        // Gen4 images are read from directories, so a string that is not legacy firmware yields
        // null here rather than an exception.
        return Gen4FirmwareImageParser.fromString(firmware);
    }

    /**
     * Static methods only.
     */
    private FirmwareImageParser() {

    }
}
