package com.cyteto.v20.ant;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.util.Calendar;

import org.apache.tools.ant.BuildException;

/**
 * Ant task which writes a license key and license code into a document.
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
	 * Loads the document, works out a validity window from the start and end attributes, picks a
	 * key if needed and writes key and code back. Any failure becomes a BuildException that
	 * carries only the message.
	 */
	@Override
	public void execute ( File file ) throws BuildException
	{
		try
		{
			Document document = load( file );

			// Null attributes become empty strings so the prefix checks below need no null tests.
			startDate = startDate == null ? "" : startDate.trim();
			endDate = endDate == null ? "" : endDate.trim();
			// "+n" / "-n" are day offsets from today, anything else is a date
			DateTime start = new DateTime();
			int days = 0;
			if ( startDate.startsWith( "+" ) )
				days = Value.toInt( startDate.substring( 1 ) );
			else
			if ( startDate.startsWith( "-" ) )
				days = -Value.toInt( startDate.substring( 1 ) );
			else
				if ( startDate.length() > 0 )
					start = new DateTime( startDate );
			// With an empty start, days stays 0 and the window starts today.
			start.add( Calendar.DATE, days );

			DateTime end = new DateTime();
			days = 0;
			if ( endDate.startsWith( "+" ) )
				days = Value.toInt( endDate.substring( 1 ) );
			else
				if ( endDate.startsWith( "-" ) )
					days = -Value.toInt( endDate.substring( 1 ) );
				else
					if ( endDate.length() > 0 )
						end = new DateTime( endDate );
					else
						days = 90;
			// An empty end means 90 days from today. "+30" gives today plus 30 days; "-5" gives
			// five days ago.
			end.add( Calendar.DATE, days );

			// A demo always gets a key generated from the window, replacing any key that was
			// given.
			if ( demo || licenseKey == null || licenseKey.trim().length() == 0 )
				licenseKey = AccessManager.getK( start, end );

			String licenseCode = null;
			// Only the demo code carries the start and end dates; the full code does not use them.
			if ( demo )
				licenseCode = AccessManager.generateDemoVersionCode( licenseKey, 0, start.getDateString(), end.getDateString(), numUsers, numProcesses, numClients );
			else
				licenseCode = AccessManager.generateFullVersionCode( licenseKey, 0, numUsers, numProcesses, numClients );

			document.setValue( "LicenseKey", licenseKey );
			document.setValue( "LicenseCode", licenseCode );

			save( document, file );
		} catch ( Exception ex )
		{
			throw new BuildException( ex.getMessage() );
		}
	}
}
