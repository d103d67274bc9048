package com.cyteto.v20.rest.doc;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;

import java.lang.reflect.Method;

/**
 * A documented property of an API class: a getter carrying {@link ApiNote}.
 */
public class ApiPropertyInfo {

	private final String name;

	private final Method getter;

	public ApiPropertyInfo( String name, Method getter ) {

		this.name = name;
		this.getter = getter;

	}

	public String getName() {

		return name;

	}

	public Class<?> getType() {

		return getter.getReturnType();

	}

	public String getDescription() {

		return getter.getAnnotation( ApiNote.class ).value();

	}

	/**
	 * The value of {@link ApiSample}, or "" if the getter has none.
	 */
	public String getSampleValue() {

		ApiSample sample = getter.getAnnotation( ApiSample.class );
		return sample == null ? "" : sample.value();

	}

}
