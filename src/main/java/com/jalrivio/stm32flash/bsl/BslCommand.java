package com.jalrivio.stm32flash.bsl;

/**
 * Represents all Base BSL commands on the stm32 device.
 */
public interface BslCommand
{
    /**
     * Get the byte ID of the command.
     */
    byte getId();
}
