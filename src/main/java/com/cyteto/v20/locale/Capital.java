package com.cyteto.v20.locale;

/**
 * A text shown with its first letter in upper case, or in lower case for "uncapital". The text is
 * translated first, so the rule applies to the translation.
 */
public class Capital implements LocalizeableObject {

  private static final long serialVersionUID = 1L;

  private LocalizeableObject text;
  private boolean uncapital;


  public Capital (Object text) {
    this (text, false);
  }


  public Capital (Object text, boolean uncapital) {
    this.text = Loc.untranslated (text);
    this.uncapital = uncapital;
  }


  private String firstLetter (String translated) {
    if (translated == null || translated.isEmpty ())
      return translated;
    String first = translated.substring (0, 1);
    return (uncapital ? first.toLowerCase () : first.toUpperCase ()) + translated.substring (1);
  }


  @Override
  public String toString (Translator translator) {
    return firstLetter (text.toString (translator));
  }


  @Override
  public String toString (String language) {
    return firstLetter (text.toString (language));
  }


  @Override
  public String toString () {
    return toString (Language.DEFAULT_LANGUAGE);
  }

}
