package com.cyteto.v20.util.lang;

/**
 * An object that can stand for "no value".
 */
public interface Nullable {


	/**
	 * @return true if this object holds no value
	 */
	public boolean isNull();


}
