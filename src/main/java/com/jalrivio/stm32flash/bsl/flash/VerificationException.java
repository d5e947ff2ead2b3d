/*
 * Holds the address, length and both data blocks of a failed comparison; getMessage builds its
 * text from them on each call instead of passing a message to the superclass.
 */
package com.jalrivio.stm32flash.bsl.flash;

import com.jalrivio.stm32flash.firmware.DataBlock;

public class VerificationException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int address;
	private final int length;
	private final DataBlock expected;
	private final DataBlock actual;
	
	public VerificationException(int address, int length, DataBlock expected, DataBlock actual) {
		this.address = address;
		this.length = length;
		this.expected = expected;
		this.actual = actual;
	}
	
	@Override
	public String getMessage() {
		// %02X pads only values below two hex digits, e.g. 0xA prints as 0x0A.
		return String.format("address = 0x%02X, length = %d,%nExpected = %s,%nActual = %s",
				address, length, expected, actual);
	}
}
