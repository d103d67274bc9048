/*
 * Declares a single subscribe method that registers a Subscriber of the same type T.
 */
package com.cyteto.v20.util;

public interface Publisher<T> {
	
	
	void subscribe (Subscriber<T> s);
	
	
}
