package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.diffpatch.Diff;

import java.util.HashMap;

public class DocumentDiff implements Diff {


    private FieldsDiff fieldsDiff;
    private PropertiesDiff propertiesDiff;
    private DiffType diffType;
    private String documentType;


    /**
     * Standard constructor for diffing two Documents.
     * If one of the documents is null, ALL fields and properties
     * of the others will be defined as CHANGED, which will result
     * in an ADDED or REMOVED diff type.
     * @param oldDocument
     * @param newDocument
     */
    public DocumentDiff( Document oldDocument, Document newDocument ) {
        
        this(oldDocument, newDocument, true );
        
    }


    /**
     * Special constructor if documents should not be checked for property
     * changes, but if only the existence of a document should be diffchecked
     * @param oldDocument
     * @param newDocument
     * @param compareProperties
     */
    public DocumentDiff(Document oldDocument, Document newDocument, boolean compareProperties ) {

        // At least one document must be non-null. When both exist, diffType stays null and
        // getDiffType derives it from the fields and properties.
        if ( oldDocument==null ) {
            diffType = DiffType.ADDED;
            documentType = newDocument.getType();
        } else if ( newDocument==null ) {
            diffType = DiffType.REMOVED;
            documentType = oldDocument.getType();
        } else {
            documentType = oldDocument.getType();
        }

        // A null side is accepted here, so a missing document makes every field of the other one
        // count as changed.
        fieldsDiff = new FieldsDiff(null, oldDocument, newDocument);

        if ( compareProperties ) {
            propertiesDiff = new PropertiesDiff(null,
                    oldDocument==null ? null : oldDocument.getProperties(),
                    newDocument==null ? null : newDocument.getProperties());
        } else {
            // Without the property check the diff is built from an empty map, so no property
            // differences are recorded.
            propertiesDiff = new PropertiesDiff( new HashMap<>() );
        }

    }


    /**
     * Constructor for merges. A given document acts as
     * the merge definition. It's fields and properties
     * may have properties that define the actions
     * to be taken on individual field/properties.
     * @param definition the document acting as the merge definition
     */
    public DocumentDiff (Document definition) {

        // diffType is left null and derived lazily from the loaded field and property diffs.
        fieldsDiff = new FieldsDiff(definition);

        propertiesDiff = new PropertiesDiff(definition.getProperties());

        documentType = definition.getType();

    }
    
    
    @Override
    public DiffType getDiffType( ) {
        // The computed type is cached. ADDED or REMOVED set by the compare constructor is never
        // overridden.
        if ( diffType==null ) {
            if ( fieldsDiff.getDiffType()==DiffType.EQUAL 
                    && propertiesDiff.getDiffType()==DiffType.EQUAL ) {
                diffType = DiffType.EQUAL;
            } else {
                diffType = DiffType.CHANGED;
            }
        }
        return diffType;
    }

    @Override
    public Object patch(Object source) {

        // Fields are patched first because FieldsDiff creates a new document when source is null.
        // The properties are then set on that result.
        Document document = (Document)fieldsDiff.patch(source);

        document.setProperties(propertiesDiff.patch(document.getProperties()));

        return document;

    }

    @Override
    public String getKey() {
        return null;
    }


    @Override
    public String describe( String indent ) {
        String result = "";

        if ( propertiesDiff.getDiffType()!=DiffType.EQUAL ) {
            result += "\n" + indent + "Properties\n" + propertiesDiff.describe( indent + "  " );
        }

        if ( fieldsDiff.getDiffType()!=DiffType.EQUAL ) {
            result += "\n" + indent + "Fields\n" + fieldsDiff.describe( indent + "  " );
        }

        return result;
    }

    @Override
    public String toString() {
        return describe("");
    }


    @Override
    public int getDiffCount() {
        return fieldsDiff.getDiffCount() + propertiesDiff.getDiffCount();
    }


    public Document store() {

        Document definition = fieldsDiff.store();

        definition.setProperties(propertiesDiff.store());

        definition.setType( documentType );

        return definition;

    }



}
