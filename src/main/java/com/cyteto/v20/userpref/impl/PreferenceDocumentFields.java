/*
 * Shared names for the preference document types and their fields. PreferenceDocument uses them to
 * read and write rows, PreferenceTemplates to lay out the templates, and DocumentPreferenceRequest
 * to build its query. One value lives in Value followed by ValueExt1 to ValueExt10, which split
 * fills and join reads in that order.
 */
package com.cyteto.v20.userpref.impl;

public interface PreferenceDocumentFields {

  /**
   * This type name is the same as the datastore name UserPref.
   */
  public static final String DOCUMENT_TYPE = "UserPref";

  public static final String DOCUMENT_PREF_TEMPLATE = "DocumentPref";

  public static final String USER_PREF_RESET_TYPE = "UserPrefReset";

  /**
   * Identifies user preference rows; document preference rows use the Document field instead.
   */
  public static final String USERID_FIELD = "UserId";

  public static final String DOCUMENT_FIELD = "Document";

  public static final String NAME_FIELD = "Name";

  public static final String INDEX_FIELD = "Index";

  public static final String TYPE_FIELD = "Type";

  public static final String VALUE_FIELD = "Value";

  public static final String VALUE_EXT1_FIELD = "ValueExt1";

  public static final String VALUE_EXT2_FIELD = "ValueExt2";

  public static final String VALUE_EXT3_FIELD = "ValueExt3";

  public static final String VALUE_EXT4_FIELD = "ValueExt4";

  public static final String VALUE_EXT5_FIELD = "ValueExt5";
  
  public static final String VALUE_EXT6_FIELD = "ValueExt6";
  
  public static final String VALUE_EXT7_FIELD = "ValueExt7";
  
  public static final String VALUE_EXT8_FIELD = "ValueExt8";
  
  public static final String VALUE_EXT9_FIELD = "ValueExt9";
  
  public static final String VALUE_EXT10_FIELD = "ValueExt10";
  
}
