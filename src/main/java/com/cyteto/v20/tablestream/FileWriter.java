package com.cyteto.v20.tablestream;

import java.io.File;
import java.io.IOException;

/**
 * Table writer that adds open(File) to choose the target file.
 */
public interface FileWriter
			extends TableWriter
{


	/**
	 * @param file The file to write into
	 */
	void open( File file ) throws IOException;


}
