/*
 * Splits a cell's text into tokens, runs each through another filter and returns the results as a
 * list value.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.importing.FilterIf;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.StringTokenizer;

public class TokenizingFilter implements FilterIf, CanDescribe {

    private FilterIf tokenFilter;
    private String separatorChars;

    public TokenizingFilter(FilterIf tokenFilter, String separatorChars) {
        this.tokenFilter = tokenFilter;
        this.separatorChars = separatorChars;
    }

    @Override
    public Value filter(Value inputValue) {

        ValueList result = new ValueList();

        // Null input or null text yields an empty list, not null.
        if ( inputValue != null && inputValue.stringValue() != null ) {

            // Each character of separatorChars separates, and empty tokens are dropped: "a;b;;c"
            // with ";" gives a, b and c.
            StringTokenizer tokenizer = new StringTokenizer( inputValue.stringValue(), separatorChars );
            while (tokenizer.hasMoreTokens()) {
                // Each token is filtered on its own, so the inner filter applies per item.
                result.add( tokenFilter.filter( new Value( tokenizer.nextToken() ) ) );
            }

        }

        return new Value( result );

    }

    @Override
    public LocalizeableObject describe() {
        // Describes the separators for missing-value warnings.
        return new LocalizedString( "Tokenizer with separators $0", separatorChars );
    }

}
