/*
 * Collects the per-field diffs of a whole document together with the reordering needed to turn the
 * old field order into the new one, or rebuilds both from a merge definition document. Each move
 * names the field that should precede the moved one. patch applies every field diff before any
 * move, so added fields already exist when they are positioned. store writes both into a
 * definition document, with moves carried by the MOVE control property.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.diffpatch.DiffPatchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FieldsDiff extends AbstractDiffCollection {


    /**
     * One reordering: the moved field, the name of the field it should follow, and the field's
     * type byte, which store needs to create a placeholder field.
     */
    private class Move {

        private String movedField;
        private String prev;
        private byte type;

        public Move( String movedField, String prev, byte type ) {
            this.movedField = movedField;
            this.prev = prev;
            this.type = type;
        }

        public String getMovedField() {
            return movedField;
        }

        public String getPrev() {
            return prev;
        }

        public byte getType() {
            return type;
        }

    }


    private List<FieldDiff> diffs = new ArrayList<>();
    /**
     * TreeMap keeps moves sorted by field name, so patch, describe and store visit them in that
     * order rather than in document order; each name appears at most once.
     */
    private Map<String, Move> moveDiffs = new TreeMap<>();


    @Override
    public Collection<FieldDiff> getDiffs() {
        return diffs;
    }


    /**
     * Constructor for compares
     * @param oldDocument
     * @param newDocument
     */
    public FieldsDiff( String key, Document oldDocument, Document newDocument ) {

        super( key );

        // Old names keep their order, then names found only in the new document are appended, each
        // name once.
        List<String> allNames = new ArrayList<>();
        for ( int i=0; oldDocument!=null && i<oldDocument.size(); i++ ) {
            String name = oldDocument.getName(i);
            if ( !allNames.contains( name ) ) {
                allNames.add( name );
            }
        }
        for ( int i=0; newDocument!=null && i<newDocument.size(); i++ ) {
            String name = newDocument.getName(i);
            if ( !allNames.contains( name ) ) {
                allNames.add( name );
            }
        }

        Map<String, String> oldPrevs = new HashMap<>();
        if ( oldDocument!=null )
            mapPrevs(oldDocument, oldPrevs);
        Map<String, String> newPrevs = new HashMap<>();
        if ( newDocument!=null )
            mapPrevs(newDocument, newPrevs);

        for ( String name : allNames ) {

            FieldAdapter oldField = null;
            FieldAdapter newField = null;
            if ( oldDocument!=null && oldDocument.hasValue(name) ) {
                oldField = new FieldAdapter(oldDocument, name);
            }
            if ( newDocument!=null && newDocument.hasValue(name) ) {
                newField = new FieldAdapter(newDocument, name);
            }

            // Every name gets a FieldDiff, unchanged ones included; store skips those whose type
            // is EQUAL.
            diffs.add(new FieldDiff(oldField, newField));

            if ( newField!=null && oldField==null ) {
                // a new field

                int index = newDocument.getIndex( name );

                // A new field at the first position gets no move record.
                if ( index>0 ) {

                    String prev = index==0 ? null : newDocument.getName( index-1 );

                    Move move = new Move( name, prev, newDocument.getType(index) );

                    moveDiffs.put( name, move );

                }

            }

        }

        List<String> oldNames = getFieldNames(oldDocument);
        List<String> newNames = getFieldNames(newDocument);

        // getMoves only records a field whose new predecessor also existed in the old order.
        // Example: old a,b,c and new a,d,c,b give the new-field move d after a and the reordering
        // move b after c. c is not moved because its new predecessor d is new. With no new
        // document the name list is empty, so newDocument's types are never needed.
        Map<String, String> moves = DiffPatchUtils.getMoves(oldNames, newNames);

        for ( Map.Entry<String, String> entry : moves.entrySet() ) {

            String field = entry.getKey();
            String prev = entry.getValue();

            Move move = new Move( field, prev, newDocument.getType(field) );

            moveDiffs.put(field, move);

        }

    }

    private List<String> getFieldNames( Document document ) {

        List<String> result = new ArrayList<>();
        for ( int i=0; document!=null && i<document.size(); i++ ) {
            result.add( document.getName(i));
        }

        return result;
    }


    /**
     * Constructor for merges
     * @param definition
     */
    public FieldsDiff (Document definition) {

        super( definition.createDocumentLink().toString() );

        for ( int i=0; i<definition.size(); i++ ) {

            getDiffs().add( new FieldDiff( new FieldAdapter(definition, definition.getName(i)) ) );

            // The MOVE control property holds the name of the field to follow, as written by
            // store.
            Value moveProperty = definition.getProperty(i, DiffPatch.MOVE_PROPERTY);
            if ( moveProperty!=null ) {

                Move move = new Move( definition.getName(i), moveProperty.stringValue(),
                        definition.getType(i));

                moveDiffs.put(move.getMovedField(), move);

            }

        }

    }


    private static void mapPrevs( Document document, Map<String, String> prevs ) {
        for ( int i=0; i<document.size(); i++ ) {
            String name = document.getName(i);
            String prev = i==0 ? null : document.getName( i-1 );
            prevs.put( name, prev );
        }

    }


    @Override
    public Object patch(Object source) {

        Document document = (Document)source;

        // A null source is patched into a fresh empty document, so an ADDED document diff builds
        // its document from nothing.
        if ( document==null )
            document = new Document((Application)null);

        for ( FieldDiff diff : diffs ) {
            String name = (String)diff.getKey();
            FieldAdapter field = new FieldAdapter( document, name );
            diff.patch( field );
        }

        // Shared across the whole pass so each moved field is positioned once.
        Set<String> done = new HashSet<>();
        for ( String move : moveDiffs.keySet() ) {

            moveRecursive( document, move, done );

        }

        return document;
    }

    /**
     * If the predecessor is moved too, it is placed first, so the anchor is already in its final
     * spot. For b after c and c after a, c goes after a before b goes after c. A move with a null
     * predecessor is only marked done.
     */
    private void moveRecursive( Document document, String name, Set<String> done ) {

        if ( !done.contains(name) ) {

            String prev = moveDiffs.get(name).getPrev();

            if ( prev!=null ) {

                if ( moveDiffs.containsKey(prev) ) {
                    moveRecursive( document, prev, done );
                }

                document.moveField( name, prev );

            }

            done.add( name );

        }

    }


    @Override
    public DiffType getDiffType() {
        DiffType diffType = super.getDiffType();
        // Any recorded move makes the document CHANGED even when every field diff is EQUAL.
        if ( moveDiffs.size()>0 ) {
            diffType = DiffType.CHANGED;
        }
        return diffType;
    }


    @Override
    public String describe( String indent ) {
        // Field diffs are indented one level deeper than the MOVE lines that follow them.
        String result = super.describe(indent + "  ");

        for ( Map.Entry<String, Move> entry : moveDiffs.entrySet() ) {

            String name = entry.getKey();
            Move move = entry.getValue();

            result += "\n" + indent + "MOVE " + name + " -> " + move.getPrev();

        }

        return result;
    }


    @Override
    public String toString() {
        return describe("");
    }


    @Override
    public int getDiffCount() {
        // Each move counts as one difference on top of the field diffs.
        return super.getDiffCount() + moveDiffs.size();
    }


    /**
     * Builds the definition the merge constructor reads back: changed fields through
     * FieldDiff.store, then the MOVE property naming each moved field's predecessor.
     */
    public Document store() {

        Document definition = new Document((Application)null);

        for ( FieldDiff diff : diffs ) {
            if ( diff.getDiffType()!=DiffType.EQUAL ) {
                diff.store( definition );
            }
        }

        for ( Map.Entry<String, Move> entry : moveDiffs.entrySet() ) {

            String name = entry.getKey();
            Move move = entry.getValue();

            // field must exist, we put an empty value there
            if ( !definition.hasValue(name)) {
                // The placeholder uses the type byte saved in the move and is never a key field.
                // It carries no SETVALUE marker, so the merge constructor does not take its value.
                definition.addValue( name, new Value(move.getType()), false );
            }

            definition.setProperty( name, DiffPatch.MOVE_PROPERTY, new Value(move.getPrev()) );

        }

        return definition;

    }

}
