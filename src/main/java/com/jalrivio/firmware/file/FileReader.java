/*
 * Reads a whole file into memory as raw bytes or as UTF-8 text, running FileValidator.validate on
 * it before any bytes are read.
 */
package com.jalrivio.firmware.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileReader {
    public static String readFileAsString(File file) throws IOException {
        return new String(readFile(file), StandardCharsets.UTF_8);
    }

    public static byte[] readFile(File file) throws IOException {
        FileValidator.validate(file);

        return Files.readAllBytes(file.toPath());
    }
}
