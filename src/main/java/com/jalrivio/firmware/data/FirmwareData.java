package com.jalrivio.firmware.data;

/**
 * Generic firmware data.
 *
 */
public interface FirmwareData {
    /**
     * Returns the programming address.
     *
     * @return the address
     */
    int getAddress();

    /**
     * Returns a deep copy of the data bytes.
     *
     * @return the data bytes
     */
    byte[] getData();
}
