/*
 * Keeps a setup properties file up to date and exposes its contents as one shared Properties
 * object. update appends any missing settings block with its default value and rewrites the file
 * only when something was added. getInstance reads the file on its first call and then keeps
 * returning that same object, so later changes written by update are not reloaded.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

public final class SetupProperties {

  /**
   * The path comes from Fullname.fullname; neither update nor getInstance creates the file, and
   * both skip reading it when it does not exist.
   */
  private final static File FILE = new File(Fullname.fullname("setup.properties"));
  private static Properties properties;

  public static void update() {

    try {

      if (FILE.exists()) {
        List<String> lines = Files.readAllLines(FILE.toPath(), Charset.defaultCharset());
        boolean changes = false;
        // has matches the key as a substring anywhere in a line, so a key that appears only inside
        // a comment or within a longer key counts as present, and its block is then not added.
        if (!has(lines, "jvmSettingsVersion")) {
          lines.add("# JVM settings ---------------------------------------------------------------------------");
          lines.add("");
          lines.add("# Version of the settings to use");
          lines.add("# (this number does not exactly refer to the JVM version, but defaults are defined to");
          lines.add("# work with this JVM version)");
          lines.add("# use 0 for 'no defaults' ");
          lines.add("jvmSettingsVersion=6");
          lines.add("");
          changes = true;
        }
        if (!has(lines, "jvmCustomSettings")) {
          lines.add("");
          lines.add("# settings to add to the default settings");
          lines.add("# (to use ONLY the custom settings, set settingsVersion to 0)");
          lines.add("jvmCustomSettings=");
          lines.add("");
          changes = true;
        }
        if (!has(lines, "httpsConnectorMutualTlsEnabled")) {
          lines.add("");
          lines.add("# Ticket 39457. Enables the HTTPS connector with mTLS support. Leave this as");
          lines.add("# false and use httpsConnectorEnabled if mTLS isn't needed.");
          lines.add("httpsConnectorMutualTlsEnabled=false");
          lines.add("");
          changes = true;
        }
        // Rewriting only when a block was added leaves an already complete file untouched;
        // otherwise the original lines are written back in the default charset, with the new
        // blocks at the end.
        if (changes) {
          PrintWriter out = new PrintWriter(FILE);
          for (String line : lines) {
            out.println(line);
          }
          out.close();
        }
      }

    } catch (IOException ex) {
      BsmLogger.log("Error updating setup.properties", ex);
    }

  }

  private static boolean has(List<String> lines, String text) {
    for (String line : lines) {
      if (line.indexOf(text) != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * The result is created once and cached; a missing file gives an empty object, and a read error
   * is ignored, keeping whatever was loaded before it.
   */
  public final static Properties getInstance() {
    if (properties == null) {
      properties = new Properties();
      if (FILE.exists()) {
        try (InputStream is = Files.newInputStream(FILE.toPath())) {
          properties.load(is);
        } catch (Exception ex) {
        }
      }
    }
    return properties;
  }

}
