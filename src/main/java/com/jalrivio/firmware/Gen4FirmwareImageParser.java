/*
 * Builds a Gen4FirmwareImage from an .rbrfw4 path: parse(String) lets FileExtractor turn the
 * archive or directory into a directory, then parse(File) checks its layout before reading
 * anything. After validation, meta.json becomes the description, CHANGES.md the notes, and every
 * .bin file under images a BinaryData keyed by its bare file name. Layout problems therefore
 * surface as FirmwareException before any file is opened. fromString returns null for every input,
 * so string input never yields a Gen4 image.
 */
package com.jalrivio.firmware;

import com.jalrivio.firmware.data.BinaryData;
import com.jalrivio.firmware.description.Gen4FirmwareDescription;
import com.jalrivio.firmware.file.FileExtractor;
import com.jalrivio.firmware.file.FileReader;
import com.jalrivio.firmware.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses the Gen4 .rbrfw4 firmware (directory) images.
 */
class Gen4FirmwareImageParser {

    private static final String METADATA = "meta.json";

    private static final String CHANGELOG = "CHANGES.md";

    private static final String IMAGES_DIR = "images";

    /**
     * Only presence among the top-level entries is checked, so extra entries are allowed.
     */
    private static final List<String> EXPECTED_FILE_STRUCTURE = List.of(METADATA, CHANGELOG, IMAGES_DIR);

    /**
     * Create a firmware image from the given string. Not supported for Gen4 images, always returns null.
     *
     * @param firmware the string to parse
     * @return null
     */
    public static FirmwareImage fromString(String firmware) {
        // FirmwareImageParser.fromString reaches this for any string that is not legacy firmware,
        // so such callers receive null.
        return null;
    }

    /**
     * Read the Gen4 .rbrfw4 firmware image from the specified file path (zip archive or directory).
     */
    public static FirmwareImage parse(String filePath) throws FirmwareException, IOException {
        return parse(FileExtractor.extractOrCopy(filePath));
    }

    /**
     * Read the Gen4 .rbrfw4 firmware image from the specified directory
     */
    public static FirmwareImage parse(File file) throws FirmwareException, IOException {
        validateGen4FirmwareDirectory(file);

        Gen4FirmwareDescription description = JsonUtil.read(new File(file, METADATA), Gen4FirmwareDescription.class);
        String notes = FileReader.readFileAsString(new File(file, CHANGELOG));
        Map<String, BinaryData> firmwareImages = getFirmwareImagesMap(file);

        return new Gen4FirmwareImage(description, notes, firmwareImages);
    }

    private static List<File> getFirmwareImages(File root) {
        File imagesDir = new File(root, IMAGES_DIR);
        // Only names ending in ".bin" are loaded; an images directory holding just other files
        // passes validation but gives an empty map.
        File[] files = imagesDir.listFiles((dir, name) -> name.endsWith(".bin"));
        // listFiles returns null if images is not a directory or cannot be listed; an empty list
        // is used then.
        return files != null ? List.of(files) : List.of();
    }

    private static Map<String, BinaryData> getFirmwareImagesMap(File file) throws IOException {
        Map<String, BinaryData> imageMap = new HashMap<>();
        List<File> firmwareFiles = getFirmwareImages(file);
        for (File f : firmwareFiles) {
            String name = f.getName();
            byte[] data = FileReader.readFile(f);
            // Gen4FirmwareImage.getFirmware looks entries up by the file-name part of each image
            // path in meta.json, so keys must be bare names.
            imageMap.put(name, new BinaryData(data));
        }
        return imageMap;
    }

    private static void validateGen4FirmwareDirectory(File file) throws FirmwareException {
        if (file == null || !file.isDirectory()) {
            throw new FirmwareException("Expected .rbrfw4 file directory: " + file);
        }

        String[] files = file.list();
        if (files == null || files.length == 0) {
            throw new FirmwareException(String.format("Invalid Gen4 firmware directory '%s': directory is empty",
                    file.getAbsolutePath()));
        }

        // Names compare case-sensitively; for example, entries {meta.json, CHANGES.md} fail
        // because images is absent.
        if (!Set.of(files).containsAll(EXPECTED_FILE_STRUCTURE)) {
            throw new FirmwareException(String.format("Invalid Gen4 firmware directory '%s': missing required files",
                    file.getAbsolutePath()));
        }

        File imagesDir = new File(file, IMAGES_DIR);
        // A plain file named images passes the name check above, so it is rejected here.
        if (!imagesDir.isDirectory()) {
            throw new FirmwareException(String.format("Invalid Gen4 firmware directory '%s': '%s' is not a directory",
                    file.getAbsolutePath(), imagesDir.getPath()));
        }

        File[] imageFiles = imagesDir.listFiles();
        // Any entry counts here, not only .bin files.
        if (imageFiles == null || imageFiles.length == 0) {
            throw new FirmwareException(String.format("Invalid Gen4 firmware directory '%s': '%s' is empty",
                    file.getAbsolutePath(), imagesDir.getPath()));
        }
    }

    /** Don't use directly, use factory methods */
    private Gen4FirmwareImageParser() {
    }
}
