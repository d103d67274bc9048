/*
 * Holds an internal text with its kind (name or phrase), replacement values and an optional
 * separator joined to a prefix or suffix text. All fields are final; append and prepend build new
 * objects rather than changing this one.
 */
package com.cyteto.bsmapi.local;

import com.cyteto.bsmapi.BsmLocalText;

public class SimpleLocalText
        implements BsmLocalText {


  public enum Type {
    NAME,
    PHRASE}



  private final String separator;
  private final BsmLocalText prefix;
  private final BsmLocalText suffix;
  private final Object[] replacements;
  private final Type type;
  private final String internalText;



  /**
   * Shortcut for the public constructor with Type.NAME.
   */
  public static SimpleLocalText name( String internalText, Object... replacements ) {
    return new SimpleLocalText( Type.NAME, internalText, replacements );
  }



  public SimpleLocalText( Type type, String internalText, Object... replacements ) {
    // Separator, prefix and suffix start as null for a plain text.
    this( type, internalText, null, null, null, replacements );
  }



  private SimpleLocalText( Type type, String internalText, String separator, BsmLocalText prefix, BsmLocalText suffix, Object... replacements ) {
    this.type = type;
    this.internalText = internalText;
    this.separator = separator;
    this.prefix = prefix;
    this.suffix = suffix;
    this.replacements = replacements;
  }



  @Override
  public BsmLocalText append( String separator, BsmLocalText suffix ) {
    // Returns a new text with the same type and internal text, the given separator and suffix, and
    // no prefix.
    return new SimpleLocalText( type, internalText, separator, null, suffix );
  }



  @Override
  public BsmLocalText prepend( String separator, BsmLocalText prefix ) {
    // Mirror of append: sets the prefix and leaves the suffix null.
    return new SimpleLocalText( type, internalText, separator, prefix, null );
  }



  @Override
  public Type getType() {
    return type;
  }



  @Override
  public String getInternalText() {
    return internalText;
  }



  @Override
  public String getSeparator() {
    return separator;
  }



  @Override
  public BsmLocalText getPrefix() {
    return prefix;
  }



  @Override
  public BsmLocalText getSuffix() {
    return suffix;
  }



  public Object[] getReplacements() {
    return replacements;
  }

}
