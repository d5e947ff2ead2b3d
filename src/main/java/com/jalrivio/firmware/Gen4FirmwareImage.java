package com.jalrivio.firmware;

import com.jalrivio.firmware.data.BinaryData;
import com.jalrivio.firmware.description.Gen4FirmwareDescription;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents a Gen4 (.rbrfw4) firmware image, holding the firmware binaries for multiple firmware types.
 */
public class Gen4FirmwareImage implements FirmwareImage {
    /**
     * Keyed by the .bin file name, including its extension, as read by Gen4FirmwareImageParser.
     */
    private final Map<String, BinaryData> firmware = new HashMap<>();
    private final Gen4FirmwareDescription description;
    private final String notes;

    /**
     * Constructor
     *
     * @param description the description
     * @param notes       the notes
     * @param firmware    the firmware
     */
    public Gen4FirmwareImage(Gen4FirmwareDescription description, String notes,
                             Map<String, BinaryData> firmware) {
        // Required because every description-based default in FirmwareImage, including the
        // compatibility checks, reads from it.
        this.description = Objects.requireNonNull(description, "Firmware description cannot be null");
        // Null notes become "", so getNotes never returns null.
        this.notes = notes != null ? sanitizeNotes(notes) : "";
        // Entries are copied into this image's own map, so later changes to the caller's map do
        // not show here. A null map leaves it empty.
        Optional.ofNullable(firmware).ifPresent(this.firmware::putAll);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Gen4FirmwareImage)) {
            return false;
        }
        Gen4FirmwareImage other = (Gen4FirmwareImage) obj;
        return description.equals(other.description) && firmware.equals(other.firmware) && notes.equals(other.notes);
    }

    @Override
    public List<BinaryData> getBootloader() {
        // Bootloaders are separate images in this format.
        throw new UnsupportedOperationException("Bootloader data is treated as its own firmware image and is not accessible here.");
    }

    @Override
    public Gen4FirmwareDescription getDescription() {
        return description;
    }

    @Override
    public List<BinaryData> getFirmware() {
        // Binaries are only reachable per type through getFirmware(String).
        throw new UnsupportedOperationException("Must query firmware type as well to get firmware binary");
    }

    /**
     * Get the firmware for the specified firmware type
     *
     * @param fwtype the firmware type
     * @return the firmware
     */
    @Override
    public BinaryData getFirmware(String fwtype) {
        // The image of that type names its .bin file; null for a type this image does not hold.
        return description.getImages().stream().filter(image -> image.getFwType().equals(fwtype))
                .map(image -> firmware.get(Path.of(image.getFile()).getFileName().toString())).findFirst().orElse(null);
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, firmware, notes);
    }

    @Override
    public String toString() {
        return String.format("Gen4FirmwareImage [description=%s, notes=%s, firmware=%s]", description, notes, firmware);
    }

    /**
     * Strips BOM and replaces all Windows and old Mac line endings with Unix line endings.
     */
    private String sanitizeNotes(String notes) {
        // "\r\n" must be replaced before "\r". Otherwise "a\r\nb" would become "a\n\nb" instead of
        // "a\nb".
        var sanitized = notes.replace("\r\n", "\n").replace("\r", "\n");
        if (sanitized.startsWith("\ufeff")
                || sanitized.startsWith("\ufffe")) {
            sanitized = sanitized.substring(1);
        } else if (sanitized.startsWith("\u00ef\u00bb\u00bf")) {
            // The UTF-8 marker read as three single-byte characters.
            sanitized = sanitized.substring(3);
        }
        return sanitized;
    }
}
