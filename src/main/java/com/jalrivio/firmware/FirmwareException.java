package com.jalrivio.firmware;

/**
 * Exception thrown when there is an issue with the firmware image
 */
public class FirmwareException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = -5757971840616658263L;

    public FirmwareException(String string) {
        super(string);
    }

    /**
     * Keeps the underlying cause attached for diagnosis.
     */
    public FirmwareException(String string, Throwable e) {
        super(string, e);
    }
}
