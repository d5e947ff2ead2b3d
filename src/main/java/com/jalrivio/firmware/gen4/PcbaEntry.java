/*
 * Common view of a PCBA entry, where an entry without its own part number falls back to the
 * default.
 */
package com.jalrivio.firmware.gen4;

public interface PcbaEntry {

    default String getPartNumber() {
        return "";
    }

    String getRevision();

}
