package com.jalrivio.firmware;

/**
 * Overloads let callers check with whichever device identifiers they have. FirmwareImage's default
 * implementations answer false from every overload when the image has no description.
 */
public interface CompatiblyCheck {

    /**
     * Is this firmware compatible with the given serial, firmware type and pcba
     *
     * @param serial the serial
     * @param fwType the firmware type
     * @param pcba   the pcba
     * @return true if it is, false otherwise
     */
    boolean isCompatible(int serial, int fwType, String pcba);

    /**
     * Is this firmware compatible with the given firmware type
     *
     * @param fwType the firmware type
     * @return true if it is, false otherwise
     */
    boolean isCompatible(String fwType);

    /**
     * Is this firmware compatible with the given firmware type and pcba
     *
     * @param fwType the firmware type
     * @param pcba   the pcba
     * @return true if it is, false otherwise
     */
    boolean isCompatible(String fwType, String pcba);

    /**
     * Is this firmware compatible with the given firmware type, pcba, and part number
     *
     * @param fwType     the firmware type
     * @param pcba       the pcba
     * @param partNumber the part number
     * @return true if it is, false otherwise
     */
    boolean isCompatible(String fwType, String pcba, String partNumber);
}
