package com.cyteto.v20.tablestream;

import java.io.IOException;

/**
 * Writes a table one row at a time; close() ends it.
 */
public interface TableWriter {


	void write( Row row )
		throws IOException;


	/**
	 * Close the table. This method must be invoked last when writing the table.
	 * Do not write after invoking this method.
	 */
	void close()
		throws IOException;


}
