package com.jalrivio.firmware.data;

import java.util.Arrays;

/**
 * The bytes of one Gen4 .bin firmware file. A .bin carries no address, so the address is 0.
 */
public class BinaryData implements FirmwareData {

    private final byte[] data;

    public BinaryData(byte[] data) {
        // Deep copy.
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(data, ((BinaryData) obj).data);
    }

    @Override
    public int getAddress() {
        return 0;
    }

    @Override
    public byte[] getData() {
        // Deep copy.
        return data.clone();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
