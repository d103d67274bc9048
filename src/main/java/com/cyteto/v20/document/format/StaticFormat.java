package com.cyteto.v20.document.format;

import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Returns the same format for every value and context. Iteration yields exactly that one format.
 */
public class StaticFormat implements ValueBasedFormats {

   private static final long serialVersionUID = 1L;

   private ValueBasedFormat format;

   public StaticFormat( ValueBasedFormat format ) {
      this.format = format;
   }

   /**
    * Evaluate the formats of a value. At least one format is valid, with zero or more subformats
    * added in case of multiple formats.
    * 
    * @param value The value of interest
    * @param variables Application local constants
    * @return The formatting
    */
   @Override
   public ValueBasedFormat evaluate( Value value, ApplicationValues variables ) {
      return format;
   }

   /**
    * Evaluate the formats of a value in a given context, e.g. in the context of a value of another
    * column. The context is defined by a document, which provides all values.
    * 
    * At least one format is valid, with zero or more subformats added in case of multiple formats.
    * 
    * @param value The value of interest
    * @param variables Application local constants
    * @param context The (optional) document, which provides access to all field values
    * @return The formatting
    */
   @Override
   public ValueBasedFormat evaluate( Value value, ApplicationValues variables, Document context ) {
      // The context is ignored and may be null.
      return format;
   }

   @Override
   public Iterator<ValueBasedFormat> iterator() {
      // A singleton list, so the iterator does not support remove.
      return Collections.singletonList( format ).iterator();
   }

   @Override
   public String format() {
      // This format has no format text.
      return null;
   }

   @Override
   public SortedMap<Range<Double>, ValueBasedFormat> createRanges( ApplicationValues local ) {
      SortedMap<Range<Double>, ValueBasedFormat> result = new TreeMap<>();
      // One range covers all finite doubles, both ends inclusive. It starts at -Double.MAX_VALUE,
      // the most negative finite double, not Double.MIN_VALUE, which is positive. NaN and the
      // infinities lie outside it.
      result.put( new SimpleRange<>( -Double.MAX_VALUE, true, Double.MAX_VALUE, true ), format );
      return result;
   }

}
