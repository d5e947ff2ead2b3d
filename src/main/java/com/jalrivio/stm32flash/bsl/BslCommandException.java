/*
 * Checked exception wrapping a BslError, whose description becomes the message; FlashBsl inspects
 * getError to choose between retrying and rethrowing.
 */
package com.jalrivio.stm32flash.bsl;

public class BslCommandException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final BslError error;

    public BslCommandException(BslError error)
    {
        this.error = error;
    }

    public BslError getError()
    {
        return error;
    }

    @Override
    public String getMessage()
    {
        return error.getDescription();
    }
}
