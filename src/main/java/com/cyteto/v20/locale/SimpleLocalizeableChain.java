package com.cyteto.v20.locale;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain around one central text. Prepended parts come before it (the last prepended first),
 * appended parts after it. Subclasses supply their own central text by overriding toStringThis.
 */
public class SimpleLocalizeableChain implements LocalizeableChain {

  private static final long serialVersionUID = 1L;

  private LocalizeableObject text;
  private List<LocalizeableObject> before = new ArrayList<LocalizeableObject> ();
  private List<LocalizeableObject> after = new ArrayList<LocalizeableObject> ();
  // only the chain made by empty() has no central text
  private boolean blank;


  protected SimpleLocalizeableChain () {
  }


  public SimpleLocalizeableChain (LocalizeableObject text) {
    this.text = text;
  }


  /**
   * A chain with no text yet: it converts to "" and takes no separator before its first part.
   */
  public static SimpleLocalizeableChain empty () {
    SimpleLocalizeableChain chain = new SimpleLocalizeableChain ();
    chain.blank = true;
    return chain;
  }


  private boolean isEmpty () {
    return blank && before.isEmpty () && after.isEmpty ();
  }


  @Override
  public LocalizeableChain append (Object text) {
    after.add (Loc.untranslated (text));
    return this;
  }


  @Override
  public LocalizeableChain append (Object separator, Object text) {
    if (! isEmpty ())
      append (separator);
    return append (text);
  }


  @Override
  public LocalizeableChain prepend (Object text) {
    before.add (0, Loc.untranslated (text));
    return this;
  }


  @Override
  public LocalizeableChain prepend (Object separator, Object text) {
    if (! isEmpty ())
      prepend (separator);
    return prepend (text);
  }


  public void wrap (Object prefix, Object suffix) {
    prepend (prefix);
    append (suffix);
  }


  /**
   * The whole chain with its first letter in upper case.
   */
  public LocalizeableObject capital () {
    return new Capital (this);
  }


  /**
   * The central text alone, translated by the translator.
   */
  public String toStringThis (Translator translator) {
    return text == null ? "" : text.toString (translator);
  }


  public String toStringThis (String language) {
    return text == null ? "" : text.toString (language);
  }


  @Override
  public String toString (Translator translator) {
    StringBuilder result = new StringBuilder ();
    for (LocalizeableObject part : before)
      result.append (part.toString (translator));
    result.append (toStringThis (translator));
    for (LocalizeableObject part : after)
      result.append (part.toString (translator));
    return result.toString ();
  }


  @Override
  public String toString (String language) {
    StringBuilder result = new StringBuilder ();
    for (LocalizeableObject part : before)
      result.append (part.toString (language));
    result.append (toStringThis (language));
    for (LocalizeableObject part : after)
      result.append (part.toString (language));
    return result.toString ();
  }


  /**
   * Without a session the chain is shown in the default language.
   */
  @Override
  public String toString () {
    return toString (Language.DEFAULT_LANGUAGE);
  }

}
