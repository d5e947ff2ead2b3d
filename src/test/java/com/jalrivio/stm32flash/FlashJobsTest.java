/*
 * Runs the flashing steps end to end against a Python script that acts as an STM32 instrument on a
 * serial device path in the temporary directory and writes its memory to a file there. Each test
 * starts the script, opens the port, then flashes the legacy fixture or drives one step; flashing
 * tests compare the memory file, read as TI-TXT, with what the image should leave.
 */
package com.jalrivio.stm32flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.DataBlockParser;
import com.jalrivio.stm32flash.bsl.BslProvider;
import com.jalrivio.stm32flash.transport.SerialTransport;
import com.jalrivio.stm32flash.transport.SerialTransportProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flash jobs against the stand-in instrument in stubs/, joined as STM32Flash joins them.
 */
class FlashJobsTest {
    private static final byte[] FF4 = { -1, -1, -1, -1 };

    @TempDir
    Path dir;
    private Process device;
    /**
     * A field initializer that can throw a checked exception requires every constructor to declare
     * it, which is why the empty constructor below exists.
     */
    private final FirmwareImage image = FirmwareImage.fromFile(new File("src/test/resources/firmware/legacy.rbrfw"));

    FlashJobsTest() throws Exception {
    }

    @AfterEach
    void stopDevice() throws InterruptedException {
        // waitFor makes sure the script has exited before the next test starts another one.
        device.destroy();
        device.waitFor();
    }

    @Test
    void flashesTheImageTwiceInARow() throws Exception {
        startDevice();
        for (int run = 0; run < 2; run++) {
            // Deleting the file first keeps the check from passing on memory left by the previous
            // run.
            Files.deleteIfExists(dir.resolve("memory"));
            flash(true);
            assertEquals(expectedMemory(), DataBlockParser.fromFile(dir.resolve("memory").toFile()));
        }
    }

    @Test
    void virginBoardNeedsTheVirginOption() throws Exception {
        // Started with --bootloader, the device refuses the text handshake, yet flashing without
        // that handshake works.
        startDevice("--bootloader");
        SerialPort port = openPort();
        assertThrows(IOException.class, () -> STM32Flash.enterBSLMode(port, image));
        // Closed here because flash opens the port again.
        port.closePort();

        flash(false);
        assertEquals(expectedMemory(), DataBlockParser.fromFile(dir.resolve("memory").toFile()));
    }

    @Test
    void readoutProtectionIsSetThenClearedByTheNextFlash() throws Exception {
        startDevice();
        SerialPort port = openPort();
        STM32Flash.enterBSLMode(port, image);
        // Closing the updater ends the session before the next flash, which skips the handshake
        // and must still leave the expected memory.
        try (FirmwareUpdater updater = updater(port)) {
            updater.setReadoutProtection(true);
        }

        flash(false);
        assertEquals(expectedMemory(), DataBlockParser.fromFile(dir.resolve("memory").toFile()));
    }

    @Test
    void repliesArrivingInPiecesAreGatheredAndTakenAsAsked() throws Exception {
        startDevice("--split-echo");
        SerialPort port = openPort();
        // With --split-echo, replies arrive in pieces; the timeout turns a read that waits forever
        // for the rest into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> STM32Flash.enterBSLMode(port, image));
        try (SerialTransport transport = new SerialTransport(port)) {
            // 0x7F is the bootloader sync byte and 0x79 its acknowledgement.
            transport.writePacket(new byte[] { 0x7F });
            assertArrayEquals(new byte[] { 0x79 }, transport.readPacket());
        }
    }

    @Test
    void serialInstrumentReportsItsIdAndEntersTheBootloader() throws Exception {
        startDevice();
        try (SerialInstrument instrument = new SerialInstrument(openPort())) {
            assertEquals(1234, instrument.getSerial());
            assertEquals("1.200", instrument.getVersion());
            assertEquals("standin", instrument.getModel());
            assertEquals(104, instrument.getFwType());
            assertTrue(instrument.isFwLock());

            instrument.enterBslMode();
        }
        SerialPort port = openPort();
        // The reopened port answering the sync byte with an acknowledgement shows the bootloader
        // took over; the one-second read timeout keeps a silent device from hanging the test.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
        port.getOutputStream().write(0x7F);
        assertEquals(0x79, port.getInputStream().read());
        port.closePort();
    }

    private void startDevice(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/stm32_device.py",
                dir.resolve("tty").toString(), "--memory-file", dir.resolve("memory").toString()));
        command.addAll(List.of(options));
        device = new ProcessBuilder(command).inheritIO().start();
        // Waits up to 100 × 50 ms = 5 s for the script to create the device path; if it never
        // appears, openPort's assertion fails.
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("tty")); i++) {
            Thread.sleep(50);
        }
    }

    private SerialPort openPort() {
        SerialPort port = SerialPort.getCommPort(dir.resolve("tty").toString());
        assertTrue(port.openPort());
        return port;
    }

    private FirmwareUpdater updater(SerialPort port) throws Exception {
        // The updater reaches the bootloader through BslProvider, SerialTransportProvider and
        // SerialTransport, all over the one open port.
        return new FirmwareUpdater(new BslProvider(new SerialTransportProvider(new SerialTransport(port))));
    }

    /** As STM32Flash.flashFirmwareImage, with the text handshake unless the board is virgin. */
    private void flash(boolean handshake) throws Exception {
        SerialPort port = openPort();
        if (handshake) {
            STM32Flash.enterBSLMode(port, image);
        }
        try (FirmwareUpdater updater = updater(port)) {
            updater.flash(image);
            updater.reboot(port);
        }
    }

    /**
     * Flash holds the blocks with their gap zero-filled and four 0xFF bytes after them; RAM holds
     * the RAM block padded down to 0x20020000 with 0xFF bytes.
     */
    private List<DataBlock> expectedMemory() {
        var blocks = image.getFirmware();
        byte[] first = blocks.get(0).getData();
        var flash = new ByteArrayOutputStream();
        flash.writeBytes(first);
        // For the fixture, the gap is 0x8000200 − 0x8000000 − 0x120 = 0xE0, so 224 zero bytes.
        flash.writeBytes(new byte[blocks.get(1).getAddress() - blocks.get(0).getAddress() - first.length]);
        flash.writeBytes(blocks.get(1).getData());
        flash.writeBytes(FF4);
        var ram = new ByteArrayOutputStream();
        // The RAM block starts at 0x20020004, so four 0xFF bytes reach exactly down to 0x20020000,
        // the same padding FlashRulesTest expects of DataBlock.fromString.
        ram.writeBytes(FF4);
        ram.writeBytes(blocks.get(2).getData());
        return List.of(new DataBlock(0x8000000, flash.toByteArray()), new DataBlock(0x20020000, ram.toByteArray()));
    }
}
