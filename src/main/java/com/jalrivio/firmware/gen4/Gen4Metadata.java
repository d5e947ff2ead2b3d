/*
 * Holds the schema version and release date of a Gen4 firmware package as an immutable value.
 * Jackson requires both properties and the constructor throws on null. Equality, hashing and text
 * output cover both fields.
 */
package com.jalrivio.firmware.gen4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalrivio.firmware.content.FirmwareLocalDateDeserializer;

import java.time.LocalDate;
import java.util.Objects;

public class Gen4Metadata {
    private final String schemaVersion;
    /**
     * Reading and writing use different classes, FirmwareLocalDateDeserializer in and
     * Gen4LocalDateSerializer out, so any change to the date format must be made in both to keep
     * round trips working.
     */
    @JsonSerialize(using = Gen4LocalDateSerializer.class)
    @JsonDeserialize(using = FirmwareLocalDateDeserializer.class)
    private final LocalDate releaseDate;

    @JsonCreator
    public Gen4Metadata(@JsonProperty(value = "schemaVersion", required = true) String schemaVersion,
            @JsonProperty(value = "releaseDate", required = true) LocalDate releaseDate) {

        this.schemaVersion = Objects.requireNonNull(schemaVersion, "schemaVersion must not be null");
        this.releaseDate = Objects.requireNonNull(releaseDate, "releaseDate must not be null");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Gen4Metadata)) {
            return false;
        } else {
            Gen4Metadata other = (Gen4Metadata) obj;
            return releaseDate.equals(other.releaseDate) && schemaVersion.equals(other.schemaVersion);
        }
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(releaseDate, schemaVersion);
    }

    @Override
    public String toString() {
        return String.format("Gen4FirmwareMetadata [schemaVersion=%s, releaseDate=%s]", schemaVersion, releaseDate);
    }
}
