package com.cyteto.v20.util.lang;

/**
 * Holds one object that may be resolved later. An adapter created without an object is
 * unresolved until set is called, which lets callers cache "looked up, nothing found" as a
 * resolved null.
 */
public class SimpleObjectAdapter<T> {


	private T object;
	private boolean resolved;


	public SimpleObjectAdapter() {
		this.resolved = false;
	}


	public SimpleObjectAdapter( T object ) {
		this.object = object;
		this.resolved = true;
	}


	public T get() {
		return object;
	}


	public void set( T object ) {
		this.object = object;
		this.resolved = true;
	}


	public boolean isResolved() {
		return resolved;
	}


}
