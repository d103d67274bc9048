package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * A language by its name, as the caption sets are named (e.g. "German").
 */
public class Language implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The language the captions are written in, so it needs no translation.
   */
  public static final String DEFAULT_LANGUAGE = "English";

  private final String name;


  public Language (String name) {
    this.name = name == null ? DEFAULT_LANGUAGE : name;
  }


  @Override
  public String toString () {
    return name;
  }

}
