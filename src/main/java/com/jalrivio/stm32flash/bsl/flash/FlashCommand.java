package com.jalrivio.stm32flash.bsl.flash;

import com.jalrivio.stm32flash.bsl.BslCommand;

/**
 * All FLASH-related bootstrap commands available on the BSL.
 *
 * The ID is the first byte in a packet that is sent to the STM32 device.
 */
enum FlashCommand implements BslCommand
{
    /**
     * The GET command returns the version along with a list of the command
     * IDs supported by the STM32 device.
     */
    GET((byte) 0x00),

    /**
     * Read up to 256 bytes of memory starting from an address specified by the
     * application.
     */
    READ((byte) 0x11),

    /**
     * Disable write protection of some flash memory sectors.
     */
    WRITE_PASSWORD((byte) 0x73),

    /**
     * The GO command is used to jump to code in RAM or FLASH memory.
     */
    GO((byte) 0x21),

    /**
     * The Write command is used to download code or data to any valid address
     * and apply it to the non-protected flash memory on the stm32 device.
     */
    WRITE((byte) 0x31),

    /**
     * The extended erase command is used to remove code or data from the
     * stm32 device, either by pages or as a global mass erase.
     */
    EXTENDED_ERASE((byte) 0x44),

    /**
     * Enable Read Protection memory protection for blocks of flash memory.
     */
    READOUT_PROTECTION_ENABLE((byte) 0x82),

    /**
     * Disable Read Protection memory protection for blocks of flash memory.
     */
    READOUT_PROTECTION_DISABLE((byte) 0x92);

    /**
     * Sent as the first byte of a command packet, followed by its complement.
     */
    private byte id;

    private FlashCommand(byte val)
    {
        id = val;
    }

    @Override
    public byte getId()
    {
        return id;
    }
}
