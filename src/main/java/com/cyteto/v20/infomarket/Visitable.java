package com.cyteto.v20.infomarket;

/**
 * Something of the InfoMarket a user can visit: a key word, identified by its id and named by
 * its title.
 */
public interface Visitable {

	public String getId();

	public String getKeyWord();

	/**
	 * Whether both are the same visitable (the same id).
	 */
	public boolean equals(Visitable visitable);

	/**
	 * Whether the visitable is stored.
	 */
	public boolean exists();

}
