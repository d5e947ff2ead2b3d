package com.jalrivio.stm32flash.transport;

import java.io.IOException;

/**
 * An interface for reading and writing packets to some transport layer.
 *
 */
public interface Transport extends AutoCloseable {
    /**
     * This method gets the maximum packet size (excluding header and trailer) that is supported by the transport.
     *
     * @return the maximum size that the transport can send
     */
    int getMaximumPacketSize();

    /**
     * This method reads in any packets in its buffer read asynchronously and blocks until a packet is returned.
     *
     * @return a byte array containing a packet or an empty array if no packets.
     * @throws IOException in the event an {@link IOException} is encountered
     */
    byte[] readPacket() throws IOException;

    /**
     * This method reads a packet given a response size. Used to get a specific response from the BSL. Assumes the
     * returned packet does not contain any error responses.
     *
     * @param responseSize the size of the expected packet payload being returned
     * @return the response from the asynchronous read
     * @throws IOException in the event an {@link IOException} is encountered
     */
    byte[] readPacket(int responseSize) throws IOException;

    /**
     * This method writes a new packet into the buffer asynchronously and blocks until packet is sent.
     * (Does not handle putting outgoing packets into a buffer).
     *
     * @param packet a packet to be written into the transport layer
     * @throws IOException in the event an {@link IOException} is encountered
     */
    void writePacket(byte[] packet) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    void close() throws IOException;
}
