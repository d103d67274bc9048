package com.cyteto.v20.locale.encoding;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Converts text between Unicode and 7-bit forms: HTML numeric character references (&amp;#228;)
 * for datastores and pages, \\u escapes for JavaScript. Whether the browser gets Unicode as it is
 * or encoded depends on the setting this manager was made with.
 */
public class EncodingManager implements ServerComponent {

  private static EncodingManager instance;

  private final boolean unicodeBrowser;


  /**
   * The server's manager: browsers receive Unicode as it is.
   */
  public EncodingManager () {
    this (true);
  }


  public EncodingManager (boolean unicodeBrowser) {
    this.unicodeBrowser = unicodeBrowser;
  }


  public static EncodingManager getInstance () {
    if (instance == null && Server.getServer () != null)
      instance = Server.getServer ().getComponentOfType (EncodingManager.class);
    if (instance == null)
      instance = new EncodingManager ();
    return instance;
  }


  /**
   * Every character beyond ASCII becomes a numeric character reference, e.g. "ä" gives "&#228;".
   */
  public String uni2html (String text) {
    if (text == null)
      return null;
    StringBuilder result = null;
    for (int i = 0; i < text.length (); ) {
      int c = text.codePointAt (i);
      if (c > 127 && result == null)
        result = new StringBuilder (text.substring (0, i));
      if (result != null) {
        if (c > 127)
          result.append ("&#").append (c).append (';');
        else
          result.append ((char)c);
      }
      i += Character.charCount (c);
    }
    return result == null ? text : result.toString ();
  }


  /**
   * Numeric character references (decimal or hexadecimal) become the characters they stand for;
   * any other text stays as it is.
   */
  public String html2uni (String text) {
    if (text == null || text.indexOf ("&#") == -1)
      return text;
    StringBuilder result = new StringBuilder ();
    int i = 0;
    while (i < text.length ()) {
      int start = text.indexOf ("&#", i);
      int end = start == -1 ? -1 : text.indexOf (';', start);
      if (start == -1 || end == -1) {
        result.append (text, i, text.length ());
        break;
      }
      result.append (text, i, start);
      String number = text.substring (start + 2, end);
      try {
        int c = number.startsWith ("x") || number.startsWith ("X")
          ? Integer.parseInt (number.substring (1), 16)
          : Integer.parseInt (number);
        result.appendCodePoint (c);
      }
      catch (IllegalArgumentException ex) {
        // no character reference: keep it as text
        result.append (text, start, end + 1);
      }
      i = end + 1;
    }
    return result.toString ();
  }


  public String unicode2browser (String text) {
    return unicodeBrowser ? text : uni2html (text);
  }


  public String browser2unicode (String text) {
    return unicodeBrowser ? text : html2uni (text);
  }


  /**
   * Every character beyond ASCII becomes a \\u escape, e.g. "ä" gives "\\u00e4".
   */
  public String unicode2javascript (String text) {
    if (text == null)
      return null;
    StringBuilder result = new StringBuilder ();
    for (char c : text.toCharArray ()) {
      if (c > 127)
        result.append (String.format ("\\u%04x", (int)c));
      else
        result.append (c);
    }
    return result.toString ();
  }

}
