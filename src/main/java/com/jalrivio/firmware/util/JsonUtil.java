package com.jalrivio.firmware.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.file.FileValidator;

import java.io.File;
import java.io.IOException;

/**
 * Utilities for handling JSON files.
 */
public class JsonUtil {

    /**
     * A single mapper serves every read and is never reconfigured after it is built.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    /**
     * Get the node associated with the specified key (case-insensitive).
     * @param node node to search
     * @param key field name to look up
     * @return the matching node, or null if none was found
     */
    public static JsonNode getCaseInsensitiveNode(JsonNode node, String key) {
        
        // A null node or key yields null instead of throwing.
        if ((node == null) || (key == null)) {
            return null;
        }
        
        // Attempt to get it with exact case
        JsonNode value = node.get(key);
        // Only two spellings are tried: the key as given and its all-lowercase form. A mixed-case
        // field such as "Version" is found only by its exact name.
        if (value != null) {
            return value;
        }
        
        // Try again with lower case
        return node.get(key.toLowerCase());
    }

    /**
     * Read the specified JSON file.
     * @param file JSON file to read
     * @param objectType type to read the content into
     * @return the parsed content
     */
    public static <T> T read(File file, Class<T> objectType) throws IOException {

        // Validate file
        FileValidator.validate(file);

        // Ensure that the file is *.json
        if (!file.getName().toLowerCase().endsWith(".json")) {
            // The suffix test ignores case, so "FW.JSON" is accepted.
            throw new IllegalArgumentException("File must have a .json extension: " + file.getAbsolutePath());
        }

        // Ensure that the type is valid
        if (objectType == null) {
            throw new IllegalArgumentException("Target type must not be null");
        }

        // Read file
        return MAPPER.readValue(file, objectType);
    }

    private JsonUtil() {
    }
}
