/*
 * Bundles the outcome of running a report selection: the view to display, optional generated files
 * and archive, and any exception. show() hands the view to the application taken from that view.
 */
package com.cyteto.v20.report.selection;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.Fileset;

import java.io.File;

public class ReportResult {
	
	
	
	private Fileset files;
	
	
	
	private View view;



	private Exception exception;

	

	private com.cyteto.v20.application.Application application;



	private File chameleonZipFile;
	
	
	
	/**
	 * Error case: the message view built from ex and message becomes the view, and the exception
	 * is kept for getException.
	 */
	public ReportResult( Application application, Exception ex, String message ) {
		this( application.createMessageView( ex, message ), null, null );
		this.exception = ex;
	}
	
	
	
	public ReportResult( View view ) {
		this( view, null, null );
	}
	
	
	
	public ReportResult( View view, Fileset files, File chameleonZipFile ) {
		this.view = view;
		this.files = files;
		this.chameleonZipFile = chameleonZipFile;
		this.application = view.getApplication();
	}
	
	
	
	protected ReportResult() {
		
	}
	
	
	
	public Fileset getFiles() {
		return files;
	}



	public File getChameleonZipFile() {
		return chameleonZipFile;
	}

	

	public View getView() {
		return view;
	}
	
	
	
	public Exception getException() {
		return exception;
	}
	
	
	
	public void show() {
		application.show( getView() );
	}
	
}
