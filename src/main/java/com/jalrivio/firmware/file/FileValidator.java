package com.jalrivio.firmware.file;

import java.io.File;

public class FileValidator {
    /**
     * Rejects a null, missing or directory path with IllegalArgumentException (FileReader and JsonUtil).
     */
    public static void validate(File file) {
        if (file == null || !file.isFile()) {
            throw new IllegalArgumentException("Invalid file: " + file);
        }
    }
}
