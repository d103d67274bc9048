package com.cyteto.v20.document.template;

/**
 * A path of field names, separated by dots in its text form. Every element but the last names a
 * link field; the last element names the field reached at the end of the path.
 */
public interface FieldPath extends Iterable<String> {

	/**
	 * Number of path elements.
	 */
	public int size();

	/**
	 * The path element at the given position, 0 being the field of the source template.
	 */
	public String get( int index );

}
