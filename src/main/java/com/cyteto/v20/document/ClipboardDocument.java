package com.cyteto.v20.document;

/**
 * The personal clipboard of a user: a stored document whose collection field Entries holds links
 * to the documents the user put there. It wraps a copy of the loaded or created clipboard document
 * and keeps its change state, so a save updates the stored clipboard.
 */
public class ClipboardDocument extends Document {

    private static final long serialVersionUID = 1L;

    public final static String ENTRIES_FIELD = "Entries";


    public ClipboardDocument( Document original ) {
        super( original, true, false );
        setChangeState( original.getChangeState() );
    }


    public ValueList getEntries() {
        return collectionValue( ENTRIES_FIELD );
    }


    public boolean contains( Value value ) {
        ValueList entries = getEntries();
        return entries != null && entries.contains( value );
    }


    /**
     * Adds a link to the document, unless the clipboard holds it already, and saves.
     */
    public boolean addAndSave( Document document ) {
        return addAndSave( new Value( document.createDocumentLink() ) );
    }


    /**
     * Adds the value, unless the clipboard holds it already, and saves.
     * @return false if the save failed
     */
    public boolean addAndSave( Value value ) {
        ValueList entries = getEntries();
        if ( entries == null ) {
            entries = new ValueList();
        }
        entries.add( value, ValueList.DISCARD_DUPLICATE );
        setValue( ENTRIES_FIELD, entries );
        return save();
    }


    /**
     * Saves even when the document is not valid. Errors are logged and give false.
     */
    public boolean save() {
        return saveCaught( true, false );
    }

}
