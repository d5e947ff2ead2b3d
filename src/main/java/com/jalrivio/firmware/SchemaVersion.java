package com.jalrivio.firmware;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies the schema version of the annotated data format, e.g. "0.1.3".
 */
@Retention(RetentionPolicy.CLASS)
public @interface SchemaVersion {

    /**
     * CLASS retention keeps this in class files, but it is not visible through reflection at
     * runtime.
     */
    String value();
}
