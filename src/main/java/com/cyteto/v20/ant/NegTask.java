package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task which writes a given license key into a document.
 * This task can be used in ant's build.xml files.
 */
public class NegTask extends DocumentTask
{
	protected boolean demo;
	protected String licenseKey;
	protected int numProcesses;
	protected int numUsers;
	protected int numClients;
	protected String startDate;
	protected String endDate;

	public void setDf( boolean demo )
	{
		this.demo = demo;
	}

	public void setK( String licenseKey )
	{
		this.licenseKey = licenseKey;
	}

	public void setNp( int numProcesses )
	{
		this.numProcesses = numProcesses;
	}

	public void setNc( int numClients )
	{
		this.numClients = numClients;
	}

	public void setNu( int numUsers )
	{
		this.numUsers = numUsers;
	}

	public void setSt( String startDate )
	{
		this.startDate = startDate;
	}

	public void setEn( String endDate )
	{
		this.endDate = endDate;
	}

	/**
	 * Loads the document and writes the license key it is given back. No key and no license
	 * code is made here; the other attributes are accepted and not written. Any failure becomes
	 * a BuildException that carries only the message.
	 */
	@Override
	public void execute ( File file ) throws BuildException
	{
		try
		{
			Document document = load( file );

			if ( licenseKey != null && licenseKey.trim().length() > 0 )
				document.setValue( "LicenseKey", licenseKey );

			save( document, file );
		} catch ( Exception ex )
		{
			throw new BuildException( ex.getMessage() );
		}
	}
}
