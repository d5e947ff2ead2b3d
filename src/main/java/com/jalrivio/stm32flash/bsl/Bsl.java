package com.jalrivio.stm32flash.bsl;

import com.jalrivio.firmware.progress.ProgressStage;
import com.jalrivio.firmware.progress.Progressive;
import com.jalrivio.stm32flash.firmware.DataBlock;

import java.io.IOException;
import java.util.Collection;

/**
 * Basic BSL operations.
 */
public interface Bsl extends AutoCloseable, Progressive
{
    /**
     * Close the BSL and its port connection.
     */
    @Override
    void close() throws IOException;

    /**
     * Erase multiple blocks of both RAM and flash.
     */
    @ProgressStage
    void erase(Collection<DataBlock> blocks) throws BslCommandException,
                                                    IOException;

    /**
     * Erase a block of both RAM and flash.
     */
    @ProgressStage
    void erase(DataBlock dataBlock) throws BslCommandException, IOException;

    /**
     * Erase the entire flash and RAM memory.
     */
    @ProgressStage
    void massErase() throws BslCommandException, IOException;

    /**
     * Reads data from the specified memory and returns a DataBlock.
     */
    @ProgressStage
    DataBlock read(int address, int length) throws BslCommandException,
                                                   IOException;

    /**
     * Write multiple blocks of both RAM and flash.
     */
    @ProgressStage
    void write(Collection<DataBlock> blocks) throws BslCommandException,
                                                    IOException;

    /**
     * Write a block of both RAM and flash.
     */
    @ProgressStage
    void write(DataBlock dataBlock) throws BslCommandException, IOException;
}
