package com.jalrivio.stm32flash.bsl;

import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.stm32flash.bsl.flash.FlashBsl;
import com.jalrivio.stm32flash.transport.Transport;
import com.jalrivio.stm32flash.transport.TransportProvider;

import java.io.IOException;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Provides support for creating BSL objects and managing Flashers.
 */
public class BslProvider implements AutoCloseable
{
    private static final Logger log = Logger.getLogger(BslProvider.class);

    private final TransportProvider transportProvider;
    /**
     * Stays empty unless the two-argument constructor is used. When it is empty, getInstance uses
     * the FlashBsl constructor that creates its own default tracker.
     */
    private Optional<ProgressTracker> progressTracker = Optional.empty();

    /**
     * Instantiates the provider with a transport provider that generates
     * Flasher (general device updater) objects.
     *
     * @param transportProvider
     *            Provider that generates transport objects used to abstract
     *            away the hardware layer communication
     */
    public BslProvider(TransportProvider transportProvider)
    {
        this.transportProvider = transportProvider;
    }

    /**
     * Instantiates the provider with a transport provider that generates
     * Flasher (general device updater) objects. Requires a Progressive to
     * handle updates.
     *
     * @param transportProvider
     *            Provider that generates transport objects used to abstract
     *            away the hardware layer communication
     * @param progressTracker
     *            An instance of progressTracker used to receive calls to
     *            progress methods
     */
    public BslProvider(TransportProvider transportProvider,
                       Optional<ProgressTracker> progressTracker)
    {
        this.transportProvider = transportProvider;
        this.progressTracker = progressTracker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        // Closes only the transport provider. Each Bsl returned by getInstance closes its own
        // transport in its close method.
        transportProvider.close();
    }

    /**
     * Create and return an instance of a generic Flasher.
     */
    public Bsl getInstance() throws IOException, BslCommandException
    {
        log.info("Attempting to get into this instance");
        // Every call takes a new transport from the provider, and the returned FlashBsl owns it.
        Transport transport = transportProvider.getInstance();
        log.info("Transport connected");
        if (progressTracker.isEmpty()) {
            // Constructing a FlashBsl already runs the sync handshake and the readout-protection
            // check, so getInstance talks to the device and can throw BslCommandException.
            return new FlashBsl(transport);
        }
        else {
            return new FlashBsl(transport, progressTracker);
        }
    }

    /**
     * Returns the transport provider used to generate Flashers.
     */
    public TransportProvider getTransportProvider()
    {
        return transportProvider;
    }
}
