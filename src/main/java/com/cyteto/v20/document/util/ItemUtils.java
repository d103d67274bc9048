package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.IndexedItem;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utility methods to work with DataItems.
 */

public class ItemUtils {
  
  
  public static String debug( DataItem item ) {
    return debug( item, null );
  }
  
  
  /**
   * Builds a newline-joined dump: a header with type and description, then one indented line per
   * field with its value and " *" for key fields. When a template is given, only fields it has a
   * value for are listed.
   */
  public static String debug( DataItem item, DocumentTemplate template ) {

    StringList result = new StringList( "\n" );

    result.add( "Item " + item.getType() + " '" + item.getDescription() + "'" );

    final String SEP = ": ";
    final String INDENT = "  ";
    
    // Find longest field name
    int captionLength = 0;

    // E.g. if the longest name is "Customer" (8 chars), the caption width becomes 8 + 2 + 2 = 12.
    Iterator<String> nameIterator = item.getNames();
    while( nameIterator.hasNext() )
      captionLength = Math.max( captionLength, nameIterator.next().length() );

    captionLength += SEP.length() + INDENT.length();
    
    Iterator<String> fieldIterator = null;

    // IndexedItem fields keep their getNames order; all other items are sorted by name through a
    // TreeSet.
    if( item instanceof IndexedItem ) // Original order
      fieldIterator = item.getNames();
    else { // Alphabetical order
      SortedSet<String> sorted = new TreeSet();
      CollectionUtils.add( sorted, item.getNames() );
      fieldIterator = sorted.iterator();
    }

    while( fieldIterator.hasNext() ) {

      String field = fieldIterator.next();

      if( template == null || template.hasValue( field ) ) {

        String fieldCaption = StringUtils.makeFit(
            field + ": ", captionLength, StringUtils.CUT_END, "...", " " );
        result.add(
            INDENT
          + fieldCaption
          + "\t" + item.get( field )
          + ( item.isKey( field ) ? " *" : "" )
        );

      }

    }

    return result.toString();

  }
  
  
  public static Document toDocument( DataItem item ) {
    return toDocument( null, item );
  }

  
  /**
   * Copies each name, value and key flag in getNames order, then the item's type; the one-argument
   * overload passes a null application.
   */
  public static Document toDocument( Application application, DataItem item ) {

    Document document = new Document( application );

    Iterator<String> nameIterator = item.getNames();
    
    while( nameIterator.hasNext() ) {

      String field = nameIterator.next();

      boolean isKey = item.isKey( field );
      Value value = item.get( field );

      document.addValue( field, value, isKey );
      
    }

    document.setType( item.getType() );

    return document;
    
  }
  
  
}
