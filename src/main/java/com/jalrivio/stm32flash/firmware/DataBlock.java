package com.jalrivio.stm32flash.firmware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance of this class represents a block of data to be written to the flash memory at a given address.
 *
 */
public class DataBlock {
    /**
     * The address is hex after '@', then one whitespace, then every char up to the next '@' or 'q'
     * is data, so a 'q' ends the last block.
     */
    private static final Pattern BLOCK_PATTERN = Pattern.compile("@(?<address>[0-9A-Fa-f]+)\\s(?<data>[^@q]*)");
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final int BYTE_MASK = 0xFF;
    private static final int SHORT_MASK = 0xFFFF;
    private static final int BSL_CONFIGURATION_LENGTH = 4;
    private static final int RAM_ADDRESS = 0x20020000;
    public static final int START_OF_FLASH = 0x8000000;
    protected static final int ADDRESS_LENGTH = 16;
    protected static final int MAX_BLOCK_SIZE = 256;
    private int address;
    private byte[] data;

    /**
     * This method creates a new {@link DataBlock} given an address and array of bytes.
     *
     * @param address the address to which this data should be written
     * @param data the bytes of data to write
     */
    public DataBlock(int address, byte[] data) {
        this.address = address;
        // Copied so that later changes to the caller's array do not alter this block.
        this.data = data.clone();
    }

    /**
     * This method appends the data of another {@link DataBlock} to this block.
     *
     * @param block another data block to append to this one
     * @return returns this data block to allow for chained method calls
     */
    public DataBlock appendDataBlock(DataBlock block) {
        // Only the bytes of the appended block are used and its address is ignored, which is why
        // padding blocks are built at address 0.
        byte[] appendedData = new byte[this.data.length + block.data.length];
        System.arraycopy(this.data, 0, appendedData, 0, this.data.length);
        System.arraycopy(block.getData(), 0, appendedData, this.data.length, block.getData().length);
        this.data = appendedData;

        return this;
    }

    /**
     * This method appends a varargs of {@link DataBlock} objects to this one. Calls {@link #appendDataBlock(DataBlock)}
     *
     * @param blocks the data blocks to be appended to this one in left to right order.
     */
    public void appendDataBlocks(DataBlock... blocks) {
        for (DataBlock block : blocks) {
            appendDataBlock(block);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        var other = (DataBlock) obj;

        return Objects.equals(address, other.address) && Arrays.equals(data, other.data);
    }

    /**
     * This method parses a firmware {@link String} made of "@address" lines followed by hex bytes and returns a
     * list of parsed data blocks.
     *
     * @param text the firmware text to parse
     * @return an array of data blocks of the parsed firmware
     */
    public static ArrayList<DataBlock> fromString(String text) {
        var blocks = new ArrayList<DataBlock>();
        Matcher blockMatcher = BLOCK_PATTERN.matcher(text);
        // Loop through every data block in string and turn it into a data block object that is then written.
        while (blockMatcher.find()) {
            // Parse the data block information from the format: " @xxxxxxx xxxx xxxx xxxx (...) "
            int address = Integer.parseInt(blockMatcher.group("address"), 16);

            // An '@' line with no bytes yields [""] here, and parseInt then throws
            // NumberFormatException.
            String[] hexData = blockMatcher.group("data").trim().split("\\s+");
            byte[] data = new byte[hexData.length];
            for (int i = 0; i < hexData.length; i++) {
                // The cast keeps the low 8 bits, so "1FF" is stored as 0xFF.
                data[i] = (byte) Integer.parseInt(hexData[i], 16);
            }

            var block = new DataBlock(address, data);

            // Blocks end up merged into one image, and only a block at or above RAM_ADDRESS starts
            // a new entry. For example, 16 bytes at 0x8000000 followed by @8000020 gets 16 zero bytes
            // and then the new data.
            if(blocks.size() != 0) {
                DataBlock lastBlock = blocks.get(blocks.size() - 1);
                int addressDifference = address - lastBlock.getAddress() - lastBlock.getData().length;
                if(addressDifference == 0) { // blocks that are contiguous can be appended to the previous blocks data
                    lastBlock.appendDataBlock(block);
                    continue;
                } else if(block.getAddress() < RAM_ADDRESS){ // fill the gap between non-contiguous blocks with zeros
                    // If the new address overlaps or lies before the end of the last block,
                    // addressDifference is negative and this throws NegativeArraySizeException.
                    byte[] padding = new byte[addressDifference];
                    Arrays.fill(padding, (byte) 0);
                    lastBlock.appendDataBlock(new DataBlock(0, padding)); // append this padding blocks to last block
                    lastBlock.appendDataBlock(block); // then append this block to that block
                    continue;
                } else { // a RAM block starts a new block; add 4 0xFF bytes to the end of the previous one
                    lastBlock.appendDataBlock(new DataBlock(0, new byte[] { (byte) 0xFF, (byte) 0xFF, (byte)0xFF, (byte)0xFF }));
                    // The RAM block is aligned down to 16 with 0xFF bytes and then kept as a
                    // separate list entry.
                    if(block.getAddress() % ADDRESS_LENGTH != 0) block = block.getPaddedDataBlock(); // pad address blocks to 16 bytes
                }
            } // else no previous blocks exist, add current one and re-loop

            blocks.add(block);
        }

        return blocks;
    }

    /**
     * This method returns the starting address of this data block.
     *
     * @return the starting address of this module
     */
    public int getAddress() {
        return address;
    }

    /**
     * A 16-bit CRC-CCITT operator.
     *
     * @return 16-bit CRC of module
     */
    public short getCrc() {
        int crc = 0xFFFF;
        for (byte element : data) {
            // The byte is sign-extended in the XOR, and & 0xff keeps only its low 8 bits, so
            // negative bytes give the same result as unsigned ones.
            int x = ((crc >> 8) ^ element) & 0xff;
            x ^= (x >> 4);
            crc = ((crc << 8) ^ (x << 12) ^ (x << 5) ^ x) & SHORT_MASK;
        }
        // Cast to short, so CRCs of 0x8000 and above come back negative.
        return (short) crc;
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot change this block through it.
        return data.clone();
    }

    /**
     * This method will pad a data block to the start 16 bytes of memory (ADDRESS LENGTH). Padding added only if
     * the data blocks starting address isn't already aligned to this boundary. Padding (extra data) will be filled
     * with bytes whose values are 0xFF
     *
     * @return the padded data block
     */
    public DataBlock getPaddedDataBlock() {
        if (address % ADDRESS_LENGTH == 0) {
            return this;
        }

        // For example, address 0x20020004 gives 4 bytes of 0xFF and a new block at 0x20020000.
        // This block itself is left unchanged.
        int numByteToPad = address % ADDRESS_LENGTH;
        byte[] padding = new byte[numByteToPad];
        Arrays.fill(padding, (byte) BYTE_MASK);

        return new DataBlock(address - numByteToPad, padding).appendDataBlock(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(address, Arrays.hashCode(data));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Each byte needs three chars, plus one newline every 16 bytes, so four per byte is
        // enough. Unused trailing '\0' chars are stripped by trim().
        char[] hexChars = new char[data.length * 4];
        // Follows the format @ADR\n## ## ## ## ## ## ## (line wrap at 16 bytes)
        int i = 0;
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & BYTE_MASK;
            hexChars[i++] = hexArray[v >>> 4];
            hexChars[i++] = hexArray[v & 0x0F];
            hexChars[i++] = ' ';
            if((j + 1) % 16 == 0) hexChars[i++] = '\n'; // line wrap
        }

        // The address is written in lowercase hex without a 0x prefix, while the data bytes are
        // uppercase.
        var sb = new StringBuilder("@" + Integer.toString(address, 16));
        sb.append('\n').append(hexChars).append('\n');

        return String.format("%s%n", sb.toString().trim());
    }

    /**
     * This method removes the leading block (up to 256 bytes) of memory from this data block, which holds the BSL
     * configuration options.
     *
     * Nothing is removed if this data block starts at a different address than the start of flash or holds no data.
     *
     * In the event the data block where this is called is less than 4 bytes large, the data will be completely
     * removed and the address advanced by 4.
     *
     * @return this data block to allow for chained method calls
     */
    public DataBlock withoutConfigurationBlock() {
        // This changes this block in place. For example, 1000 bytes at START_OF_FLASH become 744
        // bytes at 0x8000100.
        if (this.address != START_OF_FLASH || this.data.length == 0) {
            return this;
        } if(this.data.length < BSL_CONFIGURATION_LENGTH) { // if for whatever reason is less than 4 bytes (underflow)
            // The address advances by 4 even when fewer than 4 bytes were held.
            this.address += BSL_CONFIGURATION_LENGTH;
            this.data = new byte[0];
            return this;
        }

        int blockLength = this.data.length < MAX_BLOCK_SIZE ? this.data.length : MAX_BLOCK_SIZE;
        this.address += blockLength;
        this.data = Arrays.copyOfRange(this.data, blockLength, this.data.length);
        return this;
    }
}
