package com.cyteto.v20.util.lang;

/**
 * Creates objects on demand, e.g. for measuring their size with Sizeof.
 */
public interface ObjectFactory {


	/**
	 * @return a new instance on every call
	 */
	public Object create();


}
