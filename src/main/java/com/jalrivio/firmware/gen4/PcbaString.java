/*
 * PCBA entry given in JSON as a bare revision string. @JsonValue on getRevision writes it back as
 * that plain string, and it uses the interface's default part number.
 */
package com.jalrivio.firmware.gen4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jalrivio.firmware.SchemaVersion;

import java.util.Objects;

@JsonTypeName("string")
@SchemaVersion("0.0.1")
public class PcbaString implements PcbaEntry {
    private final String revision;

    @JsonCreator
    public PcbaString(String revision) {
        this.revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PcbaString))
            return false;
        return Objects.equals(revision, ((PcbaString) o).revision);
    }

    @Override
    @JsonValue
    public String getRevision() {
        return revision;
    }

    @Override
    public int hashCode() {
        return Objects.hash(revision);
    }

    /**
     * Returns the revision itself, so a null revision makes toString return null.
     */
    @Override
    public String toString() {
        return revision;
    }

}
