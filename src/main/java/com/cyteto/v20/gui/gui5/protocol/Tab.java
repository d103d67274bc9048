/*
 * Describes one tab of a form as an insertion-ordered map from field set name to FieldSet, plus a
 * caption, height, CSS classes and a list of Field entries, each tagged with the name it uses on
 * the wire. Field sets are registered by name through addFieldSet, and a second set under the same
 * name replaces the first, because the map's put is used. Fields that are never set stay null.
 * removeEmptyFieldSets is meant to run after filling, to drop sets that got no content.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Tab in a form
 */
public class Tab extends LinkedHashMap<String,FieldSet> {

    private static final long serialVersionUID = 1L;

    @FieldName ("_caption")
    private String caption;

    @FieldName ("_height")
    private Integer height;

    @FieldName ("_classes")
    public Set<String> classes;

    @FieldName ("_list")
    private List<Field> list;



    public Tab( String caption ) {
        // A null or empty caption leaves the field null rather than storing an empty string.
        if ( caption != null && caption.length() > 0 ) {
            this.caption = caption;
        }
    }


    public void addFieldSet( String name, FieldSet fieldSet ) {
        put( name, fieldSet );
    }


    /**
     * Creates and registers an empty set, then returns it so the caller can fill it in place. An
     * existing set with the same name is replaced.
     */
    public FieldSet addFieldSet( String name ) {
        FieldSet fieldSet = new FieldSet();
        addFieldSet( name, fieldSet );
        return fieldSet;
    }


    public void addList( Field list ) {
        // The list is created lazily, so it stays null for tabs that never get a list entry.
        if ( this.list == null ) {
            this.list = new ArrayList<>();
        }
        this.list.add( list );
    }


    public String getCaption() {
        return caption;
    }

    public void setCaption( String caption ) {
        this.caption = caption;
    }


    public Integer getHeight() {
        return height;
    }

    public void setHeight( Integer height ) {
        this.height = height;
    }


    public void removeEmptyFieldSets() {
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException.
        List<String> remove = new ArrayList<>();
        for ( Map.Entry<String,FieldSet> entry : entrySet() ) {
            if ( entry.getValue().isEmpty() ) {
                remove.add( entry.getKey() );
            }
        }

        for ( String name : remove ) {
            remove( name );
        }
    }

}
