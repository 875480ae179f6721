/*
 * Records visited view names in a file set by init, and every static method does nothing or
 * returns "" until init has run. updateCurrentView appends each name followed by ":::" with no
 * newline, so the single readLine in getCurrentView returns the whole accumulated text, and reset
 * truncates the file to empty.
 */
package com.galtario.audition.com.galtario.audition.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class ViewTracker {
  private static File file;
  public static void init(File viewFile) {
    file = viewFile;
  }

  public static void updateCurrentView(String currentView) {
    if(file == null)
      return;

    try {
      // The true flag opens the file in append mode, so earlier names stay in front of the new
      // one.
      FileWriter writer = new FileWriter(file, true);
      writer.append(currentView);
      writer.append(":::");
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getCurrentView() {
    if(file == null)
      return "";

    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
      String line = bufferedReader.readLine();
      if(line != null)
        return line;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public static void reset() {
    if(file == null)
      return;

    try {
      FileWriter writer = new FileWriter(file);
      writer.write("");
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getParam(String key) {
    return "";
  }
}
