package com.jalrivio.stm32flash.bsl.flash;

/**
 * The valid response-types from the stm32 Flash BSL
 */
public enum FlashResponse
{
    /**
     * (byte) -1 is 0xFF, so a reply byte of 0xFF matches NO_DATA.
     */
    NO_DATA((byte) -1),
    NONE((byte) 0x00),
    DATA((byte) 0x3a),
    NACK((byte) 0x1f),
    CORRUPT_RESPONSE((byte) 0x8f),
    ACK((byte) 0x79);

    private final byte id;

    private FlashResponse(byte b)
    {
        id = b;
    }

    /**
     * Gets the one-byte identifier of the given response type.
     */
    public byte getId()
    {
        return id;
    }
}
