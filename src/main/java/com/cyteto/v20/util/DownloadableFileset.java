/*
 * Builds a file set whose location is resolved from a URL against an application, and keeps that
 * URL for later retrieval.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.FileServlet;

public class DownloadableFileset extends Fileset {

	private String	url;
	
	
	public DownloadableFileset( String url, Application application, boolean tempFiles ) {
	
		super( FileServlet.resolveLink( application, url ), tempFiles );
		this.url = url;

	}
	
	
	/**
	 * A null Boolean throws NullPointerException when it is unboxed.
	 */
	public DownloadableFileset( String url, Application application, Fileset fileset, Boolean tempFiles ) {
		
		this( url, application, fileset, tempFiles.booleanValue() );
		
	}
	
	
	/**
	 * Moves every file and the zip, report, chart and query settings from the given set into this
	 * one, then calls clear on the given set, so afterwards this set holds them.
	 */
	public DownloadableFileset( String url, Application servletApplication, Fileset fileset, boolean tempFiles ) {
	
		this( url, servletApplication, tempFiles );
		
		for ( int i=0; i<fileset.size(); i++ ) {
			
			files.add( fileset.get( i ) );
			
		}
		
		setChameleonZipFile( fileset.getChameleonZipFile() );
		setReport( fileset.getReport() );
		setChart( fileset.getChart() );
		setQuery( fileset.getQuery() );
	
		fileset.clear();

	}
	
	
	public String getURL() {
		
		return( url );
		
	}

	
}
