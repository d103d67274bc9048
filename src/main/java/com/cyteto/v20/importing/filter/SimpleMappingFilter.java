/*
 * Maps cell values to replacement values through a lookup table, falling back to a default, and
 * describes a sample of the table for warnings.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.FilterIf;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;
import java.util.Map;

public class SimpleMappingFilter implements FilterIf, CanDescribe {

    private Map<Value, Value> mappings;
    private Value defaultValue;

    public SimpleMappingFilter(Map<Value, Value> mappings, Value defaultValue ) {
        this.defaultValue = defaultValue;
        this.mappings = mappings;
    }

    @Override
    public Value filter(Value inputValue) {

        // Lookup relies on Value equality and hashing; a key mapped to null is treated like a
        // missing key.
        Value result = mappings.get( inputValue );
        if ( result == null ) {
            // The default may itself be null, in which case null is returned.
            result = defaultValue;
        }

        return result;

    }

    @Override
    public LocalizeableObject describe() {

        LocalizedString result = new LocalizedString( "Document", "Map" );

        int count = 0;

        Iterator<Map.Entry<Value, Value>> iterator = mappings.entrySet().iterator();
        // Lists at most six entries, in the map's iteration order, each as "key <> value".
        while (iterator.hasNext() && count < 6) {
            Map.Entry<Value, Value> currentEntry = iterator.next();
            result.append( Loc.untranslated( currentEntry.getKey() + " <> " + currentEntry.getValue() ) );
            count++;
        }

        // The default is appended only when one is set.
        if ( defaultValue != null ) {
            result.append( new LocalizedString( "Importing", "Default value" ).append( defaultValue ) );
        }

        return result;

    }

}
