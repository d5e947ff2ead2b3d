package com.jalrivio.stm32flash.transport;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class SerialTransportProvider implements TransportProvider {
    private static final int AWAIT_SLEEP = 200; // Time to sleep when no device to open on in milliseconds
    private static final int BSL_SETTLING_TIME = 1000; // Time to sleep once the transport is available in milliseconds
    SerialTransport transport;

    /**
     * This method creates a new serial transport provider object given a serial transport object.
     *
     * @param transport the {@link SerialTransport} object which should contain a valid COM port
     */
    public SerialTransportProvider(SerialTransport transport) {
        this.transport = transport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean available() {
        // Always available if we have one
        if (transport != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void awaitTransportAvailability() throws InterruptedException {
        try {
            // With 0 the loop never ends by time, so TimeoutException is not thrown here.
            awaitTransportAvailability(0);
        } catch (TimeoutException e) {
            // a timeout of 0 waits indefinitely
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void awaitTransportAvailability(int timeout) throws TimeoutException, InterruptedException {
        long endTime = System.currentTimeMillis() + timeout;
        // A timeout of 0 sets endTime to now, but the timeout == 0 test keeps the loop running.
        while (timeout == 0 || System.currentTimeMillis() <= endTime) {
            if (available()) {
                // Even a transport that is already present delays the return by one second.
                Thread.sleep(BSL_SETTLING_TIME);
                return;
            }

            Thread.sleep(AWAIT_SLEEP);
        }

        throw new TimeoutException("Transport did not appear within the specified timeout.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closes the shared serial port directly, and throws NullPointerException when no
        // transport was given.
        transport.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Transport getInstance() throws IOException {
        // The same instance is returned on every call.
        return transport;
    }
}
