/*
 * Command-line tool that loads a firmware image and flashes it over a serial port. main sets up
 * logging, logs the product banner, parses options, then exits with status 1 if the positional
 * firmware file is missing, unreadable or fails to load. flashFirmwareImage opens the -c port;
 * unless -v is given it first switches the running firmware into bootloader mode with a text
 * handshake, probing baud rates and sending a permit and a #sbsl line. With -r it sets readout
 * protection and exits, otherwise it flashes through FirmwareUpdater and reboots the device.
 */
package com.jalrivio.stm32flash;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.bsl.BslProvider;
import com.jalrivio.stm32flash.bsl.flash.VerificationException;
import com.jalrivio.stm32flash.transport.SerialTransport;
import com.jalrivio.stm32flash.transport.SerialTransportProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class STM32Flash {
	private static final Logger log = Logger.getLogger(STM32Flash.class);
	/**
	 * Divided by the baud rate to give a poll budget in milliseconds: 115200 gives 10, 1200 gives
	 * 1000.
	 */
	private static final int BAUDRATE_TIMEOUT = 1200000;
	/**
	 * Poll budget for every handshake step after baud detection.
	 */
	private static final int RECEIVE_TIMEOUT = 2000;
	private static final String CONNECT = "connect";
	private static final String UNKNOWN = "unknown";
	private static final String CRLF = "\r\n";
	private static final String PERMIT = "permit command = ";
	private static final String SBSL = "#sbsl";
	/**
	 * Tried in this order, fastest first; the first rate that answers wins.
	 */
	private static final int[] BAUD_RATES = new int[] { 115200, 57600, 38400, 19200, 9600, 4800, 2400, 1200 };

	public static void main(final String[] args) {
		BasicConfigurator.configure();

		log.info(getApplicationProperties());

		// Exits the process on help, parse errors or a missing firmware argument, so later steps
		// get a command that names a file.
		final CommandLine command = getCommandLineArguments(args, getSortedOptions());
		final File firmwareFile = getFirmwareFile(command);
		final FirmwareImage firmware = getFirmwareImage(firmwareFile);
		try {
			flashFirmwareImage(command, firmware);
		} catch (InterruptedException e) {
			// Restores the interrupt flag if the closing pause in flashFirmwareImage was
			// interrupted.
			Thread.currentThread().interrupt();
		}
	}

	/*
	 * Enter BSL mode
	 */
	public static void enterBSLMode(final SerialPort port, final FirmwareImage firmwareImage)
			throws IllegalStateException, IOException {
		// Leaves the port at the first baud rate that answered, or throws IOException so no
		// handshake text is sent.
		interrogateBaudRates(port);
		writeAndReadResponse(port, CRLF, "Ready: ");
		// Waits until the reply contains the very line that was sent.
		writeAndReadResponse(port, PERMIT + SBSL + CRLF, PERMIT + SBSL + CRLF);
		// An empty expected reply means write only; this line is terminated by the next write.
		writeAndReadResponse(port, getBSLMap(firmwareImage), "");
		writeAndReadResponse(port, CRLF, "");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log.info("Entered BSL mode");
	}

	public static void flashFirmwareImage(final CommandLine command, final FirmwareImage firmwareImage)
			throws InterruptedException {
		final SerialPort port = connectToPort(command.getOptionValue(CONNECT));
		try {
			// Virgin boards are taken to be in bootloader mode already and skip the handshake.
			if (!command.hasOption("virgin")) {
				enterBSLMode(port, firmwareImage);
			}
			if (command.hasOption("enableRDP")) {
				// On success this exits with status 0, so flashing is not reached.
				enableReadoutProtectionMode(port);
			}
			flashFirmwareOnPort(port, firmwareImage);
		}

		catch (IllegalStateException | IOException e) {
			// Handshake timeouts arrive as IllegalStateException; baud-probe failures and wrapped
			// bootloader errors arrive as IOException.
			log.info(String.format("%s. Please turn the instrument off then on. "
					+ "Relaunch the program with the -v command if the board is in a virgin state.%n", e.getMessage()));
			System.exit(1);
		} finally {

			Thread.sleep(50);
			port.closePort();
		}

	}

	private static void enableReadoutProtectionMode(final SerialPort port) throws IOException {

		// Resources close in reverse order when the block throws; on success System.exit ends the
		// process first.
		try (SerialTransport serialTransport = new SerialTransport(port);
				SerialTransportProvider serialTransportProvider = new SerialTransportProvider(serialTransport);
				BslProvider bslProvider = new BslProvider(serialTransportProvider);
				FirmwareUpdater updater = new FirmwareUpdater(bslProvider)) {
			updater.setReadoutProtection(true);
			System.exit(0);
		} catch (BslCommandException e) {
			// Wrapped so the caller's IOException handler reports it and exits with status 1.
			throw new IOException(e.getMessage(), e);
		}

	}

	private static void flashFirmwareOnPort(final SerialPort port, final FirmwareImage firmwareImage)
			throws IOException {
		try (SerialTransport serialTransport = new SerialTransport(port);
				SerialTransportProvider serialTransportProvider = new SerialTransportProvider(serialTransport);
				BslProvider bslProvider = new BslProvider(serialTransportProvider);
				FirmwareUpdater updater = new FirmwareUpdater(bslProvider)) {
			
			updater.flash(firmwareImage);
			updater.reboot(port);
			
		} catch (BslCommandException | VerificationException e) {
			// Verification and bootloader errors are rethrown as IOException for the same exit
			// path.
			throw new IOException(e.getMessage(), e);
		}

	}

	private static String getApplicationProperties() {
		return String.format("%s v%s Copyright (c) %s %s.", ApplicationProperties.getName().orElse(UNKNOWN),
				ApplicationProperties.getVersion().orElse(UNKNOWN), ApplicationProperties.getCopyrightYears(),
				ApplicationProperties.getOrganizationName().orElse(UNKNOWN));
	}

	private static String getBSLMap(final FirmwareImage firmwareImage) {
		Map<String, String> firmwareVersions = firmwareImage.getDescription().getImageVersions();
		// Takes whatever entry the map's iterator yields first; an empty map throws
		// NoSuchElementException.
		Map.Entry<String, String> firstEntry = firmwareVersions.entrySet().iterator().next();

		return String.format("%s L2Flash = v%s, Ruskin = v0, fwtype = %s, fwversion = %s", SBSL,
				ApplicationProperties.getVersion().orElse("0.0.0"), firstEntry.getKey(), firstEntry.getValue());
	}

	private static CommandLine getCommandLineArguments(final String[] args, final List<Option> sortedOptions) {
		final Options options = new Options();
		sortedOptions.stream().forEach(options::addOption);
		final CommandLineParser parser = new DefaultParser();
		CommandLine command = null;
		try {
			command = parser.parse(options, args);
			if (command.hasOption("help")) {
				final HelpFormatter formatter = new HelpFormatter();
				// Orders help entries by their position in sortedOptions rather than
				// alphabetically.
				formatter.setOptionComparator((o1, o2) -> sortedOptions.indexOf(o1) - sortedOptions.indexOf(o2));
				final StringWriter stringWriter = new StringWriter();
				// The instructional message is passed as the usage syntax, with width 100, left
				// padding 1 and description padding 3.
				formatter.printHelp(new PrintWriter(stringWriter), 100, getInstructionalMessage(), null, options, 1, 3,
						null);
				log.info(stringWriter.toString());
				System.exit(0);

			}
			// The first positional argument is the firmware file; none at all exits with status 1.
			if (command.getArgs() == null || command.getArgs().length == 0) {
				log.error("No firmware filename provided.");
				System.exit(1);
			}
		} catch (ParseException e) {
			log.error(e.getMessage());
			System.exit(1);
		}
		return command;
	}

	private static File getFirmwareFile(final CommandLine command) {
		String firmwareFilename = command.getArgs()[0];

		final File firmwareFile = new File(firmwareFilename);
		// canRead is false both for a missing file and for one without read permission.
		if (!firmwareFile.canRead()) {
			log.error(String.format("Firmware file %s does not exist or is unreadable", firmwareFilename));
			System.exit(1);
		}
		return firmwareFile;
	}

	private static FirmwareImage getFirmwareImage(final File firmwareFile) {
		FirmwareImage firmware = null;
		try {
			// Parse or read failures exit with status 1, so a failure never returns the null
			// initial value.
			firmware = FirmwareImage.fromFile(firmwareFile);
		} catch (FirmwareException | IOException e) {
			log.error(String.format("Failure loading firmware image: %s.", e.getMessage()));
			System.exit(1);
		}
		return firmware;
	}

	private static String getInstructionalMessage() {

		final StringBuilder builder = new StringBuilder();

		builder.append("STM32-flash").append("\n")
				.append("This program can be run to update the firmware of "
						+ "a STM32-chip device outside of Ruskin")
				.append("\n")

				.append("To run the program to run the firmware update program use the command:").append("\n")
				.append(
						"         java -jar <STM32-jar.jar> <firmware-file> -c <COMPORT>")
				.append("\n")
				.append(
						"Example: java -jar .\\STM32-flash-1.0.0-"
								+ "jar-with-dependencies.jar \".\\Tridente 1x101.rbrfw\" -c COM5")
				.append("\n\n\n");

		return builder.toString();
	}

	private static SerialPort connectToPort(final String portName) {
		SerialPort port;
		try {
			port = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			log.error("Port not found: " + portName);
			System.exit(1);
			// Unreachable after System.exit, but needed because port would otherwise be
			// unassigned.
			return null;
		}

		// A false result is reported as the port being in use, though any open failure lands here.
		if (!port.openPort()) {
			log.error("Port was in use, please disconnect and try again.");
			System.exit(1);
			return null;
		}
		return port;
	}

	@SuppressWarnings("deprecation")
	private static ArrayList<Option> getSortedOptions() {
		final ArrayList<Option> sortedOptions = new ArrayList<>();
		sortedOptions.add(Option
				.builder("c")
				.longOpt(CONNECT)
				.hasArg()
				.argName("COM-port")
				.type(String.class)
				.desc("Create a serial connection to <COM-port> and implies --wake")
				.build());
		// -v makes flashFirmwareImage skip the text handshake and talk to the bootloader directly.
		sortedOptions.add(Option.builder("v").longOpt("virgin").desc("For boards already in BSL mode / virgin state.")
				.build());
		sortedOptions.add(Option.builder("h").longOpt("help").desc("Show this help message.").build());
		// -r makes flashFirmwareImage set readout protection and exit instead of flashing.
		sortedOptions
				.add(Option.builder("r").longOpt("enableRDP")
						.desc("Enables the Readout Protection flag in the bootloader. "
								+ "Does not run the bootloader protocol.")
						.build());

		return sortedOptions;
	}

	private static void interrogateBaudRates(final SerialPort port) throws IOException {

		for (final int baudRate : BAUD_RATES) {
			log.info(String.format("Attempting connection at baud rate %d", baudRate));
			// A rejected rate is only logged, and the probe still runs at whatever rate the port
			// keeps.
			setPortBaudRate(port, baudRate);
			try {
				// Integer division: 57600 gives 20 polls, 9600 gives 125.
				final int timeout = (BAUDRATE_TIMEOUT / baudRate);
				writeAndReadResponse(port, CRLF, "Ready", timeout);
				log.info("Connected to device at " + port.getBaudRate());
				return;
			} catch (final IllegalStateException e) {
				log.info(String.format("Connection on baud rate %d failed", baudRate));
			}
		}
		throw new IOException("A connection to the device was not able to be made to an instrument.");
	}

	private static void receivePacket(final SerialPort port, final String expectedResponse, final int timeout)
			throws IllegalStateException {
		// One counter spans the whole reply, so the budget limits total idle polls rather than the
		// gap between chunks.
		int timeoutCounter = 0;
		try (final InputStream inputStream = port.getInputStream()) {
			String actualResponse = "";
			// The reply is gathered as its pieces arrive until it holds the expected text. Polls
			// every millisecond; the exception is thrown after timeout + 1 empty polls in all.
			while (!actualResponse.contains(expectedResponse)) {
				while (inputStream.available() < 1) {
					if (timeoutCounter > timeout) {
						throw new IllegalStateException("Device is unresponsive");
					} else {
						timeoutCounter++;
						Thread.sleep(1);
					}
				}

				// Takes exactly the bytes available now and decodes them on their own, appending
				// to the reply.
				final byte[] response = new byte[inputStream.available()];
				inputStream.read(response);
				actualResponse += new String(response, StandardCharsets.UTF_8);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait without an exception, so the caller proceeds as if the
			// reply had arrived.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// Stream errors are only logged; the caller likewise sees no timeout.
			log.error(e.getMessage());
		}
	}

	private static void setPortBaudRate(final SerialPort port, final int baudRate) {
		// Frames are 8 data bits, one stop bit, no parity; a refusal is only logged.
		if (!port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)) {
			log.error("Failed to set baud rate to " + baudRate);
		}
	}

	private static void writeAndReadResponse(final SerialPort port, final String command, final String expectedResponse)
			throws IllegalStateException {
		writeAndReadResponse(port, command, expectedResponse, RECEIVE_TIMEOUT);
	}

	private static void writeAndReadResponse(final SerialPort port, final String command, final String expectedResponse,
			final int timeout) throws IllegalStateException {
		final byte[] packet = command.getBytes(StandardCharsets.UTF_8);

		try (final OutputStream outputStream = port.getOutputStream()) {
			outputStream.write(packet);
		} catch (IOException e) {
			// A failed write is printed and the reply is still awaited.
			e.printStackTrace();
		}

		// An empty expected reply skips reading entirely, so the call returns right after writing.
		if (!expectedResponse.isEmpty()) {
			receivePacket(port, expectedResponse, timeout);
		}
	}
}
