/*
 * A message that is turned into text only when rendered: a caption category selects the
 * translation of the message key, and the $0, $1, ... marks in the result are filled from a
 * replacement array. Rendering works either through a Translator or through Captions for a
 * language code. With no category, or no translator or language, the raw message is used.
 * Replacements that are links, documents or other localizeable objects are themselves rendered
 * with the same translator or language.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.NoTypeDocumentLink;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalizedString extends SimpleLocalizeableChain {

	private static final long serialVersionUID = 1L;

  /**
   * Null means the message is used as is, without translation.
   */
  private String captionCategory;
  private String message;
  /**
   * May be null; element i fills the mark "$" + i.
   */
  private Object[] replacements;
  /**
   * When false, replacements rendered through a Translator are HTML-escaped before insertion.
   */
  private boolean trusted;


  public LocalizedString (String captionCategory, String message) {
    this.captionCategory = captionCategory;
    this.message = message;
  }


  /**
   * The fixed-arity constructors each build a fresh array of exactly that many replacements; two
   * arguments, for example, fill $0 and $1.
   */
  public LocalizedString (String captionCategory, String message, Object replacement1) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = new Object[1];
    this.replacements[0] = replacement1;
  }


  public LocalizedString (String captionCategory, String message, Object replacement1,
                          Object replacement2) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = new Object[2];
    this.replacements[0] = replacement1;
    this.replacements[1] = replacement2;
  }


  public LocalizedString (String captionCategory, String message, Object replacement1,
                          Object replacement2, Object replacement3) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = new Object[3];
    this.replacements[0] = replacement1;
    this.replacements[1] = replacement2;
    this.replacements[2] = replacement3;
  }


  public LocalizedString (String captionCategory, String message, Object replacement1,
                          Object replacement2, Object replacement3, Object replacement4) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = new Object[4];
    this.replacements[0] = replacement1;
    this.replacements[1] = replacement2;
    this.replacements[2] = replacement3;
    this.replacements[3] = replacement4;
  }


  public LocalizedString (String captionCategory, String message, Object replacement1,
                          Object replacement2, Object replacement3, Object replacement4,
                          Object replacement5) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = new Object[5];
    this.replacements[0] = replacement1;
    this.replacements[1] = replacement2;
    this.replacements[2] = replacement3;
    this.replacements[3] = replacement4;
    this.replacements[4] = replacement5;
  }


  public LocalizedString (String captionCategory, String message, Object replacement1,
                          Object replacement2, Object replacement3, Object replacement4,
                          Object replacement5, Object replacement6) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = new Object[6];
    this.replacements[0] = replacement1;
    this.replacements[1] = replacement2;
    this.replacements[2] = replacement3;
    this.replacements[3] = replacement4;
    this.replacements[4] = replacement5;
    this.replacements[5] = replacement6;
  }


  /**
   * Keeps the given array itself, so the caller's later changes to it show through; Loc.local
   * passes null here when no replacements are given.
   */
  public LocalizedString (String captionCategory, String message, Object[] replacements) {
    this.captionCategory = captionCategory;
    this.message = message;
    this.replacements = replacements;
  }

  
  /**
   * Copies the replacement array element by element, so addReplacement on either object does not
   * affect the other. The replacement objects themselves are shared. The trusted flag is not
   * copied, so the copy starts untrusted.
   */
  public LocalizedString (LocalizedString original) {
    this.captionCategory = original.getCaptionCategory ();
    this.message = original.getMessage ();
    if (original.replacements != null) {
      replacements = new Object [original.replacements.length];
      for (int i=0; i<original.replacements.length; i++)
        replacements[i] = original.replacements[i];
    }
  }

  
  @Override
  public String toStringThis (Translator translator) {
    // Translation needs both a category and a translator; otherwise the untranslated message still
    // gets its replacements filled in.
    if (captionCategory !=null && translator!=null) {
      String translated = translator.getCaption (captionCategory, message);
      return replace (translator, translated);
    } else {
      return replace (translator, message);
    }
  }


  @Override
  public String toStringThis (String language) {
    if (captionCategory !=null && language!=null) {
      String translated = Captions.getInstance ().get (captionCategory, message, language);
      return replace (language, translated);
    } else {
      return replace (language, message);
    }
  }

  
  /**
   * Fills marks in index order; for example, "Saved $0 of $1" with replacements {3, 5} gives
   * "Saved 3 of 5". The first matching branch decides how a value is rendered. Plain strings are
   * inserted as they are, and links go through the translator (NoTypeDocumentLink with false,
   * DocumentLink with true) or through toString when there is no translator. Documents use their
   * display name, localizeable objects are rendered recursively, and anything else, null included,
   * goes through string concatenation.
   */
  private String replace (Translator translator, String text) {
    for (int i=0; replacements!=null && i<replacements.length; i++) {
      String replacement = null;
      
      if (replacements[i] instanceof String) {
        replacement = (String)replacements[i];
      } else if (replacements[i] instanceof NoTypeDocumentLink) {
        if (translator == null)
          replacement = replacements[i] + "";
        else
          replacement = translator.getCaption ((NoTypeDocumentLink)replacements[i], false);
      } else if (replacements[i] instanceof DocumentLink) {
        if (translator == null)
          replacement = replacements[i] + "";
        else
          replacement = translator.getCaption ((DocumentLink)replacements[i], true);        
      } else if (replacements[i] instanceof Document)
        replacement = ((Document)replacements[i]).getDisplayName ();
      else if (replacements[i] instanceof LocalizeableObject) {
        replacement = ((LocalizeableObject)replacements[i]).toString (translator);
      } else {
        replacement = replacements[i] + "";
      }
        
      // Escaping applies to each replacement only, never to the translated message text.
      if (! trusted)
        replacement = HtmlUtils.escapeXss (replacement);
      
      text = StringUtils.replace (text,
                                  "$" + i,
                                  replacement);
    }
    return text;
  }  
  
  /**
   * Follows the same branch order as the Translator variant, but renders links and localizeable
   * objects for the language code.
   */
  private String replace (String language, String text) {
    for (int i=0; replacements!=null && i<replacements.length; i++) {
      String replacement = null;
      
      if (replacements[i] instanceof String) {
        replacement = (String)replacements[i];
      } else if (replacements[i] instanceof NoTypeDocumentLink) {
        if (language == null)
          replacement = replacements[i] + "";
        else
          replacement = ((NoTypeDocumentLink)replacements[i]).toString (language, false);
      } else if (replacements[i] instanceof DocumentLink) {
        if (language == null)
          replacement = replacements[i] + "";
        else
          replacement = ((DocumentLink)replacements[i]).toString (language, true);        
      } else if (replacements[i] instanceof Document)
        replacement = ((Document)replacements[i]).getDisplayName ();
      else if (replacements[i] instanceof LocalizeableObject) {
        replacement = ((LocalizeableObject)replacements[i]).toString (language);
      } else {
        replacement = replacements[i] + "";
      }
        
      text = StringUtils.replace (text,
                                  "$" + i,
                                  replacement);
    }
    return text;
  }


  public String getCaptionCategory () {
    return captionCategory;
  }


  public void setCaptionCategory (String captionCategory) {
    this.captionCategory = captionCategory;
  }


  public String getMessage () {
    return message;
  }


  public void setMessage (String message) {
    this.message = message;
  }


  public String serialize () {
    // Only category and message are written, so replacements and the trusted flag are lost. A null
    // category is written as an empty string, giving for example "<<>>Open".
    return (captionCategory==null ? "" : captionCategory) +"<<>>" + message;
  }


  public static LocalizedString deserialize (String serialized) {
    // Splits at the first separator, and the 4 skips its length. "Menu<<>>Open" gives category
    // "Menu" and message "Open", while a string without a separator becomes the message alone.
    int sepIndex = serialized.indexOf ("<<>>");
    String captionCategory = null;
    String message = null;
    if (sepIndex == -1)
      message = serialized;
    else {
      captionCategory = serialized.substring (0, sepIndex);
      message = serialized.substring (sepIndex + 4);
    }
    // A blank category maps back to null, so a serialized null category comes back as null.
    if (captionCategory != null && captionCategory.trim ().length ()==0)
      captionCategory = null;
    return new LocalizedString (captionCategory, message);
  }


  @Override
  public boolean equals (Object o) {
    // Equality uses category and message only; replacements and the trusted flag are ignored.
    if (!(o instanceof LocalizedString))
      return false;
    LocalizedString other = (LocalizedString)o;
    return
      StringUtils.equal (captionCategory, other.getCaptionCategory (), false, false, false) &&
      StringUtils.equal (message, other.getMessage (), false, false, false);
  }


  public void addReplacement (Object replacement) {
    // Grows the array by one each time by building a new array, so an array handed to the array
    // constructor is replaced rather than written into.
    if (replacements == null) {
      replacements = new Object[1];
      replacements[0] = replacement;
    } else {
      List<Object> list = new ArrayList<Object> (Arrays.asList (replacements));
      list.add (replacement);
      replacements = list.toArray ();
    }
  }

  
  @Override
  public LocalizeableChain clone () {
    // The copy constructor gives the clone its own replacement array.
    return new LocalizedString (this);
  }

  
  public FixedLocalizedString fixed () {
    return new FixedLocalizedString (this);
  }


  public boolean isTrusted () {
    return trusted;
  }


  public void setTrusted (boolean trusted) {
    this.trusted = trusted;
  }

}
