/*
 * XStream single-value converter that maps strings in the XML to constants of one enum type
 * implementing OoxmlEnum. The constants are fetched once in the constructor through a reflective
 * call to `values()`. `fromString` matches text against each constant's `toString`, and `toString`
 * writes the object's string form. A value therefore round-trips when a constant's `toString` is
 * its OOXML spelling.
 */
package com.cyteto.v20.util.msoffice;

import com.cyteto.v20.J;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OoxmlEnumConverter implements SingleValueConverter {


	private final Class<OoxmlEnum> enumType;
	private final OoxmlEnum[] values;
	private String enumName;


	public OoxmlEnumConverter( Class<OoxmlEnum> enumType )
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		this.enumType = enumType;

		Class<?>[] paramTypes = new Class<?>[0];
		// Every enum has a public static `values()`; if the class is not an enum this throws
		// NoSuchMethodException. The receiver passed to `invoke` is ignored for a static method.
		Method valuesMethod = enumType.getMethod( "values", paramTypes );
		Object[] params = new Object[0];
		values = (OoxmlEnum[]) valuesMethod.invoke( enumType, params );

		enumName = enumType.getSimpleName();
	}


	@Override
	public String toString( Object obj ) {
		// Null is written as an empty string.
		return obj==null ? "" : ""+obj;
	}


	@Override
	public Object fromString( String text ) {

		// Text for which `J.isEmpty` holds reads back as null.
		if ( J.isEmpty( text ) ) return null;

		// A linear scan in declaration order, so if two constants share the same `toString`, the
		// first one wins.
		for ( OoxmlEnum val : values ) {
			if ( val.toString().equals( text ) ) {
				return val;
			}
		}

		// Text that matches no constant fails the parse rather than becoming null.
		throw new IllegalArgumentException( "Illegal value '" + text + "' for class " + enumName );
	}


	/**
	 * Tells whether the given class can be serialised by this converter or not.
	 */
	@Override
	public boolean canConvert( Class type ) {

		// Requires exact class equality with the type given to the constructor, so related types
		// are not handled by this instance.
		return type.equals( enumType );
	}


}
