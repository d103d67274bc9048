/*
 * An ordered, iterable, serializable collection of value based formats: evaluate picks the format
 * that applies to a value, with or without a context document, format gives its text form, and
 * createRanges maps numeric ranges to formats.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;

import java.io.Serializable;
import java.util.SortedMap;

public interface ValueBasedFormats extends Iterable<ValueBasedFormat>, Serializable  {
    
    
    public ValueBasedFormat evaluate(Value value, ApplicationValues variables);

    public ValueBasedFormat evaluate(Value value, ApplicationValues variables, Document context);
    
    public String format();
    
    /**
     * Returns range interpretation of these value based formats.
     */
    public SortedMap<Range<Double>, ValueBasedFormat> createRanges(ApplicationValues variables);


}
