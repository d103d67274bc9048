package com.cyteto.v20.locale;

/**
 * A copy of a localized string taken at one moment: later changes to the original (its category,
 * message or replacements) do not reach it.
 */
public class FixedLocalizedString extends LocalizedString {

  private static final long serialVersionUID = 1L;


  public FixedLocalizedString (LocalizedString original) {
    super (original);
  }

}
