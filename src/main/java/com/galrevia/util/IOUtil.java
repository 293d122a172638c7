/*
 * Static helpers that read an input stream fully into memory, optionally as text, and write bytes
 * or encoded text to an output stream. None of them closes the streams it is given, so the caller
 * owns those streams and can release them through closeQuietly.
 */
package com.galrevia.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream reads and writes for LocalFileUtil.
 */
public class IOUtil {

  private IOUtil() {
  }

  public static byte[] toByteArray(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int length;
    // The loop ends only when read returns -1, so the call blocks until the stream ends; a stream
    // with no data gives an empty array.
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
    return out.toByteArray();
  }

  public static String toString(InputStream in, String encoding) throws IOException {
    return new String(toByteArray(in), encoding);
  }

  public static void write(byte[] data, OutputStream out) throws IOException {
    out.write(data);
    out.flush();
  }

  public static void write(String data, OutputStream out, String encoding) throws IOException {
    write(data.getBytes(encoding), out);
  }

  /** Closes without throwing; null is ignored. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
    }
  }
}
