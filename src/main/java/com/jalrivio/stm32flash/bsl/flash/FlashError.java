/*
 * Lists the error kinds raised by the BSL code, each with a byte ID, and sorts them for the retry
 * logic. getResponse and the STMPacket builders throw one of these constants. FlashBsl's retry
 * handler then retries only those matched by isCommandFailure, isCommandTimeout or
 * isCommunicationFailure, and each of those predicates matches a single constant.
 */
package com.jalrivio.stm32flash.bsl.flash;

import com.jalrivio.stm32flash.bsl.BslError;

/**
 * Error handling in the STM32 device
 */
public enum FlashError implements BslError
{
    SUCCESS((byte) 0x00),

    COMMUNICATION_FAILURE((byte) 0x01),
    COMMAND_FAILURE((byte) 0x02),
    COMMAND_TIMEOUT((byte) 0x03),
    DATA_MAX_SIZE((byte) 0x11),
    IRREGULAR_DATA_LENGTH((byte) 0x12),
    PAGES_MAX_LENGTH((byte) 0x13),
    ILLEGAL_DATABLOCK((byte) 0x41),
    ILLEGAL_COMMAND((byte) 0x42),
    ILLEGAL_ADDRESS((byte) 0x43),

    SYSTEM_FAILURE((byte) 0x60),

    /**
     * Shares ID 0x1F with FlashResponse.NACK, but a NACK reply is thrown as COMMAND_FAILURE, and
     * only that constant counts as a command failure.
     */
    NACK((byte) 0x1F);

    private final byte id;

    private FlashError(byte id)
    {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        // Turns the constant name into words, so COMMAND_TIMEOUT reads "command timeout"; no
        // current name contains BSL for the second replacement to act on.
        return toString().toLowerCase().replaceAll("_", " ").replaceAll("bsl",
                                                                        "BSL");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getId()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommandFailure()
    {
        return equals(COMMAND_FAILURE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommandTimeout()
    {
        return equals(COMMAND_TIMEOUT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommunicationFailure()
    {
        return equals(COMMUNICATION_FAILURE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemFailure()
    {
        return equals(SYSTEM_FAILURE);
    }

    /**
     * Finds the first instance of a FlashError that matches the given ID.
     *
     * @throws IllegalArgumentException
     *             if the given ID does not match a flash error
     */
    public static FlashError valueOf(byte value)
    {
        // Scans the constants in order; the IDs are all distinct, so at most one can match.
        for (FlashError error: values()) {
            if (error.getId() == value) {
                return error;
            }
        }

        // %02X prints a byte unsigned, so (byte) 0x8F shows as 8F.
        throw new IllegalArgumentException(String.format("Unrecognized error %02X",
                                                         value));
    }
}
