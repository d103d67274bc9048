package com.cyteto.v20.util.file;

import com.cyteto.v20.util.Fileset;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of a web page: the page itself first, then the files it depends on, such as images.
 */
public class WebPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<File> files = new ArrayList<File>();


	public WebPage( File page ) {
		files.add( page );
	}


	/**
	 * @param fileset its dependent files are the files of the page
	 */
	public WebPage( File page, Fileset fileset ) {
		this( page );
		for( File file : fileset ) {
			if( fileset.isDependentFile( file ) && !file.equals( page ) ) {
				files.add( file );
			}
		}
	}


	public int size() {
		return files.size();
	}


	public File get( int index ) {
		return files.get( index );
	}

}
