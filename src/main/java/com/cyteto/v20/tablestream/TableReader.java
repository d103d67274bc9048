/*
 * A pull-style row source: callers take rows with next and release the reader with close.
 */
package com.cyteto.v20.tablestream;

public interface TableReader {


	Row next();


	void close();


}
