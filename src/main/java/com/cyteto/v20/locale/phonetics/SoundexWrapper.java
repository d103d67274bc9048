package com.cyteto.v20.locale.phonetics;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.language.ColognePhonetic;
import org.apache.commons.codec.language.Soundex;

/**
 * Tells how alike two texts sound, from 0 (not at all) to 4 (the same), as Soundex does. German
 * texts are compared by their Cologne phonetic codes, which know the German sounds and umlauts.
 */
public class SoundexWrapper {

  private static final int MAX_DIFF = 4;

  private final boolean german;


  public SoundexWrapper (String language) {
    german = language != null && language.equalsIgnoreCase ("German");
  }


  public int getSoundexDiff (String text1, String text2) {
    if (german) {
      ColognePhonetic cologne = new ColognePhonetic ();
      return diff (cologne.encode (text1), cologne.encode (text2));
    }
    try {
      return Soundex.US_ENGLISH.difference (text1, text2);
    }
    catch (EncoderException | IllegalArgumentException ex) {
      // a letter Soundex does not know: compare the codes of the letters it knows
      return diff (encode (text1), encode (text2));
    }
  }


  private static String encode (String text) {
    StringBuilder known = new StringBuilder ();
    for (char c : text.toCharArray ())
      if (c < 128 && Character.isLetter (c))
        known.append (c);
    return Soundex.US_ENGLISH.encode (known.toString ());
  }


  // the number of the first four places in which the codes agree; equal codes agree fully
  private static int diff (String code1, String code2) {
    if (code1.equals (code2))
      return MAX_DIFF;
    int same = 0;
    for (int i = 0; i < MAX_DIFF && i < code1.length () && i < code2.length (); i++)
      if (code1.charAt (i) == code2.charAt (i))
        same++;
    return same;
  }

}
