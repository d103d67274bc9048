/*
 * Represents the change to one named document field, its value and its property map. It is either
 * computed by comparing two field adapters or rebuilt from a definition field whose control
 * property marks it as removed or value-set. patch applies the change through a field adapter to
 * its document, store writes it into a definition document, and describe and getDiffCount report
 * it. When both sides exist in a compare, the type starts null and is derived later from the value
 * and property diffs.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.diffpatch.Diff;

import java.util.Iterator;
import java.util.Map;

public class FieldDiff implements Diff {


    /**
     * The side that supplies name, type and key flag: the new field when the old one is absent,
     * otherwise the old one.
     */
    private FieldAdapter field;
    private ValueDiff valueDiff;
    private PropertiesDiff propertiesDiff;
    private DiffType diffType = null;


    /**
     * At least one adapter must be non-null, because the value diff takes its name from the chosen
     * field. A field present only on the new side is marked CHANGED rather than ADDED, so store
     * writes a SETVALUE marker for it when its value differs.
     */
    public FieldDiff( FieldAdapter oldField, FieldAdapter newField ) {

        Value oldValue = (oldField==null) ? null : oldField.getValue();
        Value newValue = (newField==null) ? null : newField.getValue();
        Map<String, Value> oldProperties = (oldField==null) ? null : oldField.getProperties();
        Map<String, Value> newProperties = (newField==null) ? null : newField.getProperties();

        propertiesDiff = new PropertiesDiff((String) null , oldProperties, newProperties);

        if ( oldField==null ) {
            diffType = DiffType.CHANGED;
            field = newField;
        } else if ( newField==null ) {
            diffType = DiffType.REMOVED;
            field = oldField;
        } else {
            field = oldField;
        }

        valueDiff = new ValueDiff(field.getName(), oldValue, newValue);

    }


    /**
     * A REMOVE marker makes the diff REMOVED and leaves the value and property diffs unset. A
     * SETVALUE marker keeps the stored value as a CHANGED value diff. Any other marker, or none,
     * keeps only the properties, and the type is left to be derived.
     */
    public FieldDiff( FieldAdapter definitionField ) {

        this.field = definitionField;

        Map properties = definitionField.getProperties();

        Value diffPatchProperty = properties==null ? null : (Value)properties.get(DiffPatch.DIFF_PATCH_PROPERTY);

        if ( StringUtils.equal( DiffPatch.REMOVE, ""+diffPatchProperty,
                true, true, false )) {

            diffType = DiffType.REMOVED;

        } else {

            valueDiff = new ValueDiff(definitionField.getName(), definitionField.getValue());

            propertiesDiff = new PropertiesDiff( properties );

            if ( StringUtils.equal( DiffPatch.SETVALUE, ""+diffPatchProperty,
                    true, true, false )) {

                diffType = DiffType.CHANGED;

            } else {

                // Without a SETVALUE marker, the value diff built above is replaced by one made
                // from the name alone, so the stored value is not carried over.
                valueDiff = new ValueDiff(definitionField.getName());

            }

        }

    }


    @Override
    public DiffType getDiffType() {
        // The result is cached. REMOVED diffs get their type in the constructors, which matters
        // because a REMOVED definition diff has no value or property diff to consult.
        if ( diffType==null ) {
            if ( valueDiff.getDiffType()== DiffType.EQUAL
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

        FieldAdapter sourceField = (FieldAdapter)source;

        // The field is removed only if the document has it, so patching a document that already
        // lacks it changes nothing.
        if ( getDiffType()==DiffType.REMOVED ) {

            if ( sourceField.getDocument().hasValue(field.getName()) ) {
                sourceField.getDocument().removeValue(field.getName());
            }

        } else if ( getDiffType()!=DiffType.EQUAL ) {

            // A missing field is first created with an empty value of this diff's type and key
            // flag, giving the adapter a field whose value and properties can be set.
            if ( !sourceField.getDocument().hasValue(field.getName())) {
                sourceField.getDocument().addValue(field.getName(),
                        new Value(field.getValue().getType()), field.isKey() );
            }

            if ( valueDiff.getDiffType() != DiffType.EQUAL ) {
                Value value = (Value) valueDiff.patch(sourceField.getValue() );
                sourceField.setValue(value);
            }
            if (propertiesDiff.getDiffType() != DiffType.EQUAL) {
                Map<String, Value> map = (Map<String, Value>) propertiesDiff.patch(sourceField.getProperties());
                sourceField.setProperties(map);
            }

        }

        return sourceField;
    }

    @Override
    public String getKey() {
        return field.getName();
    }

    @Override
    public String describe( String indent ) {
        String result = "";

        if ( getDiffType()!=DiffType.EQUAL ) {
            result = indent + "Field " + field.getName() + ": ";

            if ( getDiffType() == DiffType.REMOVED ) {
                result += "REMOVED";
                return result;
            }

            String valueDiffString = null;
            if ( valueDiff.getDiffType()!=DiffType.EQUAL ) {
                valueDiffString = valueDiff.describe( indent + "  " );
            }

            String propertiesDiffString = null;
            if ( propertiesDiff.getDiffType()!= DiffType.EQUAL ) {
                propertiesDiffString = propertiesDiff.describe( indent + "  " );
            }

            if ( valueDiffString !=null || propertiesDiffString !=null ) {

                if ( valueDiffString !=null ) {
                    result += "\n" + indent + "Value\n" + valueDiffString;
                }

                if ( propertiesDiffString !=null ) {
                    result += "\n" + indent + "Properties\n" + propertiesDiffString;
                }

            }

        }

        return result;
    }

    @Override
    public String toString() {
        return describe("");
    }

    @Override
    public int getDiffCount() {

        // A removal counts as one difference, whatever the field's value and properties, whose
        // diffs may be unset.
        if ( getDiffType()==DiffType.REMOVED ) {

            return 1;

        } else {

            return valueDiff.getDiffCount() + propertiesDiff.getDiffCount();

        }

    }


    /**
     * Adds the field with an empty typed value if absent. A removal is then marked with the REMOVE
     * control property. For other changes, a differing value is marked SETVALUE, the value is
     * stored, and each stored property entry is copied onto the field. The definition constructor
     * reads these markers back.
     */
    public void store( Document definition ) {

        if ( !definition.hasValue( field.getName() )) {
            definition.addValue(field.getName(), new Value(field.getValue().getType()), field.isKey() );
        }

        if ( getDiffType()== DiffType.REMOVED ) {

            definition.setProperty( field.getName(), DiffPatch.DIFF_PATCH_PROPERTY,
                    new Value(DiffPatch.REMOVE));

        } else if ( getDiffType()!=DiffType.EQUAL ) {

            if ( getDiffType()!=DiffType.ADDED && valueDiff.getDiffType()!=DiffType.EQUAL ) {
                definition.setProperty( field.getName(), DiffPatch.DIFF_PATCH_PROPERTY,
                        new Value(DiffPatch.SETVALUE));
            }

            // The value is written even when only properties changed; without a SETVALUE marker
            // the definition constructor does not use it.
            definition.setValue( field.getName(), valueDiff.store() );

            if ( propertiesDiff.getDiffType()!=DiffType.EQUAL ) {

                Map map = (Map)propertiesDiff.store();

                Iterator i = map.entrySet().iterator();
                while ( i.hasNext() ) {

                    Map.Entry entry = (Map.Entry)i.next();
                    definition.setProperty( field.getName(), (String)entry.getKey(), (Value)entry.getValue() );

                }

            }

        }

    }



}
