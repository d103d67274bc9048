/*
 * Implements Translator without looking anything up. Captions and reverse captions come back
 * exactly as they are given. The language field is used only when links are turned into text.
 * Amounts are formatted with the number format of the default locale. getCaptions still returns
 * the shared Captions instance, although no method here reads from it.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.document.DocumentLink;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Translates nothing: captions come back as they are given, and links as their own caption or
 * keys. Used where texts must be written in their original, language independent form.
 */
public class NullTranslator implements AppFreeTranslator {

  private static final long serialVersionUID = 1L;

  /**
   * Starts as the default language. Changing it affects only link captions.
   */
  private String language = Language.DEFAULT_LANGUAGE;


  @Override
  public String getLanguage () {
    return language;
  }


  @Override
  public void setLanguage (String language) {
    this.language = language;
  }


  @Override
  public Locale getLocale () {
    return Locale.getDefault ();
  }


  @Override
  public Captions getCaptions () {
    return Captions.getInstance ();
  }


  @Deprecated
  @Override
  public String getCaption (String text) {
    return text;
  }


  @Override
  public String getCaption (String category, String caption) {
    return caption;
  }


  @Override
  public String getCaptionBack (String category, String caption) {
    return caption;
  }


  @Override
  public String getCaption (DocumentLink link) {
    return getCaption (link, true);
  }


  /**
   * The type, if shown, stays untranslated too.
   */
  @Override
  public String getCaption (DocumentLink link, boolean showType) {
    if (link == null)
      return null;
    String caption = link.toString (language, false);
    // The type is put in front of the caption without being translated. For example, type
    // "Customer" and caption "42" give "Customer 42".
    return showType ? link.getDocumentType () + " " + caption : caption;
  }


  @Override
  public String getCaption (String clientId, DocumentLink link, boolean showType) {
    return getCaption (link, showType);
  }


  @Override
  public String formatInDefaultCurrency (double amount) {
    // No two-decimal rule is applied here, so the default-locale format decides how many digits
    // are shown.
    return formatInDefaultCurrency (amount, NumberFormat.getNumberInstance (Locale.getDefault ()));
  }


  @Override
  public String formatInDefaultCurrency (double amount, NumberFormat numberFormat) {
    return numberFormat.format (amount);
  }

}
