package com.jalrivio.stm32flash.transport;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * An object that provides transport instances in the event it is required.
 *
 * Note: the implementing class must be able to handle multiple clients. That is, if the client does not close a
 * transport instance, and then requests another, the same instance must be returned. Furthermore, as long as any
 * clients hold a handle to this transport, closing it should have no effect. The only time the transport instance
 * should be closed is when the last client, in some way, indicates that there will be no future if transport use
 * (through the close method).
 *
 */
public interface TransportProvider extends AutoCloseable {
	/**
	 * This method returns whether or not a transport instance is in fact available.
	 * 
	 * @return a flag indicating whether the transport instance is available
	 */
	boolean available();
	
	/**
	 * This method will block (i.e., wait) indefinitely until a transport instance is available.
	 * 
	 * @throws InterruptedException if the thread waiting on transport availability is interrupted
	 */
	void awaitTransportAvailability() throws InterruptedException;

	/**
	 * This method will block (i.e., wait) within the given timeout until a transport instance is available.
	 * 
	 * @param timeout the number of milliseconds to wait for transport availability (i.e., appearance)
	 * @throws TimeoutException if a transport instance was not available within the specified timeout window
	 * @throws InterruptedException if the thread waiting on transport availability is interrupted
	 */
	void awaitTransportAvailability(int timeout) throws TimeoutException, InterruptedException;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	void close() throws IOException;
	
	/**
	 * This method returns an instance of a transport, or {@code null} if unable to open a transport.
	 * 
	 * @return an open transport instance, or {@code null} if unable to open due to IO errors
	 * @throws IOException in the event an {@link IOException} is encountered
	 */
	Transport getInstance() throws IOException;
}
