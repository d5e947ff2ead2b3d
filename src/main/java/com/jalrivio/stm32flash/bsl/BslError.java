package com.jalrivio.stm32flash.bsl;

/**
 * Base Error handling.
 */
public interface BslError
{
    /**
     * Get the byte ID of the error.
     */
    byte getId();

    /**
     * Get a human readable explanation of the BslError.
     */
    String getDescription();

    /**
     * Returns true if the error indicates a command failure.
     */
    boolean isCommandFailure();

    /**
     * Returns true if the error indicates a command timeout.
     */
    boolean isCommandTimeout();

    /**
     * Returns true if the error indicates a communication failure.
     */
    boolean isCommunicationFailure();

    /**
     * Returns true if the error indicates a system failure.
     */
    boolean isSystemFailure();
}
