/*
 * Collects the values exchanged with the client for one document, grouped per Gui5Ref in insertion
 * order, with each ref mapping to a ValuesForRef list. Access to the map goes through synchronized
 * methods. get(Gui5Ref) creates missing entries, addValue appends through it, and getValue looks
 * up without creating. toString renders the whole map as indented JSON.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.pojo.Pojos;

import java.util.LinkedHashMap;

/** Represents the values send from the server to the client or vice versa for
 * a specific document
 */
public class Values extends LinkedHashMap<Gui5Ref,ValuesForRef> {

    private static final long serialVersionUID = 1L;



    /**
     * A call whose argument has the static type Gui5Ref binds to the overload below, which creates
     * entries. Only calls typed as Object reach this plain lookup.
     */
    @Override
    public synchronized ValuesForRef get( Object key ) {
        return super.get( key );
    }


    @Override
    public synchronized ValuesForRef put( Gui5Ref key, ValuesForRef value ) {
        return super.put( key, value );
    }



    /**
     * On a miss, an empty ValuesForRef is created and stored, so even a read adds the ref to the
     * map.
     */
    public synchronized ValuesForRef get( Gui5Ref ref ) {
        ValuesForRef valuesForRef = super.get( ref );
        if ( valuesForRef == null ) {
            valuesForRef = new ValuesForRef();
            put( ref, valuesForRef );
        }

        return valuesForRef;
    }


    public synchronized void addValue( Gui5Ref ref, Value value ) {
        // Null refs and values are rejected with unchecked exceptions instead of being stored.
        if ( ref == null ) {
            throw new RuntimeException( "Cannot send value for null ref" );
        }
        if ( value == null ) {
            throw new RuntimeException( "Cannot send null value for ref " + ref );
        }
        get(ref).add( value );
    }


    public synchronized Value getValue( Gui5Ref ref, String field ) {
        // Uses super.get so that a lookup for an unknown ref returns null without adding an empty
        // entry.
        ValuesForRef valuesForRef = super.get( ref );
        if ( valuesForRef == null ) {
            return null;
        }

        // Returns the first Value whose name matches, so if a field was added twice, the earlier
        // value wins.
        for ( Value value : valuesForRef ) {
            if ( J.equal( value.name, field ) ) {
                return value;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        // Pretty-prints with an indent of 2. If JSON creation fails, it falls back to J.toString.
        // This method is not synchronized.
        try {
            return Pojos.createJson( this ).toString(2);
        } catch (JSONException ex) {
            return J.toString( this );
        }
    }

}
