package com.jalrivio.firmware.data;

import com.jalrivio.firmware.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service class for parsing firmware data blocks from files, resources and streams.
 */
public class DataBlockParser {
    /**
     * A block is '@', a hex address, one whitespace character, then everything up to the next '@'
     * or the 'q' that ends TI text.
     */
    private static final Pattern BLOCK_PATTERN = Pattern.compile("@(?<address>[0-9A-Fa-f]+)\\s(?<data>[^@q]*)");

    /**
     * Read a data block list from a given file.
     * 
     * @param file
     *            the file to read
     * @return the data block list
     * @throws IOException
     *             i/o error
     */
    public static List<DataBlock> fromFile(File file) throws IOException {
        try (FileInputStream stream = new FileInputStream(file)) {
            return fromStream(stream);
        }
    }

    /**
     * Read a data block list from a resource.
     * @param resource the resource name
     * @return the data block list
     * @throws IOException i/o error
     */
    public static List<DataBlock> fromResource(String resource) throws IOException {
        // A resource that is not found gives a null stream, and try-with-resources skips closing a
        // null resource.
        try (InputStream stream = StreamUtil.getResourceAsStream(resource)) {
            if (stream != null) {
                return fromStream(stream);
            } else {
                throw new FileNotFoundException(String.format("Resource %s not found", resource));
            }
        }
    }

    /**
     * Read a data block list from an already initialized input stream.
     * 
     * @param stream
     *            the stream
     * @return the data block list
     * @throws IOException
     *             i/o error
     */
    public static List<DataBlock> fromStream(InputStream stream) throws IOException {
            return fromString(StreamUtil.readStreamToString(stream));
    }

    /**
     * Parses a data block list from a string.
     * 
     * @param tiText
     *            the string in TI text format
     * @return the data block list
     */
    public static List<DataBlock> fromString(String tiText) {
        List<DataBlock> result = new ArrayList<DataBlock>();
        Matcher blockMatcher = BLOCK_PATTERN.matcher(tiText);
        // Text before the first '@' is ignored. Non-hex tokens throw NumberFormatException.
        while (blockMatcher.find()) {
            // Get address and data.
            int address = Integer.parseInt(blockMatcher.group("address"), 16);
            // A block with no data bytes splits into one empty token, which then fails to parse.
            String[] hexData = blockMatcher.group("data").trim().split("\\s+");

            // Convert hex to bytes.
            byte[] data = new byte[hexData.length];
            for (int i = 0; i < hexData.length; i++) {
                // The cast keeps the low eight bits, so "FF" becomes -1.
                data[i] = (byte) Integer.parseInt(hexData[i], 16);
            }

            result.add(new DataBlock(address, data));
        }

        return result;
    }
}
