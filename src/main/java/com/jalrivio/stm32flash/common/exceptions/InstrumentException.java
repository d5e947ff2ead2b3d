/*
 * Splits a coded string into a warning flag, a number and message text, and getMessage rebuilds
 * the coded form.
 */
package com.jalrivio.stm32flash.common.exceptions;

public class InstrumentException extends Exception {
    private static final long serialVersionUID = 1L;
    private final boolean warning;
    private final int number;

    public InstrumentException(String error) {
        // For "E0012 Bad value": message "Bad value", number 12, not a warning, since any first
        // character but 'W' counts as an error.
        super(error.substring(6));
        this.warning = error.charAt(0) == 'W';
        this.number = Integer.parseInt(error.substring(1, 5));
    }

    public boolean isWarning() {
        return warning;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String getMessage() {
        return String.format("%c%04d %s", warning ? 'W' : 'E', number, super.getMessage());
    }
}
