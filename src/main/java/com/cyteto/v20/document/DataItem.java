package com.cyteto.v20.document;

import com.cyteto.v20.figures.FigureAgeDefinition;

import java.util.Iterator;

/**
 * A set of named values of a type, as handed between taps, filters, actors, queries and
 * workflows. Documents are data items, and so are the plain items read from files.
 */
public interface DataItem {

    String getType();

    /**
     * The text that names the item to a user.
     */
    String getDescription();

    String getClientId();

    void setClientId( String clientId );

    Iterator<String> getNames();

    int size();

    boolean has( String name );

    Value get( String name );

    /**
     * Sets the value of a field and keeps its key flag.
     */
    void set( String name, Value value );

    void set( String name, Value value, boolean isKey );

    boolean isKey( String name );

    void removeField( String name );

    /**
     * Follows a dotted path to the field of a linked item.
     */
    boolean hasLinked( String fieldName );

    Value getLinked( String fieldName );

    /**
     * The value of the field as text for a user.
     */
    String getLocalizedValue( String fieldName );

    boolean isFreetextSearchable( String name );

    boolean searchDisplayedFieldsOnly();

    boolean isInSearchResult( String name );

    DataItem duplicate();

    boolean hasFigures();

    /**
     * Returns false if any figure was outdated.
     */
    boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated );

    boolean recalculateFigure( String fieldName, FigureAgeDefinition age, boolean onlyVisible,
        boolean recalculateOutdated, boolean recalculateForReport );

    String debug();

}
