package com.cyteto.v20.locale;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;

/**
 * Static factories for localizeable objects. Each category helper fixes the caption category that
 * is used when the object is translated.
 */
@SuppressWarnings ("deprecation")
public class Loc {

  /**
   * Prepends a string object to a localizeable object.
   * The result is lazily evaluated (i.e. not directly translated).
   *
   * @param prefix
   * @param text
   * @return
   */
  public static LocalizeableObject prepend (Object prefix, LocalizeableObject text) {
    // makeChain returns text itself when it is already a chain, and prepend is then called on that
    // object. The prefix is wrapped untranslated.
    return makeChain (text).prepend (makeLocalizeable (prefix));
  }


  /**
   * Appends a string object to a localizeable object.
   * The result is lazily evaluated (i.e. not directly translated).
   *
   * @param text
   * @param suffix
   * @return
   */
  public static LocalizeableObject append (LocalizeableObject text, Object suffix) {
    return makeChain (text).append (makeLocalizeable (suffix));
  }


  // Plain values get a null caption category, so they are shown as given and never translated.
  private static LocalizeableObject makeLocalizeable (Object text) {
    return untranslated (text);
  }


  // An existing chain is returned as it is. Anything else is wrapped in a new
  // SimpleLocalizeableChain.
  public static LocalizeableChain makeChain (LocalizeableObject text) {
    if (text instanceof LocalizeableChain)
      return (LocalizeableChain)text;
    return new SimpleLocalizeableChain (text);
  }


  // null becomes an empty untranslated string. LocalizeableObjects pass through unchanged and keep
  // their own category. Everything else is converted with toString().
  public static LocalizeableObject untranslated (Object name) {
    if (name == null)
      return untranslated ("");
    if (name instanceof LocalizeableObject)
      return (LocalizeableObject)name;
    return untranslated (name.toString ());
  }


  // With a null category, toStringThis skips translation and only fills in the replacements.
  public static LocalizedString untranslated (String name) {
    return new LocalizedString (null, name);
  }



  /**
   * Returns a LocalizedString with a caption category and the caption itself.
   * The caption will be translated using the caption category.
   * If one or more replacement objects are given, they will be inserted at the $0, $1, ...
   * replacement marks in the caption.
   * The replacement objects can be any sort of objects. Objects without special handling
   * are inserted as their String representation.
   * Moreover, LocalizeableObjects can be given as replacement, as well. They will be
   * evaluated when the LocalizedString itself is converted to a String.
   * 
   * @param category
   * @param caption
   * @return
   */
  public static LocalizedString local (String category, String caption) {
    // The cast picks the varargs overload with a null array rather than an array holding one null,
    // so the result has no replacements.
    return local (category, caption, (Object[])null);
  }


  public static LocalizedString local (String category, String caption, Object... replacement) {
    return new LocalizedString (category, caption, replacement);
  }


  // trusted only affects the Translator-based conversion, where it turns off XSS escaping of the
  // inserted replacement values.
  public static LocalizedString trusted (String category, String caption, Object... replacement) {
    LocalizedString result = new LocalizedString (category, caption, replacement);
    result.setTrusted (true);
    return result;
  }


  /**
   * Converts a phrase into localizeable object.
   * @param phrase
   * @param replacement
   * @return
   */
  public static LocalizedString phrase (String phrase, Object... replacement) {
    return phrase (1, phrase, replacement);
  }


  // Any count other than 1, including 0 and negatives, selects the plural category.
  public static LocalizedString phrase (int count, String phrase, Object... replacement) {
    if (count==1)
      return new LocalizedString (Captions.PHRASES_CATEGORY, phrase, replacement);
    else
      return new LocalizedString (Captions.PHRASES_PLURAL_CATEGORY, phrase, replacement);
  }


  /**
   * Converts a name (either a proper name, an expression not declined etc.) into a LocalizedString.
   * 
   * @param name The name in natural language, not joined or preceeded by any blank spaces, to be converted.
   * @return An instance of LocalizedString which can be used for localization.
   */
  public static LocalizedString name (String name) {
    return name (1, name);
  }


  // Any count but 1 selects the plural category; 2 is just one such value.
  public static LocalizedString plural (String name) {
    return name (2, name);
  }


  // Same rule as phrase: only a count of exactly 1 is singular.
  public static LocalizedString name (int count, String name) {
    if (count==1)
      return new LocalizedString (Captions.NAMES_CATEGORY, name);
    else
      return new LocalizedString (Captions.NAMES_PLURAL_CATEGORY, name);
  }


  /**
   * Concatenates a prefix and suffix around a center localizeable object. The resulting localizeable object
   * is then returned.
   * @param prefix
   * @param text
   * @param suffix
   * @return
   */
	public static LocalizeableObject wrap (Object prefix, LocalizeableObject text, Object suffix) {
	  SimpleLocalizeableChain wrapped = new SimpleLocalizeableChain (text);
	  wrapped.wrap (prefix, suffix);
		return wrapped;
	}


  /**
   * Adds two localizeable objects.
   * @param text1
   * @param text2
   * @return
   */
	public static LocalizeableObject add (Object text1, Object text2) {
	  // Both operands are wrapped first, so plain values stay untranslated. If text1 is already a
	  // chain, text2 is appended to that same object.
	  return makeChain (makeLocalizeable (text1)).append (makeLocalizeable (text2));
	}


  // Only LocalizedString keeps its category and message. Any other type falls back to its
  // toString() and logs a warning with a stack trace.
  public static String format (LocalizeableObject local) {
    if (local instanceof LocalizedString) {
      return ((LocalizedString)local).serialize ();
    } else {
      BsmLogger.logger.warn
        ("Creating serialized format is only supported for class LocalizedString",
         new RuntimeException ("Creating serialized format is only supported for class "
                               + "LocalizedString"));
      return local.toString ();
    }
  }


  // deserialize yields a null category for an empty or blank one, and that case takes
  // defaultCategory. Replacements are not part of the encoding, so the result has none.
  public static LocalizeableObject parse (String encoded, String defaultCategory) {
    LocalizedString parsed = LocalizedString.deserialize (encoded);
    if (J.isEmpty (parsed.getCaptionCategory ()))
      parsed.setCaptionCategory (defaultCategory);
    return parsed;
  }


  public static LocalizedString property (String propertyName) {
    return new LocalizedString ("Properties", propertyName);
  }


  public static LocalizedString system (String name, Object... replacements) {
    return new LocalizedString ("System", name, replacements);
  }


  public static LocalizedString system (String name) {
    return new LocalizedString ("System", name);
  }


  public static LocalizedString menu (String name, Object... replacements) {
    return new LocalizedString ("Menu", name, replacements);
  }

  
  /** @deprecated use tooltip() */
  @Deprecated
  public static LocalizedString toolip (String tooltip, Object... replacements) {
    return tooltip (tooltip, replacements);
  }

  
  public static LocalizedString tooltip (String tooltip, Object... replacements) {
    return new LocalizedString ("Tooltip", tooltip, replacements);
  }


  public static LocalizedString error (String name, Object... replacements) {
    return new LocalizedString ("Error", name, replacements);
  }


  public static LocalizedString action (String name, Object... replacements) {
    return new LocalizedString ("Action", name, replacements);
  }


  public static LocalizedString access (String name, Object... replacements) {
    return new LocalizedString ("Access", name, replacements);
  }


  public static LocalizedString verb (String verb) {
    return new LocalizedString ("Verb", verb);
  }


  public static LocalizedString query (String query) {
    return new LocalizedString ("Query", query);
  }


  public static LocalizeableObject capital (Object caption) {
    return new Capital (caption);
  }


  public static LocalizeableObject uncapital (Object caption) {
    return new Capital (caption, true);
  }


}
