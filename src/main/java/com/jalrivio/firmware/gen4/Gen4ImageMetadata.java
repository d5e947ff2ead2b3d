/*
 * Immutable description of one Gen4 firmware image: its file, version, firmware type, the PCBAs it
 * fits and version ranges that carry update priorities. Jackson builds it with all five properties
 * required, and the constructor throws on any null one. PCBA entries pass through
 * PcbaEntryDeserializer, so each may be a bare revision string or an object with part number and
 * revision. Callers use the isCompatible overloads to decide whether the image fits a device and
 * getUpdatePriority to find the priority that applies to an installed version. The list getters
 * hand out unmodifiable copies.
 */
package com.jalrivio.firmware.gen4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalrivio.firmware.range.FirmwareRangeDescription;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class Gen4ImageMetadata {
    private final String file;
    private final FirmwareVersion version;
    private final String fwType;
    @JsonDeserialize(contentUsing = PcbaEntryDeserializer.class)
    private final List<PcbaEntry> pcbas;
    private final List<FirmwareRangeDescription> ranges;

    @JsonCreator
    public Gen4ImageMetadata(@JsonProperty(value = "file", required = true) String file,
            @JsonProperty(value = "version", required = true) FirmwareVersion version,
            @JsonProperty(value = "fwType", required = true) String fwType,
            @JsonProperty(value = "pcbas", required = true) List<PcbaEntry> pcbas,
            @JsonProperty(value = "ranges", required = true) List<FirmwareRangeDescription> ranges) {

        this.file = Objects.requireNonNull(file, "file must not be null");
        this.version = Objects.requireNonNull(version, "version must not be null");
        this.fwType = Objects.requireNonNull(fwType, "fwType must not be null");
        this.pcbas = Objects.requireNonNull(pcbas, "pcbas must not be null");
        this.ranges = Objects.requireNonNull(ranges, "ranges must not be null");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Gen4ImageMetadata)) {
            return false;
        } else {
            Gen4ImageMetadata other = (Gen4ImageMetadata) obj;
            return file.equals(other.file) && fwType.equals(other.fwType) && pcbas.equals(other.pcbas)
                    && ranges.equals(other.ranges) && version.equals(other.version);
        }
    }

    public String getFile() {
        return file;
    }

    public String getFwType() {
        return fwType;
    }

    public List<PcbaEntry> getPcbas() {
        return List.copyOf(pcbas);
    }

    public List<FirmwareRangeDescription> getRanges() {
        return List.copyOf(ranges);
    }

    public FirmwareVersion getVersion() {
        return version;

    }

    /**
     * A range matches when minVersion <= version < maxVersion, so a version equal to a range's max
     * falls outside it. Among the matching ranges, the priority with the smallest getPriority
     * value wins. For example, a version inside two ranges whose priorities have values 2 and 1
     * gets the one with value 1. If no range matches, the result is NONE.
     */
    public FirmwareUpdatePriority getUpdatePriority(FirmwareVersion version) {
        return ranges.stream()
                .filter(range -> version.compareTo(range.getMinVersion()) >= 0
                        && version.compareTo(range.getMaxVersion()) < 0)
                .map(FirmwareRangeDescription::getPriority)
                .min(Comparator.comparing(FirmwareUpdatePriority::getPriority)).orElse(FirmwareUpdatePriority.NONE);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, fwType, pcbas, ranges, version);
    }

    public boolean isCompatible(String fwType) {
        return isCompatible(fwType, null);
    }

    /**
     * A null argument means "don't care" and passes. A non-null fwType must equal this image's
     * type exactly, and a non-null revision must equal the revision of at least one PCBA entry, so
     * an empty pcbas list rejects every non-null revision.
     */
    public boolean isCompatible(String fwType, String pcbaRevision) {
        return Optional.ofNullable(fwType).map(this.fwType::equals).orElse(true) &&
                Optional.ofNullable(pcbaRevision).map(revision -> pcbas.stream()
                        .map(PcbaEntry::getRevision).anyMatch(revision::equals)).orElse(true);
    }

    /**
     * The part number is matched against all entries independently of the revision check, so the
     * revision and the part number may each be found on a different entry.
     */
    public boolean isCompatible(String fwType, String pcbaRevision, String partNumber) {
        return isCompatible(fwType, pcbaRevision) &&
                Optional.ofNullable(partNumber).map(pn -> pcbas.stream()
                        .map(PcbaEntry::getPartNumber).anyMatch(pn::equals)).orElse(true);
    }

    @Override
    public String toString() {
        return String.format("Gen4FirmwareImage [file=%s, version=%s, fwType=%s, pcbas=%s, ranges=%s]", file, version,
                fwType, pcbas, ranges);
    }
}
