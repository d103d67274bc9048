package com.cyteto.v20.ant;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.xml.sax.SAXException;

/**
 * Base of Ant tasks that work on one document stored as an XML file (attribute "file").
 * Subclasses read the document with {@link #load(File)}, change it and write it back with
 * {@link #save(Document, File)}.
 */
public abstract class DocumentTask extends Task
{
	private File file;

	public void setFile( File file )
	{
		this.file = file;
	}

	/** @see org.apache.tools.ant.Task#execute() */
	@Override
	public void execute () throws BuildException
	{
		if ( file == null )
			throw new BuildException( "The attribute 'file' is required" );
		execute( file );
	}

	/**
	 * Works on the document in the given file.
	 */
	public abstract void execute ( File file ) throws BuildException;

	/**
	 * Reads the document of the file (client "0"); it has no application or datastore.
	 */
	protected Document load ( File file ) throws IOException, SAXException, ParserConfigurationException
	{
		return XmlReader.read( file, "0" );
	}

	/**
	 * Writes the document to the file, in the format that {@link #load(File)} reads.
	 */
	protected void save ( Document document, File file ) throws IOException
	{
		new XmlWriter( document ).write( file, true );
	}
}
