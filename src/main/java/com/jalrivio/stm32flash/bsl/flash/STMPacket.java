/*
 * Builds the frames FlashBsl writes after a command: the command byte pair, a four-byte address, a
 * byte count, data, and page-erase lists. Each frame ends in an XOR checksum or, for command and
 * count, a complement byte. Bad input throws BslCommandException before anything is sent, and
 * FlashBsl's retry handler rethrows these errors instead of retrying them.
 */
package com.jalrivio.stm32flash.bsl.flash;

import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.firmware.DataBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

/**
 * Generates packets to write to the STM32 device via the BSL. The command
 * packet consists of two bytes, one containing the command byte, the other
 * containing its complement.
 */

public class STMPacket
{
    private static final Logger log = Logger.getLogger(STMPacket.class);

    /** A utility class can't be initialized. */
    private STMPacket()
    {
    }

    public static byte[] addressPacket(int address) throws BslCommandException
    {
        // Negative ints, meaning addresses with the top bit set, are rejected.
        if (address < 0) {
            log.error("We cannot use a negative address.");
            throw new BslCommandException(FlashError.ILLEGAL_ADDRESS);
        }

        // Writes the address big-endian into bytes 0 to 3; byte 4 stays zero until the checksum
        // fills it.
        ByteBuffer buffer = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                .putInt(address);

        // XORs all five bytes, including the zero one, so 0x08000000 gives 08 00 00 00 08.
        buffer.put(getCheckSum(buffer.array()));
        return buffer.array();
    }

    public static byte[] commandPacket(FlashCommand command)
        throws BslCommandException
    {
        if (command == null) {
            log.error("That command is not supported in the STM32-flash library");
            throw new BslCommandException(FlashError.ILLEGAL_COMMAND);
        }

        // The second byte is the complement, so READ (0x11) goes out as 11 EE and GET as 00 FF.
        return new byte[] { command.getId(), (byte) (~command.getId() & 0xff) };
    }

    public static byte[] dataPacket(byte[] data) throws BslCommandException
    {
        if (data == null || data.length == 0) {
            log.error("Data is empty, cannot create a packet.");
            throw new BslCommandException(FlashError.IRREGULAR_DATA_LENGTH);
        }

        // Only whole 4-byte words are accepted, so 6 bytes throw IRREGULAR_DATA_LENGTH.
        if (data.length % 4 != 0) {
            log.error("Data length must be a multiple of 4");
            throw new BslCommandException(FlashError.IRREGULAR_DATA_LENGTH);
        }

        // The count byte holds length minus one, so 4 bytes give 03, and 256 bytes, the largest
        // chunk FlashBsl.write sends, give FF.
        byte numBytes = (byte) (data.length - 1);
        byte[] dataPacket = new byte[1 + data.length + 1];

        dataPacket[0] = numBytes;
        System.arraycopy(data, 0, dataPacket, 1, data.length);
        // Checksum is the count XOR every data byte: count 03 with data 01 02 03 04 gives 03 ^ 04
        // = 07.
        dataPacket[dataPacket.length - 1] = getCheckSum(numBytes,
                                                        getCheckSum(data));

        return dataPacket;
    }

    public static byte[] eraseDataBlockPacket(DataBlock dataBlock)
        throws BslCommandException
    {
        if (dataBlock == null) {
            log.error("The DataBlock cannot be null.");
            throw new BslCommandException(FlashError.ILLEGAL_DATABLOCK);
        }
        if (dataBlock.getAddress() < 0) {
            log.error("The DataBlock has an illegal address.");
            throw new BslCommandException(FlashError.ILLEGAL_ADDRESS);
        }
        if (dataBlock.getData().length == 0) {
            log.error("Data is empty, cannot create a packet.");
            throw new BslCommandException(FlashError.IRREGULAR_DATA_LENGTH);
        }

        // Pages are 256 bytes, numbered from the start of flash. The count field holds numPages,
        // while numPages+1 entries follow: every page the block touches. For example, 600 bytes
        // at 0x08000300 give a count of 2 and pages 3, 4 and 5.
        int offset = dataBlock.getAddress() - DataBlock.START_OF_FLASH;
        int firstPage = offset / 256;
        // A block inside one page, such as 4 bytes at offset 0x10, gives numPages 0 and a single
        // page entry.
        int numPages = (offset + dataBlock.getData().length - 1) / 256 - firstPage;

        ByteBuffer numPagesBuffer = ByteBuffer.allocate(2)
                .order(ByteOrder.BIG_ENDIAN).putShort((short) numPages);
        ByteBuffer pageNumsBuffer = ByteBuffer.allocate(2 * (numPages + 1))
                .order(ByteOrder.BIG_ENDIAN);

        for (int i = 0; i <= numPages; ++i) {
            pageNumsBuffer.putShort((short) (firstPage + i));
        }

        byte[] numPagesPacket = numPagesBuffer.array();
        byte[] pageNumsPacket = pageNumsBuffer.array();

        return erasePagesPacket(numPagesPacket, pageNumsPacket);
    }

    private static byte[] erasePagesPacket(byte[] numPages, byte[] pageNums)
    {
        byte[] erasePagesPacket = new byte[numPages.length + pageNums.length
                + 1];

        System.arraycopy(numPages, 0, erasePagesPacket, 0, numPages.length);
        // Page numbers start at offset 2, right after the two-byte count.
        System.arraycopy(pageNums, 0, erasePagesPacket, 2, pageNums.length);
        // XOR of every preceding byte; in the 600-byte example, count 00 02 XORs to 02 and pages
        // 3, 4 and 5 to 02, so the checksum is 00.
        erasePagesPacket[erasePagesPacket.length - 1] = getCheckSum(getCheckSum(numPages),
                                                                    getCheckSum(pageNums));

        return erasePagesPacket;
    }

    private static byte getCheckSum(byte... values)
    {
        byte chkSum = 0;

        // Each byte widens to int, but ^= narrows back to byte, so the result is the plain XOR of
        // the inputs, and 0 when there are none.
        for (int value: values) {
            chkSum ^= value;
        }

        return chkSum;
    }

    public static byte[] globalMassErasePacket()
    {
        byte eraseCommand = (byte) 0xFF;
        // FF FF with checksum 00 selects the global mass erase; massErase sends it after
        // EXTENDED_ERASE.
        return new byte[] { eraseCommand, eraseCommand,
                getCheckSum(eraseCommand, eraseCommand) };
    }

    public static byte[] numBytesPacket(int length)
        throws BslCommandException
    {
        if (!(0 <= length && length <= 255)) {
            log.error("Data length must be between 0-255");
            throw new BslCommandException(FlashError.IRREGULAR_DATA_LENGTH);
        }

        // Sends the count and its complement via XOR with 0xFF, so 1 gives 01 FE and 255 gives FF
        // 00.
        return new byte[] { (byte) (length), (byte) (length ^ 0xFF) };
    }
}
