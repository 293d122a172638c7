/*
 * Gives the install a stable random identifier. A UUID string is written once to the private file
 * named UUID and read back afterwards. The value is cached in a static field, so later calls in
 * the same process return it without touching the file.
 */
package com.galrevia.util;

import android.content.Context;

import java.util.UUID;

public class UuidUtil {

  private static final String TAG = UuidUtil.class.getSimpleName();
  private static final String INSTALLATION = "UUID";
  private static String id = null;

  public static boolean exists(Context context) {
    return LocalFileUtil.exists(context, INSTALLATION);
  }

  public static void create(Context context) {
    if (!exists(context)) {
      try {
        writeInstallationFile(context);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  public static String getId(Context context) {
    // A fresh install gets the file created first, so the read below finds it. Any I/O failure is
    // rethrown as an unchecked RuntimeException.
    if (id == null) {
      try {
        if (!exists(context)) {
          writeInstallationFile(context);
        }
        id = readInstallationFile(context);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return id;
  }

  private static String readInstallationFile(Context context) throws Exception {
    byte[] bytes = LocalFileUtil.readByte(context, INSTALLATION);
    return new String(bytes);
  }
  
  private static void writeInstallationFile(Context context) throws Exception {
    LocalFileUtil.writeByte(context, INSTALLATION, UUID.randomUUID().toString().getBytes());
  }
}
