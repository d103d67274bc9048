package com.cyteto.v20.rest.doc;

import com.cyteto.bsm.api.rest.annotations.ApiNote;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The documentation of an API class taken from its {@link ApiNote} annotations: the note of the
 * class and its documented properties.
 */
public class ApiClassInfo {

	private final Class<?> apiClass;

	public ApiClassInfo( Class<?> apiClass ) {

		this.apiClass = apiClass;

	}

	/**
	 * The note of the class, or "" if it has none.
	 */
	public String getDescription() {

		ApiNote note = apiClass.getAnnotation( ApiNote.class );
		return note == null ? "" : note.value();

	}

	/**
	 * The bean properties whose getter carries {@link ApiNote}, in the order of introspection.
	 */
	public List<ApiPropertyInfo> getProperties() {

		List<ApiPropertyInfo> result = new ArrayList<ApiPropertyInfo>();
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo( apiClass );
			for ( PropertyDescriptor property : beanInfo.getPropertyDescriptors() ) {
				Method getter = property.getReadMethod();
				if ( getter != null && getter.isAnnotationPresent( ApiNote.class ) ) {
					result.add( new ApiPropertyInfo( property.getName(), getter ) );
				}
			}
		} catch ( IntrospectionException ex ) {
			throw new IllegalArgumentException( "Cannot inspect " + apiClass.getName(), ex );
		}
		return result;

	}

}
