package com.jalrivio.stm32flash;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.stm32flash.common.exceptions.InstrumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * SerialInstrument implements the basic utilities needed to access an
 * instrument over a serial link directly, without needing to enter Ruskin.
 * Basic variable manipulation, SBSL, and additional commands can be run
 * without going through the entire Ruskin stack.
 * 
 * This implements AutoCloseable to safely release the serial port.
 * 
 * Presumes access to the correct serial port and baudrate, will assume an
 * already-running firmware and provide basic command utilities.
 */
public class SerialInstrument implements AutoCloseable {
	private static final Logger log = Logger.getLogger(SerialInstrument.class);

	/** How big our read buffer will be for incoming serial data. */
	private static final int READ_BUFFER_SIZE = 4096;

	/**
	 * How long we'll wait for a read from the serial port before considering the
	 * device unresponsive, in milliseconds.
	 */
	private static final int READ_TIMEOUT = 500;

	/**
	 * Used to terminate command lines
	 *
	 */
	private static final byte[] NEWLINE = "\r\n".getBytes(StandardCharsets.UTF_8);

	/**
	 * Used to detect that a command has finished, by the instrument prompt.
	 */
	private static final byte[] PROMPT = "Ready: ".getBytes(StandardCharsets.UTF_8);

	/**
	 * Whether the first @p sz bytes of @p array end with the first @p p_sz bytes
	 * of @p peek.
	 * 
	 * @param[in] array Array-of-bytes.
	 * @param[in] sz    How many valid elements in 'array'.
	 * @param[in] peek  What sequence to compare to.
	 * @param[in] p_sz  Size of 'peek'.
	 * @return Whether the peek sequence ends the subarray-of-bytes at sz.
	 */
	private static boolean bytesEndsWith(final byte[] array, final int sz, final byte[] peek, final int p_sz) {
		// Do not care if 'peek' is larger than array, it won't be in there.
		if (sz < p_sz) {
			return false;
		}

		// Example: sz = 10 and p_sz = 7 compares array[3..9] with peek[0..6].
		final int tailOffset = sz - p_sz;
		for (int i = 0; i < p_sz; ++i) {
			if (array[tailOffset + i] != peek[i]) {
				return false;
			}
		}

		return true;
	}

	/** Underlying serial port. */
	private final SerialPort port;

	/** Serial write side. */
	private final OutputStream out;

	/** Serial read side. */
	private final InputStream in;

	private final int serial;

	private final String version;
	private final String model;

	private final int fwType;
	private final boolean fwLock;

	/**
	 * Wraps the provided serial port and provides basic command functionality.
	 * 
	 * @param port active serial port with proper configurations
	 * @throws InstrumentException instrument-provided error message
	 * @throws IOException         serial link error
	 */
	public SerialInstrument(final SerialPort port) throws InstrumentException, IOException {
		this.port = port;
		this.out = this.port.getOutputStream();
		this.in = this.port.getInputStream();
		// Bounds each read to READ_TIMEOUT milliseconds so a vanished instrument cannot block
		// forever.
		if (!this.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0)) {
			log.warn("Warning: unable to set serial port timeout. Serial operations may hang infinitely"
					+ " if the instrument disappears unexpectedly.");
		}

		final Map<String, String> id = parseCommand("id");
		// The id reply must contain serial and fwtype keys; a missing key makes Integer.parseInt
		// throw NumberFormatException.
		this.serial = Integer.parseInt(id.get("serial"));
		this.version = id.get("version");
		this.model = id.get("model");
		this.fwType = Integer.parseInt(id.get("fwtype"));

		// check fw lock
		if (this.fwType >= 104) {
			final Map<String, String> info = parseCommand("info");
			// Any value other than exactly "on", or a missing key, means unlocked.
			this.fwLock = info.containsKey("fwlock") && info.get("fwlock").equals("on");
		} else {
			this.fwLock = false;
		}
	}

	@Override
	public void close() {
		this.port.closePort();
	}

	public void enterBslMode() throws InstrumentException, IOException {
		// The lock is cleared first, then the permit is sent immediately before the command it
		// names.
		sendCommand("info fwlock = off");
		permit("#sbsl");
		sendCommand("#sbsl");

	}

	/**
	 * Get the firmware type specifier.
	 */
	public int getFwType() {
		return this.fwType;
	}

	public String getModel() {
		return this.model;
	}

	/**
	 * The instrument serial number.
	 */
	public int getSerial() {
		return this.serial;
	}

	/**
	 * The firmware version string.
	 */
	public String getVersion() {
		return this.version;
	}

	public boolean isFwLock() {
		return this.fwLock;
	}

	/**
	 * Executes the command string, waits for a result, and parses its
	 * "key = value" parameters into a map.
	 * 
	 * @param cmd Instrument command to run
	 * @return Parameters of the response, keyed by name.
	 * @throws InstrumentException whenever instrument throws an error
	 * @throws IOException         whenever a serial-layer issue occurs
	 */
	private HashMap<String, String> parseCommand(final String cmd) throws InstrumentException, IOException {
		HashMap<String, String> responseMap = new HashMap<>();
		// The first word of the reply is dropped; a reply with no space yields an empty map.
		final String[] response = sendCommand(cmd).split(" ", 2);
		if (response.length <= 1) {
			return responseMap;
		}
		String[] parameters = response[1].split(", ");
		for (int i = 0; i < parameters.length; i++) {
			// Every parameter must contain " = ", or parameter[1] throws. Example: "id model = A,
			// serial = 12" gives {model=A, serial=12}.
			final String[] parameter = parameters[i].split(" = ", 2);
			responseMap.put(parameter[0], parameter[1]);
		}
		return responseMap;
	}

	private void permit(final String cmd) throws InstrumentException, IOException {
		final String permitCommand;
		if (this.fwType < 104) {
			permitCommand = "permit = %s";
		} else {
			permitCommand = "permit command = %s";
		}

		sendCommand(String.format(permitCommand, cmd));
	}

	/**
	 * Executes the command string, waits for a result, and returns it stripped of
	 * prompt and newline constructs.
	 * 
	 * Throws instrument error if the response starts with E or W.
	 */
	private String sendCommand(final String cmd) throws InstrumentException, IOException {
		// Commands end with '\n' only, not the CRLF of NEWLINE.
		this.out.write((cmd + '\n').getBytes(StandardCharsets.UTF_8));

		// Read in RESPONSE + PROMPT. Scan for prompt.
		final byte[] readBuffer = new byte[READ_BUFFER_SIZE];
		int l = 0;
		// Reads one byte at a time until the buffer ends with the prompt or the stream ends. Reply
		// plus prompt must fit in READ_BUFFER_SIZE bytes, or the index overflows.
		do {
			int r = in.read();
			if (r < 0) {
				break;
			}
			readBuffer[l++] = (byte) r;
		} while (!bytesEndsWith(readBuffer, l, PROMPT, PROMPT.length));

		// Strip trailing prompts and newlines from the response.
		while (bytesEndsWith(readBuffer, l, PROMPT, PROMPT.length)) {
			l -= PROMPT.length;
		}

		while (bytesEndsWith(readBuffer, l, NEWLINE, NEWLINE.length)) {
			l -= NEWLINE.length;
		}

		final String response = new String(readBuffer, 0, l, StandardCharsets.UTF_8);

		// An empty reply is returned as success without the error check.
		if (response.length() == 0) {
			return response;
		}

		switch (response.charAt(0)) {
		// Error Warning -> Instrument exception, do not assume command was
		// successful.
		case 'E':
		case 'W':
			throw new InstrumentException(response);
		}

		// Anything else is assumed to be okay.
		return response;
	}

	@Override
	public String toString() {
		// %06d zero-pads the serial, so 1234 prints as 001234.
		return String.format("id model = %s, version = %s, serial = %06d, fwtype = %d", this.model, this.version,
				this.serial, this.fwType);
	}
}
