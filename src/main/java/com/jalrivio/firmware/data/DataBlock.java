/*
 * Holds one block of firmware bytes with its target address, copying the array on the way in and
 * on the way out so the block cannot change. It computes a 16-bit CRC over the bytes and renders
 * itself as an @address line followed by hex bytes, the layout DataBlockParser reads.
 */
package com.jalrivio.firmware.data;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a single data block.
 */
public class DataBlock implements FirmwareData {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final int BYTE_MASK = 0xFF;
    private static final int SHORT_MASK = 0xFFFF;

    // Address where the data is to be located in the device
    private final int address;

    /**
     * A null array passed to the constructor throws NullPointerException at clone().
     */
    private final byte[] data;

    /**
     * Constructor.
     * 
     * @param address
     *            the address
     * @param data
     *            the data
     */
    public DataBlock(int address, byte[] data) {
        this.address = address;

        // Deep copy.
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check means an instance of a subclass never equals a plain DataBlock.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DataBlock other = (DataBlock) obj;
        return Objects.equals(address, other.address) && Arrays.equals(data, other.data);
    }

    @Override
    public int getAddress() {
        return address;
    }

    /**
     * 
     * @return the CRC
     */
    public short getCrc() {
        // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, computed one byte at a time
        // without a table. Empty data returns 0xFFFF.
        int crc = SHORT_MASK;

        for (int i = 0; i < data.length; i++) {
            byte newByte = data[i];

            // Because crc is masked to 16 bits, crc >> 8 is its high byte, so temp stays within
            // 0..0xFF.
            int temp = (crc >> 8) ^ (newByte & BYTE_MASK);

            temp = (temp & BYTE_MASK) ^ (temp >> 4);

            crc = (crc << 8) ^ (temp << 12) ^ (temp << 5) ^ temp;
            // & SHORT_MASK is required
            crc = crc & SHORT_MASK; 
        }

        // Values above 0x7FFF come out negative; for example, empty data gives (short) 0xFFFF,
        // which is -1.
        return (short) crc;
    }

    @Override
    public byte[] getData() {
        // Deep copy.
        return data.clone();
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, Arrays.hashCode(data));
    }

    @Override
    public String toString() {

        // Four slots per byte cover two hex digits, a space, and a possible newline after every
        // 16th byte. For three bytes, 9 of 12 slots are used, and the rest stay '\0'.
        char[] hexChars = new char[data.length * 4];

        for (int i = 0, j = 0; i < data.length; i++) {

            int v = data[i] & BYTE_MASK;
            hexChars[j++] = hexArray[v >>> 4];
            hexChars[j++] = hexArray[v & 0x0F];
            hexChars[j++] = ' ';

            // Add line breaks.
            if ((i + 1) % 16 == 0) {
                hexChars[j++] = '\n';
            }

        }

        // The address is lowercase hex without padding, so 0xFC00 prints as "@fc00", while the
        // data digits are uppercase.
        StringBuilder builder = new StringBuilder("@" + Integer.toString(address, 16));
        builder.append('\n');
        builder.append(hexChars);
        builder.append('\n');

        // trim() strips the trailing space, newline and unused '\0' slots, then exactly one
        // newline is appended.
        return builder.toString().trim() + '\n';
    }
}
