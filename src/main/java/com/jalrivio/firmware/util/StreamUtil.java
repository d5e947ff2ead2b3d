/*
 * Loads classpath resources with this class's loader and drains a stream into a UTF-8 string,
 * leaving the stream open for the caller to close.
 */
package com.jalrivio.firmware.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
  private static final int READ_BUFFER_SIZE = 8192;

  public static InputStream getResourceAsStream(String name) {
    return StreamUtil.class.getClassLoader().getResourceAsStream(name);
  }

  public static String readStreamToString(InputStream stream) throws IOException {
    final ByteArrayOutputStream data = new ByteArrayOutputStream(stream.available());
    final byte[] buffer = new byte[READ_BUFFER_SIZE];

    int length = 0;
    // Stops once read returns zero or -1.
    while ((length = stream.read(buffer)) > 0) {
      data.write(buffer, 0, length);
    }

    return data.toString("UTF-8");
  }
}
