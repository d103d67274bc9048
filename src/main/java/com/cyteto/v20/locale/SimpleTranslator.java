package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Translates with a fixed language, caption set and locale. Made from an application, it takes
 * these three from it and keeps no reference to the application itself.
 */
public class SimpleTranslator implements AppFreeTranslator {

  private static final long serialVersionUID = 1L;

  private String language;
  private transient Captions captions;
  private Locale locale;


  public SimpleTranslator (String language, Captions captions, Locale locale) {
    this.language = language;
    this.captions = captions;
    this.locale = locale;
  }


  public SimpleTranslator (Application application) {
    this (application.getLanguage (), application.getCaptions (), application.getLocale ());
  }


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
    return locale;
  }


  /**
   * After deserialization the server's caption set is used.
   */
  @Override
  public Captions getCaptions () {
    if (captions == null)
      captions = Captions.getInstance ();
    return captions;
  }


  @Deprecated
  @Override
  public String getCaption (String text) {
    return getCaptions ().get (text, language);
  }


  @Override
  public String getCaption (String category, String caption) {
    return getCaptions ().get (category, caption, language);
  }


  @Override
  public String getCaptionBack (String category, String caption) {
    return getCaptions ().getBack (category, caption, language);
  }


  @Override
  public String getCaption (DocumentLink link) {
    return getCaption (link, true);
  }


  /**
   * Without an application no document is loaded: the link's own caption (or keys) is used.
   */
  @Override
  public String getCaption (DocumentLink link, boolean showType) {
    if (link == null)
      return null;
    return link.toString (language, showType);
  }


  @Override
  public String getCaption (String clientId, DocumentLink link, boolean showType) {
    return getCaption (link, showType);
  }


  @Override
  public String formatInDefaultCurrency (double amount) {
    return formatInDefaultCurrency (amount, NumberFormat.getNumberInstance (locale == null ? Locale.getDefault () : locale));
  }


  /**
   * No exchange rates are at hand here, so the amount is shown with two decimals as it is.
   */
  @Override
  public String formatInDefaultCurrency (double amount, NumberFormat numberFormat) {
    NumberFormat format = (NumberFormat)numberFormat.clone ();
    format.setMinimumFractionDigits (2);
    format.setMaximumFractionDigits (2);
    return format.format (amount);
  }

}
