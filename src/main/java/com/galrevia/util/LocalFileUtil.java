/*
 * Wraps the app's private internal-storage directory. Each path is taken relative to the Context
 * files directory, and reads and writes go through openFileInput and openFileOutput. The IOUtil
 * helpers copy the stream contents, and each stream opened here is closed in a finally block
 * whether or not the copy succeeds.
 */
package com.galrevia.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LocalFileUtil {

  private LocalFileUtil() {
  }

  public static boolean exists(Context context, String filepath) {
    // Builds the same location that openFileInput and openFileOutput use, so a file written by
    // this class is found here.
    File file = new File(context.getFilesDir().getPath() + "/" + filepath);
    return file.exists();
  }

  public static boolean delete(Context context, String filepath) {
    return context.deleteFile(filepath);
  }

  public static String readString(Context context, String filepath) throws Exception {
    FileInputStream in = null;
    try {
      in = context.openFileInput(filepath);
      return IOUtil.toString(in, "UTF-8");
    } finally {
      IOUtil.closeQuietly(in);
    }
  }

  public static byte[] readByte(Context context, String filepath) throws Exception {
    FileInputStream in = null;
    try {
      in = context.openFileInput(filepath);
      return IOUtil.toByteArray(in);
    } finally {
      IOUtil.closeQuietly(in);
    }
  }

  public static void writeString(Context context, String filepath, String data)
      throws Exception {
    FileOutputStream writer = null;
    try {
      // MODE_PRIVATE truncates any existing file, so each write replaces the whole content rather
      // than appending to it.
      writer = context.openFileOutput(filepath, Context.MODE_PRIVATE);
      IOUtil.write(data, writer, "UTF-8");
    } finally {
      IOUtil.closeQuietly(writer);
    }
  }

  public static void writeByte(Context context, String filepath, byte[] data) throws Exception {
    FileOutputStream writer = null;
    try {
      writer = context.openFileOutput(filepath, Context.MODE_PRIVATE);
      IOUtil.write(data, writer);
    } finally {
      IOUtil.closeQuietly(writer);
    }
  }
}
