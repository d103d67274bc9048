/*
 * Turns a wiki tag's search settings into a field description. The constructor reads the search,
 * fieldsearch and ignore attributes and splits the first two on commas. isSearch reports whether
 * either search form was given. Fieldsearch entries are grouped by data store and type into lists
 * of field names.
 */
package com.cyteto.v20.gui.wiki.interpreter;

import com.cyteto.v20.gui.wiki.lexer.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that represents a field in the wiki.
 */
public class Field {

  private String name;

  /**
   * Comma-split search values; stays null when the tag has no search attribute.
   */
  private String[] search;

  private Map<String, List<String>> fieldSearch;

  private String ignore;

  public Field( String name, Tag tag ) {
    this.name = name;
    if( tag.has( "search" ) ) {
      this.search = tag.get( "search" ).split( "," );
    }
    if( tag.has( "fieldsearch" ) ) {
      this.fieldSearch = getFieldSearch( tag.get( "fieldsearch" ).split( "," ) );
    }
    ignore = tag.get( "ignore" );
  }

  public String getName() {
    return name;
  }

  public String[] getSearch() {
    return search;
  }

  public Map<String, List<String>> getFieldSearch() {
    return fieldSearch;
  }

  public String getIgnore() {
    return ignore;
  }

  public boolean isSearch() {
    return search != null || fieldSearch != null;
  }

  /**
   * Qualifiers carry over between entries: "Main.Person.name,age,Address.city" gives Main.Person
   * with name and age, and Main.Address with city. A bare name given before any type lands under
   * "Default.null", and entries with four or more dot-separated parts are skipped.
   */
  private Map<String, List<String>> getFieldSearch( String[] parts ) {
    Map<String, List<String>> result = new HashMap<>();

    String dataStore = "Default";
    String type = null;
    for( String part : parts ) {
      String field = null;
      String[] args = part.split( "\\." );
      int l = args.length;
      if( l == 3 ) { // Data store, type and field name
        dataStore = args[0];
        type = args[1];
        field = args[2];
      } else if( l == 2 ) { // Type and field name
        type = args[0];
        field = args[1];
      } else if( l == 1 ) { // Field name
        field = args[0];
      }
      if( field != null ) {
        List<String> list = result.get( dataStore + '.' + type );
        if( list == null ) {
          list = new ArrayList<>();
          result.put( dataStore + '.' + type, list );
        }
        list.add( field );
      }
    }

    return result;
  }

}
