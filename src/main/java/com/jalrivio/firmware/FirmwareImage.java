package com.jalrivio.firmware;

import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Representation of a RBR firmware image, modern file extensions are
 * rbrfw4, legacy file extension were rbrfw
 */
public interface FirmwareImage extends CompatiblyCheck {

    /**
     * Create a firmware image from the given File
     *
     * @param file the file to parse
     * @return the firmware image
     * @throws FirmwareException if there is an error parsing the firmware image
     * @throws IOException       if there is an error reading the file
     */
    static FirmwareImage fromFile(File file) throws FirmwareException, IOException {
        // All three factories delegate to FirmwareImageParser, which decides between the legacy
        // and Gen4 formats.
        return FirmwareImageParser.fromFile(file);
    }

    /**
     * Create a firmware image from the given InputStream
     *
     * @param stream the input stream to parse
     * @return the firmware image
     * @throws FirmwareException if there is an error parsing the firmware image
     * @throws IOException       if there is an error reading the file
     */
    static FirmwareImage fromStream(InputStream stream) throws FirmwareException, IOException {
        return FirmwareImageParser.fromStream(stream);
    }

    /**
     * Create a firmware image from the given string
     *
     * @param firmware the string to parse
     * @return the firmware image
     * @throws FirmwareException if there is an error parsing the firmware image
     */
    static FirmwareImage fromString(String firmware) throws FirmwareException {
        return FirmwareImageParser.fromString(firmware);
    }

    /**
     * Fetches the bootloader data.
     */
    List<? extends FirmwareData> getBootloader();

    /**
     * Retrieves the firmware description.
     */
    FirmwareDescription getDescription();

    /**
     * Retrieves the firmware binaries.
     */
    List<? extends FirmwareData> getFirmware();

    /**
     * Retrieves the firmware binary for a specific firmware type.
     */
    default FirmwareData getFirmware(String fwType) {
        // Only images holding several firmware types override this. Callers of the single-type
        // getFirmware() get nothing from this default.
        throw new UnsupportedOperationException("Only supported for firmware images with multiple firmware types");
    }

    /**
     * Returns the firmware type for this image, or an empty string if there is no description.
     */
    default String getFirmwareType() {
        // The defaults below all read from the description. Without one they fall back to "", an
        // empty list, null, NONE or false, so callers never see a NullPointerException from here.
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::getFirmwareType).orElse("");
    }

    /**
     * Returns all firmware types for this image, or an empty list if there is no description.
     */
    default List<String> getFirmwareTypes() {
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::getFirmwareTypes).orElse(Collections.emptyList());
    }

    /**
     * Returns the firmware version for this image, or null if not available.
     */
    default FirmwareVersion getFirmwareVersion() {
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::getFirmwareVersion).orElse(null);
    }

    /**
     * The image versions for this firmware image if available, null otw
     *
     * @return the image version map, or null
     */
    default Map<String, String> getImageVersions() {
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::getImageVersions).orElse(null);
    }

    /**
     * Retrieves the notes associated with the firmware.
     */
    String getNotes();

    /**
     * Returns the release date of this firmware image, or null if not available.
     */
    default LocalDate getReleaseDate() {
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::getReleaseDate).orElse(null);
    }

    /**
     * Returns the update priority for the given firmware type and version.
     */
    default FirmwareUpdatePriority getUpdatePriority(String fwType, FirmwareVersion version) {
        // With no description there is nothing to update against, so the priority is NONE rather
        // than null.
        return Optional.ofNullable(getDescription()).map(d -> d.getUpdatePriority(fwType, version)).orElse(FirmwareUpdatePriority.NONE);
    }

    /**
     * Indicates if the firmware type is present in this image.
     */
    default boolean hasFirmwareType(String firmwareType) {
        return Optional.ofNullable(getDescription()).map(d -> d.hasFirmwareType(firmwareType)).orElse(false);
    }

    /**
     * Returns true if this image has PCBA targets.
     */
    default boolean hasPcbaTargets() {
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::hasPcbaTargets).orElse(false);
    }

    /**
     * An image without a description is never compatible, whatever the serial, type or pcba.
     */
    @Override
    default boolean isCompatible(int serial, int fwType, String pcba) {
        return Optional.ofNullable(getDescription()).map(d -> d.isCompatible(serial, fwType, pcba)).orElse(false);
    }

    @Override
    default boolean isCompatible(String fwType) {
        return Optional.ofNullable(getDescription()).map(d -> d.isCompatible(fwType)).orElse(false);
    }

    @Override
    default boolean isCompatible(String fwType, String pcba) {
        return Optional.ofNullable(getDescription()).map(d -> d.isCompatible(fwType, pcba)).orElse(false);
    }

    @Override
    default boolean isCompatible(String fwType, String pcba, String partNumber) {
        return Optional.ofNullable(getDescription()).map(d -> d.isCompatible(fwType, pcba, partNumber)).orElse(false);
    }

    /**
     * Indicates if the description marks this image as FE firmware.
     */
    default boolean isFeFw() {
        return Optional.ofNullable(getDescription()).map(FirmwareDescription::isFeFw).orElse(false);
    }
}
