/*
 * PCBA entry in object form, carrying a part number under the JSON key "pn" and a revision.
 * Equality and hashing use both fields through null-tolerant Objects helpers.
 */
package com.jalrivio.firmware.gen4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.firmware.SchemaVersion;

import java.util.Objects;

@SchemaVersion("0.1.0")
public class Pcba implements PcbaEntry {
    private final String partNumber;
    private final String revision;

    /**
     * Both keys are declared required for Jackson, but the values themselves are not null-checked,
     * so either field may hold null.
     */
    @JsonCreator
    public Pcba(
            @JsonProperty(value = "pn", required = true) String partNumber,
            @JsonProperty(value = "revision", required = true) String revision) {
        this.partNumber = partNumber;
        this.revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Pcba))
            return false;
        Pcba other = (Pcba) o;
        return Objects.equals(partNumber, other.partNumber) && Objects.equals(revision, other.revision);
    }

    /**
     * Annotating the getter with "pn" makes serialization write the same key the constructor
     * reads.
     */
    @Override
    @JsonProperty("pn")
    public String getPartNumber() {
        return partNumber;
    }

    @Override
    @JsonProperty("revision")
    public String getRevision() {
        return revision;
    }

    @Override
    public int hashCode() {
        return Objects.hash(partNumber, revision);
    }

    @Override
    public String toString() {
        return "Pcba{" +
                "partNumber='" + partNumber + '\'' +
                ", revision='" + revision + '\'' +
                '}';
    }
}
