/*
 * Checks the flashing layer without a device: how stm32flash DataBlock joins, pads and trims
 * blocks and agrees with the firmware DataBlock on CRC, the exact bytes of bootloader packets, the
 * errors for bad packet input, FlashBsl giving up on replies that never acknowledge, and how
 * instrument replies split into warnings and errors.
 */
package com.jalrivio.stm32flash.bsl.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.common.exceptions.InstrumentException;
import com.jalrivio.stm32flash.firmware.DataBlock;
import com.jalrivio.stm32flash.transport.Transport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FlashRulesTest {

    /**
     * The cast keeps the low eight bits, so 0xFF can be written in place of -1 without a cast at
     * each call.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static void assertRejected(FlashError error, Executable packet) {
        assertEquals(error, assertThrows(BslCommandException.class, packet).getError());
    }

    @Test
    void dataBlocksMergeGapsAndKeepRamApart() {
        // The second block adjoins the first and is joined to it; the third starts two bytes after
        // the second ends, so two zero bytes fill the gap.
        assertEquals(List.of(new DataBlock(0x8000000, bytes(1, 2, 3, 4, 5, 6, 0, 0, 9))),
                DataBlock.fromString("@8000000\n01 02 03 04\n@8000004\n05 06\n@8000008\n09\nq"));
        // Flash and RAM blocks stay apart; the flash block gains four 0xFF bytes, and the RAM
        // block at 0x20020004 is padded down with four more.
        assertEquals(List.of(new DataBlock(0x8000000, bytes(1, 2, 3, 4, 0xFF, 0xFF, 0xFF, 0xFF)),
                new DataBlock(0x20020000, bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xAA, 0xBB, 0xCC, 0xDD))),
                DataBlock.fromString("@8000000\n01 02 03 04\n@20020004\nAA BB CC DD\nq"));

        DataBlock large = new DataBlock(DataBlock.START_OF_FLASH, new byte[300]);
        // The 300-byte block loses 256 bytes, leaving 44 at 0x8000100; a 2-byte block leaves an
        // empty one at 0x8000004, and a block elsewhere is unchanged.
        assertEquals(new DataBlock(0x8000100, new byte[44]), large.withoutConfigurationBlock());
        assertEquals(new DataBlock(0x8000004, new byte[0]),
                new DataBlock(DataBlock.START_OF_FLASH, new byte[2]).withoutConfigurationBlock());
        assertEquals(new DataBlock(0x8000200, new byte[2]),
                new DataBlock(0x8000200, new byte[2]).withoutConfigurationBlock());

        // Byte values at both ends of the signed range, and 17 bytes, more than the 16 a TI-TXT
        // line usually holds, must survive the text round trip.
        DataBlock block = new DataBlock(0x8000000, bytes(0x00, 0x7F, 0x80, 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13));
        assertEquals(List.of(block), DataBlock.fromString(block.toString()));

        // Both DataBlock classes must give 0x29B1 for the usual nine-digit check input and must
        // agree on the block above.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals((short) 0x29B1, new DataBlock(0, check).getCrc());
        assertEquals((short) 0x29B1, new com.jalrivio.firmware.data.DataBlock(0, check).getCrc());
        assertEquals(new com.jalrivio.firmware.data.DataBlock(0, block.getData()).getCrc(), block.getCrc());
    }

    @Test
    void bootloaderPacketsAndTheirChecksums() throws Exception {
        // An address packet is four big-endian bytes and their XOR: 0x12 ^ 0x34 ^ 0x56 ^ 0x78 =
        // 0x08.
        assertArrayEquals(bytes(0x08, 0, 0, 0, 0x08), STMPacket.addressPacket(0x08000000));
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78, 0x08), STMPacket.addressPacket(0x12345678));
        // A command byte is followed by its complement, so 0x11 is followed by 0xEE.
        assertArrayEquals(bytes(0x11, 0xEE), STMPacket.commandPacket(FlashCommand.READ));
        assertArrayEquals(bytes(0x73, 0x8C), STMPacket.commandPacket(FlashCommand.WRITE_PASSWORD));
        // A data packet is the length minus one, the bytes, then the XOR of all of them: 3 ^ 1 ^ 2
        // ^ 3 ^ 4 = 7.
        assertArrayEquals(bytes(3, 1, 2, 3, 4, 7), STMPacket.dataPacket(bytes(1, 2, 3, 4)));
        // An erase packet gives the page count minus one and each page number as two bytes, then
        // their XOR; these cases bear out 256-byte pages, so 600 bytes from 0x8000300 cover pages
        // 3 to 5.
        assertArrayEquals(bytes(0, 2, 0, 0, 0, 1, 0, 2, 1),
                STMPacket.eraseDataBlockPacket(new DataBlock(0x8000000, new byte[600])));
        assertArrayEquals(bytes(0, 2, 0, 3, 0, 4, 0, 5, 0),
                STMPacket.eraseDataBlockPacket(new DataBlock(0x8000300, new byte[600])));
        assertArrayEquals(bytes(0, 0, 0, 1, 1), STMPacket.eraseDataBlockPacket(new DataBlock(0x8000100, new byte[256])));
        assertArrayEquals(bytes(0xFF, 0xFF, 0), STMPacket.globalMassErasePacket());
        assertArrayEquals(bytes(0xFF, 0), STMPacket.numBytesPacket(255));
        assertArrayEquals(bytes(1, 0xFE), STMPacket.numBytesPacket(1));

        assertRejected(FlashError.ILLEGAL_ADDRESS, () -> STMPacket.addressPacket(-1));
        assertRejected(FlashError.ILLEGAL_COMMAND, () -> STMPacket.commandPacket(null));
        assertRejected(FlashError.IRREGULAR_DATA_LENGTH, () -> STMPacket.dataPacket(new byte[0]));
        assertRejected(FlashError.IRREGULAR_DATA_LENGTH, () -> STMPacket.dataPacket(new byte[3]));
        assertRejected(FlashError.IRREGULAR_DATA_LENGTH, () -> STMPacket.numBytesPacket(256));
    }

    /** Acknowledges the sync byte and the protection probe, then answers every packet with reply. */
    private static Transport answering(int reply) {
        return new Transport() {
            private int packets;

            public int getMaximumPacketSize() {
                return 0xFF;
            }

            public byte[] readPacket() {
                return readPacket(1);
            }

            public byte[] readPacket(int responseSize) {
                byte[] response = new byte[responseSize];
                // Zero bytes fill the rest of each response, and the first byte is 0x79 until more
                // than four packets have been written.
                response[0] = (byte) (packets <= 4 ? 0x79 : reply);
                return response;
            }

            public void writePacket(byte[] packet) {
                packets++;
            }

            public void close() {
            }
        };
    }

    @Test
    void repliesThatNeverSucceedEndInAnError() throws Exception {
        // Replies that never acknowledge must end in IOException for both go and read.
        assertThrows(IOException.class, () -> new FlashBsl(answering(0x1F)).go(0x08000000));
        assertThrows(IOException.class, () -> new FlashBsl(answering(0x42)).read(0x08000000, 3));
    }

    @Test
    void instrumentRepliesTellWarningsFromErrors() {
        // The letter tells a warning from an error, the four digits give the number, and the
        // message keeps the whole reply.
        InstrumentException warning = new InstrumentException("W0012 text");
        assertTrue(warning.isWarning());
        assertEquals(12, warning.getNumber());
        assertEquals("W0012 text", warning.getMessage());
        InstrumentException error = new InstrumentException("E0003 bad command");
        assertFalse(error.isWarning());
        assertEquals(3, error.getNumber());
        assertEquals("E0003 bad command", error.getMessage());
    }
}
