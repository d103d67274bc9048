package com.cyteto.v20.locale;

import com.cyteto.v20.document.DocumentLink;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Translates captions and document links into one language and formats amounts for it.
 */
public interface Translator {

  String getLanguage ();


  void setLanguage (String language);


  Locale getLocale ();


  Captions getCaptions ();


  /**
   * @deprecated use {@link #getCaption(String, String)} with a caption category
   */
  @Deprecated
  String getCaption (String text);


  String getCaption (String category, String caption);


  /**
   * Maps a translated caption back to the caption it was translated from.
   */
  String getCaptionBack (String category, String caption);


  String getCaption (DocumentLink link);


  String getCaption (DocumentLink link, boolean showType);


  String getCaption (String clientId, DocumentLink link, boolean showType);


  String formatInDefaultCurrency (double amount);


  String formatInDefaultCurrency (double amount, NumberFormat numberFormat);

}
