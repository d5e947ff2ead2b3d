package com.jalrivio.stm32flash.bsl.flash;

import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.stm32flash.bsl.Bsl;
import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.firmware.DataBlock;
import com.jalrivio.stm32flash.transport.Transport;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Communication to the STM32 device's Bootstrap loader (BSL), used to flash code
 * updates and overwrite or read areas of memory.
 */
public class FlashBsl implements Bsl
{
    private static final Logger log = Logger.getLogger(FlashBsl.class);

    /** Max number of times we attempt to retry a device connection. */
    private static final int MAX_CONNECTION_ATTEMPTS = 4;

    /** Max allowed block size within a data packet. */
    private static final int MAX_DATABLOCK_SIZE = 0xFF;

    /** Offset from the acknowledgment byte to the data. */
    private static final int ACK_BYTE_OFFSET = 1;

    /**
     * We subtract one from the intended read length when asking for bytes;
     * the BSL sends back one more byte than the number requested.
     */
    private static final int READ_PACKET_LENGTH_ADJUSTMENT = 1;

    /**
     * Sent on its own to open a session. writeInitializationPacket treats an ACK, NACK or NO_DATA
     * byte in the reply as a live device.
     */
    private static final byte[] INITIALIZATION_BYTE = new byte[] { 0x7F };

    /**
     * Shared by all retrying commands. handleBslCommandException increments it, and a command's
     * finally block sets it back to zero. Nested retries run inside the catch block, before that
     * finally, so the count builds up across the retries of one command.
     */
    private int retryCount = 0;

    private final Transport transport;

    private Optional<ProgressTracker> progressTracker = Optional.empty();

    /**
     * Set by the first write of a block of at most 0x100 bytes at 0x08000000. write keeps that
     * block here instead of sending it.
     */
    private DataBlock firstDataBlock;

    /**
     * Create a new flasher and initialize the device to run Flash Bootstrap
     * commands with a default progress tracker.
     *
     * @param transport
     *            communication transport with the STM device
     * @throws BslCommandException
     *             if the device is not responsive or fails to process a command
     * @throws IOException
     *             if a transport error occurs
     */
    public FlashBsl(Transport transport) throws BslCommandException, IOException
    {
        // This constructor always supplies a tracker, so progress calls are never skipped.
        this(transport, Optional.of(new ProgressTracker()));
    }

    /**
     * Create a new flasher and initialize the device to run Flash Bootstrap
     * commands.
     *
     * @param transport
     *            communication transport with the STM device
     * @param progressTracker
     *            an object to receive progress update messages
     * @throws BslCommandException
     *             if the device is not responsive or fails to process a command
     * @throws IOException
     *             if a transport error occurs
     */
    public FlashBsl(Transport transport,
                    Optional<ProgressTracker> progressTracker)
        throws BslCommandException, IOException
    {
        this.transport = transport;
        this.progressTracker = progressTracker;
        // Construction syncs with the device and clears readout protection if the probe reports it
        // as set. Clearing it adds a 5 s wait.
        initializeBsl();
    }

    private void addStage(int steps, String message)
    {
        progressTracker.ifPresent(t -> t.addStage(steps, message));
    }

    @Override
    public void close() throws IOException
    {
        transport.close();
    }

    private void completeStage(int steps)
    {
        progressTracker.ifPresent(t -> t.complete(steps));
    }

    @Override
    public void erase(Collection<DataBlock> blocks)
        throws BslCommandException, IOException
    {
        // Each erase(block) below also adds its own one-step stage.
        progressTracker.ifPresent(
                t -> t.addStage(blocks.size(),
                                "Erasing multiple address blocks on STM32"));
        for (DataBlock block: blocks) {
            erase(block);
        }
    }

    @Override
    public void erase(DataBlock block) throws BslCommandException, IOException
    {
        progressTracker
                .ifPresent(t -> t.addStage(1,
                                           "Erasing an address block on STM32"));

        // Splits into 0xFF-byte pieces. For example, 600 bytes are erased as 255 bytes at address,
        // 255 at address+255 and 90 at address+510.
        if (block.getData().length > MAX_DATABLOCK_SIZE) {
            byte[] trimmedData = new byte[MAX_DATABLOCK_SIZE];
            System.arraycopy(block.getData(), 0, trimmedData, 0,
                             trimmedData.length);
            erase(new DataBlock(block.getAddress(), trimmedData));

            byte[] remainingData = new byte[block.getData().length
                    - MAX_DATABLOCK_SIZE];
            System.arraycopy(block.getData(), MAX_DATABLOCK_SIZE, remainingData,
                             0, remainingData.length);

            erase(new DataBlock(block.getAddress() + MAX_DATABLOCK_SIZE,
                                remainingData));
        }

        else {
            try {
                writeCommandPacket(FlashCommand.EXTENDED_ERASE);

                writePacket(STMPacket.eraseDataBlockPacket(block));
            } catch (BslCommandException e) {
                handleBslCommandException(e,
                                          FlashCommand.EXTENDED_ERASE.name());

                // handleBslCommandException returns only when a retry is allowed. Otherwise it
                // throws, which ends this recursion.
                erase(block);
            } finally {
                resetRetryCounter();
            }
        }
    }

    /**
     * Returns the raw reply to GET, starting with the ACK byte.
     */
    public synchronized byte[] get() throws BslCommandException, IOException
    {
        addStage(1, "Getting commands from STM32");

        try {
            return writeCommandPacket(FlashCommand.GET);
        } catch (BslCommandException e) {
            handleBslCommandException(e, FlashCommand.GET.name());

            return get();
        } finally {
            resetRetryCounter();
        }
    }

    public DataBlock getFirstDataBlock()
    {
        return firstDataBlock;
    }

    /**
     * Reinitializes the BSL and jumps to the start of flash. Command failures
     * are ignored.
     */
    private void factoryReboot() throws IOException
    {
        try {
            initializeBsl();

            go(DataBlock.START_OF_FLASH);
        } catch (BslCommandException e) {

            // failed to reboot; assume the state we need to is already there.
        }
    }

    private static int getNumPacketsFromDataBlock(DataBlock block)
    {
        // Progress estimate: one packet per whole 0x100 bytes plus one. 0xFF bytes counts 1, and
        // exactly 0x100 bytes counts 2.
        return 1 + (block.getData().length / 0x100);
    }

    private static int getNumPacketsFromDataSize(Collection<DataBlock> blocks)
    {
        return blocks.stream().map(FlashBsl::getNumPacketsFromDataBlock)
                .collect(Collectors.summingInt(Integer::intValue));
    }

    /**
     * A responseSize of 0 reads whatever the transport returns. Only the first byte is classified.
     * Empty, corrupt, NO_DATA and NACK replies throw, an ACK returns the whole reply including the
     * ACK, and any other first byte throws as a communication failure.
     */
    public byte[] getResponse(int responseSize)
        throws IOException, BslCommandException
    {
        byte[] response;

        if (responseSize == 0) {
            response = transport.readPacket();
        } else {
            response = transport.readPacket(responseSize);

        }

        if (response.length == 0) {
            throw new BslCommandException(FlashError.COMMAND_TIMEOUT);
        } else if (response[0] == FlashResponse.CORRUPT_RESPONSE.getId()) {
            throw new BslCommandException(FlashError.SYSTEM_FAILURE);
        } else if (response[0] == FlashResponse.NO_DATA.getId()) {
            throw new BslCommandException(FlashError.COMMUNICATION_FAILURE);
        } else if (response[0] == FlashResponse.NACK.getId()) {
            throw new BslCommandException(FlashError.COMMAND_FAILURE);
        } else if (response[0] == FlashResponse.ACK.getId()) {
            return response;
        } else {
            // Unrecognized response
            throw new BslCommandException(FlashError.COMMUNICATION_FAILURE);
        }

    }

    /**
     * NACK and communication failures are retried by recursion, counted by retryCount like the
     * other commands. Any other error is rethrown.
     */
    public synchronized void go(int address)
        throws BslCommandException, IOException
    {
        addStage(2, "Rebooting device");

        try {
            writeCommandPacket(FlashCommand.GO);

            writePacket(STMPacket.addressPacket(address));

        } catch (BslCommandException e) {
            if (e.getError() == FlashError.COMMAND_FAILURE) {
                handleBslCommandException(e, FlashCommand.GO.name());

                go(address);
            } else if (e.getError() == FlashError.COMMUNICATION_FAILURE) {
                handleBslCommandException(e, FlashCommand.GO.name());

                go(address);
            } else {
                throw e;
            }
        } finally {
            resetRetryCounter();
        }
    }

    private void handleBslCommandException(BslCommandException bslException,
                                           String commandName)
        throws BslCommandException, IOException
    {
        // With MAX_CONNECTION_ATTEMPTS at 4, failures 1 to 4 are retried and the 5th becomes an
        // IOException, so a command is tried at most 5 times.
        if (++retryCount > MAX_CONNECTION_ATTEMPTS) {
            throw new IOException(bslException.getMessage());
        }

        if (bslException.getError().isCommandFailure()) {
            log.debug(String.format("%s command returned with a NACK, attempting command again",
                                    commandName));
        } else if (bslException.getError().isCommandTimeout()) {
            log.debug(String.format("%s command timed out, attempting command again",
                                    commandName));
        } else if (bslException.getError().isCommunicationFailure()) {
            log.debug(String.format("%s command encountered a communication failure, attempting command again",
                                    commandName));
        } else if (bslException.getError().isSystemFailure()) {
            throw bslException;
        } else {
            throw bslException;
        }
    }

    private void initializeBsl() throws BslCommandException, IOException
    {
        // The sync byte must come first, because the protection probe sends regular commands.
        writeInitializationPacket();
        toggleOptionBits();
    }

    /**
     * Probes protection by reading at the start of flash. A NACK or any other command error at any
     * of the three steps is taken to mean protection is on.
     */
    private boolean isReadoutProtectionEnabled() throws IOException
    {
        // The three steps match the three writePacket calls, since each completes one step.
        addStage(3, "Initialization...");
        try {
            writeCommandPacket(FlashCommand.READ);

            writePacket(STMPacket.addressPacket(DataBlock.START_OF_FLASH));

            // The whole reply is read, the ACK and the two bytes, so none is left for the next
            // command.
            writePacket(STMPacket.numBytesPacket(1), 1 + READ_PACKET_LENGTH_ADJUSTMENT + ACK_BYTE_OFFSET);

            return false;
        } catch (BslCommandException e) {
            return true;
        }
    }

    @Override
    public void massErase() throws BslCommandException, IOException
    {
        addStage(2, "Erasing memory...");
        try {
            writeCommandPacket(FlashCommand.EXTENDED_ERASE);
            // Uses the special erase packet instead of a page list.
            writePacket(STMPacket.globalMassErasePacket());
        } catch (BslCommandException e) {
            handleBslCommandException(e, FlashCommand.EXTENDED_ERASE.name());

            massErase();
        } finally {
            resetRetryCounter();
        }
    }

    @Override
    public synchronized DataBlock read(int address, int length)
        throws BslCommandException, IOException
    {
        addStage(1, "Reading memory...");

        // read(a, n) returns n+1 bytes, so the second read starts one byte past 0xFF and asks for
        // one byte less. For example, read(a, 300) becomes read(a, 255), giving 256 bytes, plus
        // read(a+256, 44), giving 45 bytes, for 301 bytes in all.
        if (length > MAX_DATABLOCK_SIZE) {
            DataBlock appendingBlock = read(address, MAX_DATABLOCK_SIZE);
            DataBlock overFlowBlock =
                    read(address + MAX_DATABLOCK_SIZE +
                                 READ_PACKET_LENGTH_ADJUSTMENT,
                         length - MAX_DATABLOCK_SIZE -
                                 READ_PACKET_LENGTH_ADJUSTMENT);

            return appendingBlock.appendDataBlock(overFlowBlock);
        }

        byte[] data = null;

        addStage(3, "Reading memory...");
        try {
            writeCommandPacket(FlashCommand.READ);
            writePacket(STMPacket.addressPacket(address));

            // Even a length of 0 yields one byte.
            int bytesToCopyFromResponse = length + READ_PACKET_LENGTH_ADJUSTMENT;

            // Asks the device for length+1 bytes and expects them back after the ACK byte.
            byte[] response =
                    writePacket(STMPacket.numBytesPacket(length),
                                bytesToCopyFromResponse +
                                        ACK_BYTE_OFFSET);

            // Skip the leading acknowledgment byte.
            data = Arrays.copyOfRange(response, ACK_BYTE_OFFSET,
                                      ACK_BYTE_OFFSET + bytesToCopyFromResponse);
        } catch (BslCommandException e) {
            handleBslCommandException(e, FlashCommand.READ.name());

            return read(address, length);
        } finally {
            resetRetryCounter();
        }

        return new DataBlock(address, data);
    }

    public void reboot() throws BslCommandException, IOException
    {
        // GO is followed by a reinitialize and a second GO through factoryReboot.
        go(DataBlock.START_OF_FLASH);

        factoryReboot();
    }

    private void recoverDevice() throws BslCommandException, IOException
    {
        // Written through write, so when firstDataBlock is still null this block is only held
        // back, not sent.
        byte[] recoveryData = new byte[0x100];
        Arrays.fill(recoveryData, (byte) 0xFF);

        write(new DataBlock(DataBlock.START_OF_FLASH, recoveryData));
    }

    private void resetRetryCounter()
    {
        retryCount = 0;
    }

    private void setFirstDataBlock(DataBlock block)
    {
        firstDataBlock = block;
    }

    public void setReadOutProtection(boolean enabled)
        throws BslCommandException, IOException
    {
        addStage(1, "Setting readout protection...");

        // This command has no retry. The reply is read with size 0, so an error reply throws at
        // once.
        writeCommandPacket(enabled ? FlashCommand.READOUT_PROTECTION_ENABLE
                                   : FlashCommand.READOUT_PROTECTION_DISABLE);
        getResponse(0);

        try {
            // Waits 5 s, then resends the sync byte so the following commands start a new session.
            // An interrupt ends the wait early and re-sets the thread's interrupt flag.
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        log.info(String.format("Readout Protection flag set to %b", enabled));

        writeInitializationPacket();
    }

    @Override
    public void setProgressTracker(ProgressTracker progressTracker)
    {
        this.progressTracker = Optional.of(progressTracker);
    }

    private void toggleOptionBits() throws BslCommandException, IOException
    {
        if (isReadoutProtectionEnabled()) {
            setReadOutProtection(false);
        }
    }

    /**
     * Call verify(DataBlock, boolean) on all blocks in the collection.
     */
    public void verify(Collection<DataBlock> blocks)
        throws BslCommandException, IOException, VerificationException
    {
        // The stage size is an estimate from packet counts. The read calls made by verify(block,
        // ...) add their own stages too.
        int numBlocks = getNumPacketsFromDataSize(blocks);

        addStage(numBlocks, "Verifying written firmware...");

        for (DataBlock block: blocks) {
            verify(block, true);
        }
    }

    /**
     * Reads back a DataBlock from the device to ensure that it was written
     * correctly.
     */
    public void verify(DataBlock block, boolean ignoreConfigurationBlock)
        throws BslCommandException, IOException, VerificationException
    {
        // Asks for one byte less because read returns one extra byte, so readBlock ends up the
        // same length as block.
        DataBlock readBlock = read(block.getAddress(),
                                   block.getData().length - 1);

        if (ignoreConfigurationBlock) {
            block.withoutConfigurationBlock();
            readBlock.withoutConfigurationBlock();
        }

        if (!readBlock.equals(block)) {
            // The recovery write happens before the exception, so a failed verify also changes the
            // device.
            recoverDevice();

            throw new VerificationException(block.getAddress(),
                                            block.getData().length, block,
                                            readBlock);
        }
    }

    /**
     * Write multiple blocks of both RAM and flash.
     */
    @Override
    public void write(Collection<DataBlock> blocks)
        throws BslCommandException, IOException
    {
        int numBlocks = getNumPacketsFromDataSize(blocks);

        addStage(numBlocks, "Writing blocks to memory...");

        for (DataBlock block: blocks) {
            write(block);
        }
    }

    /**
     * Write a block of both RAM and flash.
     */
    @Override
    public void write(DataBlock dataBlock)
        throws BslCommandException, IOException
    {
        int address = dataBlock.getAddress();
        byte[] data = dataBlock.getData();

        // Splits into 0x100-byte pieces. For example, 0x250 bytes are written as 0x100 at address,
        // 0x100 at address+0x100 and 0x50 at address+0x200. Each piece must be a multiple of 4
        // bytes, or dataPacket rejects it.
        if (data.length > 0x100) {
            byte[] trimmedData = new byte[0x100];
            System.arraycopy(data, 0, trimmedData, 0, trimmedData.length);

            write(new DataBlock(address, trimmedData));

            byte[] remainingData = new byte[data.length
                    - 0x100];
            System.arraycopy(data, 0x100,
                             remainingData, 0, remainingData.length);

            write(new DataBlock(address + 0x100,
                                remainingData));
        }

        else {

            if (address == DataBlock.START_OF_FLASH && firstDataBlock == null) {
                // Hold back the first block at the start of flash
                setFirstDataBlock(dataBlock);
                // The held-back block is counted as one finished step.
                completeStage(1);
            } else {
                // The three steps match the command, address and data packets.
                addStage(3, "Writing to memory...");

                try {
                    writeCommandPacket(FlashCommand.WRITE);

                    writePacket(STMPacket.addressPacket(address));

                    writePacket(STMPacket.dataPacket(data));
                } catch (BslCommandException e) {
                    handleBslCommandException(e, FlashCommand.WRITE.name());

                    write(dataBlock);
                } finally {
                    resetRetryCounter();
                }
            }
        }
    }

    private synchronized byte[] writeCommandPacket(FlashCommand command)
        throws IOException, BslCommandException
    {
        return writePacket(STMPacket.commandPacket(command));
    }

    private synchronized boolean writeInitializationPacket()
        throws IOException, BslCommandException
    {
        addStage(1, "Initialization...");

        // Up to 4 attempts. A matching byte anywhere in the reply counts as connected. If no
        // attempt gets one, the result is SYSTEM_FAILURE.
        for (int i = 0; i < MAX_CONNECTION_ATTEMPTS; ++i) {
            transport.writePacket(INITIALIZATION_BYTE);
            byte[] response = transport.readPacket();

            for (byte responseByte: response) {
                if (responseByte == FlashResponse.ACK.getId()
                        || responseByte == FlashResponse.NACK.getId()
                        || responseByte == FlashResponse.NO_DATA.getId()) {
                    log.info("Successfully connected to the device");
                    return true;
                }

            }
        }

        throw new BslCommandException(FlashError.SYSTEM_FAILURE);
    }

    public synchronized byte[] writePacket(byte[] packet)
        throws IOException, BslCommandException
    {
        return writePacket(packet, 0);
    }

    /**
     * Every packet completes one progress step before its reply is read, whether or not the reply
     * is an ACK.
     */
    public synchronized byte[] writePacket(byte[] packet, int responseSize)
        throws IOException, BslCommandException
    {
        transport.writePacket(packet);
        completeStage(1);
        return getResponse(responseSize);
    }
}
