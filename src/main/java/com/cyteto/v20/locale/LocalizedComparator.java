package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders captions by their translations in one caption category, as the application's language
 * and locale sort them. Captions with equal translations are ordered by the captions themselves,
 * so none of them is lost in a sorted set.
 */
public class LocalizedComparator implements Comparator<String> {

  private Translator translator;
  private String captionCategory;
  private Collator collator;


  public LocalizedComparator (Application application, String captionCategory) {
    this.translator = application;
    this.captionCategory = captionCategory;
    collator = Collator.getInstance (application.getLocale ());
  }


  @Override
  public int compare (String caption1, String caption2) {
    int result = collator.compare (translator.getCaption (captionCategory, caption1),
                                   translator.getCaption (captionCategory, caption2));
    return result != 0 ? result : caption1.compareTo (caption2);
  }

}
