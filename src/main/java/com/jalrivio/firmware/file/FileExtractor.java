/*
 * Turns a firmware image path into a fresh temporary directory holding its files, either by
 * copying a directory tree or by unpacking a zip archive, and returns that directory; nothing here
 * deletes it afterward.
 */
package com.jalrivio.firmware.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileExtractor {
    /**
     * Returns a new temporary directory holding the image at the path: a directory is copied into
     * it, anything else is read as a zip archive and unpacked into it.
     */
    public static File extractOrCopy(String filePath) throws IOException {
        Path source = Path.of(filePath);
        Path target = Files.createTempDirectory("rbrfw4");
        if (Files.isDirectory(source)) {
            try (Stream<Path> paths = Files.walk(source)) {
                // The cast lets a plain for loop drive the stream, so the IOException from
                // Files.copy can propagate, which a forEach lambda could not throw.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // Files.walk gives each directory before its contents, so parents exist when
                    // children are copied; the first path is the source itself, which maps onto
                    // the target.
                    Files.copy(path, target.resolve(source.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } else {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(source.toFile()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    Path path = target.resolve(entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(path);
                    } else {
                        // Archives may omit directory entries, as the zip built in
                        // FirmwareImageTest does, so parents are made first.
                        Files.createDirectories(path.getParent());
                        Files.copy(zip, path);
                    }
                }
            }
        }
        return target.toFile();
    }
}
