package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.FieldOrder;

import java.util.ArrayList;
import java.util.List;

/** An object of this class represents the value of a field to be sent to the
 * Client or received from the client.
 *
 */
public class Value {

    @FieldName( "n" )
    @FieldOrder( 100 )
    public String name;

    @FieldName( "v" )
    @FieldOrder( 200 )
    public Object value;

    @FieldName( "d" )
    public Boolean dirty;

    @FieldName( "e" )
    public Boolean editable;

    @FieldName( "ro" )
    public Boolean readOnlyList;

    @FieldName( "c" )
    public String caption;

    @FieldName( "a" )
    public Byte access;

    @FieldName( "b" )
    public Boolean brokenLink;

    @FieldName( "options" )
    public String hasOptions;

    @FieldName( "rq" )
    public Boolean required;

    @FieldName( "bulkLoad" )
    public Boolean bulkLoad;

    @FieldName( "bc" )
    public String backgroundColor;

    @FieldName( "fc" )
    public String foregroundColor;

    @FieldName( "ts" )
    public Long timestamp;

    @FieldName( "it" )
    public String initialTab;



    /** All existing fields to copy or merge, as retrieved by reflection
     */
    private static final List<java.lang.reflect.Field> fields = new ArrayList<>();

    static {
        // getFields() returns only public fields of Value and its supertypes, so fields added by
        // subclasses are never merged or diffed. name is excluded because it identifies the value
        // and must never be copied.
        for ( java.lang.reflect.Field field : Value.class.getFields() ) {
            if ( !"name".equals( field.getName() ) ) {
                field.setAccessible( true );
                fields.add( field );
            }
        }
    }



    public Value merge( Value other ) {
        return merge( other, true );
    }


    /** Copy values from other to this, null values in other are ignored
     * @param overwrite If false, don't overwrite values that are already set
     *                  (result will be a mix of values from this and other)
     * @return this
     */
    public Value merge( Value other, boolean overwrite ) {
        // Values with different names are never merged, and a null other leaves this unchanged. A
        // null name on this throws NullPointerException.
        if ( other != null && name.equals( other.name ) ) {
            for ( java.lang.reflect.Field field : fields ) {
                try {
                    // With overwrite, every non-null field of other wins. Without it, only fields
                    // that are null here are filled, possibly again with null.
                    if ( overwrite ) {
                        Object value = field.get( other );
                        if ( value != null ) {
                            field.set( this, value );
                        }
                    }
                    else {
                        Object old = field.get( this );
                        if ( old == null ) {
                            field.set( this, field.get( other ) );
                        }
                    }
                } catch ( IllegalArgumentException | IllegalAccessException ignored ) {}
            }
        }

        return this;
    }




    /** Create a new Value object with the differences between this and another value
     * @return null if both are equal, otherwise a new Value object with the diffs (copy all fields that are
     * different from this).
     */
    public Value diff( Value other ) {
        if ( other == null ) {
            return null;
        }

        Value diff = new Value();
        // diff.name is assigned before the comparison, so a returned diff always carries the name.
        if ( name.equals( diff.name = other.name ) ) {
            Boolean changed = false;
            for ( java.lang.reflect.Field field : fields ) {
                try {
                    Object old = field.get( this );
                    Object value = field.get( other );
                    // The identity test covers both sides being null. A field that is set here but
                    // null in other counts as a change, yet it stays null in the diff.
                    if ( old != value && ( old == null || !old.equals( value ) ) ) {
                        field.set( diff, value );
                        changed = true;
                    }
                } catch ( IllegalArgumentException | IllegalAccessException ignored ) {}
            }
            return changed ? diff : null;
        }

        return null;
    }


    /**
     * The property is read on every call and defaults to false. Select boxes and non-collection
     * fields always allow option updates.
     */
    public static final boolean isUpdateOptions( boolean isCollectionField, boolean isSelectBoxField ) {
        boolean allowOptionsUpdateInCollectionFields = com.cyteto.v20.document.Value.toBoolean(
                System.getProperty( "bsm.gui5.allowOptionsUpdateInCollectionFields", "false" ) );
        return isSelectBoxField || !isCollectionField || allowOptionsUpdateInCollectionFields;
    }

}
