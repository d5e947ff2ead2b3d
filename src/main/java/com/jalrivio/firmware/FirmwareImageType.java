package com.jalrivio.firmware;

/**
 * Enumeration representing different types of RBR firmware images.
 *
 * This enum defines the known firmware image formats:
 * <ul>
 *   <li>{@link #RBRFW} - Legacy firmware format (.rbrfw extension)</li>
 *   <li>{@link #RBRFW4} - Gen4 firmware format (.rbrfw4 extension)</li>
 *   <li>{@link #NONE} - Invalid or unknown firmware format</li>
 * </ul>
 *
 * The enum provides a utility method to determine the firmware type based
 * on the filename extension.
 */
public enum FirmwareImageType {
    /**
     * Legacy firmware format.
     *
     * Represents firmware image files with the .rbrfw extension.
     */
    RBRFW,

    /**
     * Gen4 firmware format.
     *
     * Represents firmware image files with the .rbrfw4 extension.
     */
    RBRFW4,

    /**
     * Invalid or unknown firmware format.
     *
     * Represents filenames or inputs that do not match any known
     * firmware image format.
     */
    NONE;

    /**
     * Determines the firmware image type based on the filename extension.
     *
     * This method takes a filename and returns the corresponding
     * {@link FirmwareImageType} based on its extension. It uses a case-sensitive
     * check to match the exact lowercase extension.
     *
     * @param filename The filename to analyze, may not be {@code null}
     * @return The corresponding firmware image type, or {@link #NONE} for unrecognized extensions
     * @throws IllegalArgumentException If the filename is {@code null}
     *
     * @implNote
     * This method performs a linear search through the enum values, ignoring the
     * {@link #NONE} type. It relies on the lowercased enum name being the
     * file extension.
     */
    public static FirmwareImageType from(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename must not be null");
        }

        // Iterate through all firmware image types except NONE
        for (FirmwareImageType type : values()) {
            // Check for exact extension match with lowercase type name
            if (type != NONE && filename.endsWith("." + type.name().toLowerCase())) {
                return type;
            }
        }

        // Return NONE if no matching extension is found
        return NONE;
    }
}
