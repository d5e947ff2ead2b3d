package com.jalrivio.stm32flash.bsl;

/**
 * Represents all responses for related BSL commands from the stm32 device.
 */
public interface BslCommandResponse
{
    /**
     * Get the byte ID of the response.
     */
    byte getId();
}
