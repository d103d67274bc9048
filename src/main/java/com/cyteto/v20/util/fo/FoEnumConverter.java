/*
 * Converts FO enum values for XStream attributes by matching text against each constant's
 * toString, so alternative spellings such as "repeat-x" are both written and read.
 */
package com.cyteto.v20.util.fo;

import com.cyteto.v20.J;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FoEnumConverter implements SingleValueConverter {

    private final Class<FoEnum> enumType;
    private final FoEnum[] values;
    private String enumName;

    public FoEnumConverter( Class<FoEnum> enumType )
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        this.enumType = enumType;
        // values() is static, so the target passed to invoke is ignored, and the array is fetched
        // once per converter.
        Method valuesMethod = enumType.getMethod( "values", new Class[0] );
        Object[] params = new Object[0];
        values = (FoEnum[])valuesMethod.invoke( enumType, params );
        this.enumName = enumType.getSimpleName();
    }

    public String toString( Object obj ) {
        return obj==null ? "" : ""+obj;
    }

    public Object fromString( String str ) {
        // Input that J.isEmpty reports as empty maps to null. Text matching no constant throws
        // IllegalArgumentException, for example the Java name "repeatX" for BackgroundRepeat.
        if( J.isEmpty( str ) ) return null;
        for( FoEnum value : values ) {
            if( value.toString().equals( str ) ) return value;
        }
        throw new IllegalArgumentException( "Illegal value '"+str+"' for class " + enumName );
    }

    public boolean canConvert( Class type ) {
        return type.equals( enumType );
    }

}
