package com.jalrivio.stm32flash.transport;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * An implementation of the transport interface which is a specialized version
 * for serial communications.
 *
 * The following tasks are performed via this class:
 * - Writing and receiving packets to/from serial byte stream.
 * - Closing the serial port using {@link #close()}
 * - Setting the configuration of the port with {@link #setSerialPortParameters()}
 * - Clearing data in the port with {@link #clear()}
 *
 */
public class SerialTransport implements Transport {
    private static final Logger LOG = Logger.getLogger(SerialTransport.class);

    private static final int MAX_PAYLOAD_SIZE = 0xFF; // The largest packet size that can be used by the transport
    private static final int MAX_PACKET_TIMEOUT = 1000; // The maximum amount of time to wait for a receiving packet in ms
    private SerialPort serialPort;

    /**
     * This method creates a new serial transport object.
     *
     * @param serialPort the {@link SerialPort} object which should contain a valid COM port
     */
    public SerialTransport(SerialPort serialPort) {
        this.serialPort = serialPort;
        // The parameters are set before clear so that bytes already buffered at creation are
        // discarded before any packet exchange.
        setSerialPortParameters();
        clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        serialPort.closePort();
    }

    /**
     * This method sets the timeouts and communication parameters of the COM port.
     */
    public void setSerialPortParameters() {
        // Semi-blocking reads with a read timeout, 115200 baud, 8 data bits, one stop bit, even parity.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, MAX_PACKET_TIMEOUT, 0);
        serialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaximumPacketSize() {
        return MAX_PAYLOAD_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized byte[] readPacket() throws IOException {
        return readPacket(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized byte[] readPacket(int responseSize) throws IOException {
        // Counts polling passes of about 1 ms each, so it gives up after roughly
        // MAX_PACKET_TIMEOUT passes and returns an empty array.
        int timeout = 0;
        try (InputStream input = serialPort.getInputStream()) {
            // Block until expected response size is obtained
            while (input.available() < responseSize) {
                if (timeout > MAX_PACKET_TIMEOUT) {
                    return new byte[0];
                }
                // wait needs this object's monitor, which the synchronized method holds. Without
                // it, this call throws IllegalMonitorStateException.
                this.wait(1);
                timeout++;
            }
            // Only the bytes asked for are taken, so what follows stays for the next read.
            byte[] buffer = new byte[responseSize];
            return Arrays.copyOf(buffer, Math.max(input.read(buffer), 0));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interrupt after
            // getting the empty array.
            Thread.currentThread().interrupt();

            return new byte[0];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void writePacket(byte[] packet) throws IOException {
       try (OutputStream output = serialPort.getOutputStream()) {
            output.write(packet);
        }
    }

    /**
     * This method flushes the COM port's output stream and discards any pending input before flashing takes place.
     */
    private void clear() {
        try(OutputStream out = serialPort.getOutputStream(); InputStream in = serialPort.getInputStream()) {
            out.flush();
            // Discards only the bytes already buffered at this moment.
            long skippedBytes = in.skip(in.available());
            if(skippedBytes > 0) {
                SerialTransport.LOG.info(String.format("Cleaned byte stream of %d bytes to flash firmware.",
                        skippedBytes));
            }
        } catch (IOException e) {
            // A failure is only logged, and construction still completes.
            SerialTransport.LOG.error("Failed to clean byte stream: " + e.getMessage());
        }
    }
}
