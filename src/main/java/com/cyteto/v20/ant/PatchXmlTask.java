package com.cyteto.v20.ant;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.util.DocumentUtils;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task for patching xml files.
 * This task can be used in ant's build.xml files.
 */
public class PatchXmlTask extends Task
{
	/**
	 * Raises the JDK XML parser's limit on attributes per element. This is set once, when the
	 * class loads.
	 */
	static
	{
		System.setProperty( "jdk.xml.elementAttributeLimit", "10000" );
	}

	/** @see org.apache.tools.ant.Task#execute() */
	@Override
	public void execute () throws BuildException
	{
		// Sends log4j output to the console for this run. Each call adds another console appender
		// to the root logger.
		BasicConfigurator.configure();

		// The directory attributes are not checked here. A null one makes the File constructor
		// throw outside the try.
		File patchDirFile = new File( patchDir );
		File diffDirFile = new File( diffDir );

		try
		{
			DocumentUtils.patchXml( patchDirFile, diffDirFile, recursive );
		} catch ( Exception ex )
		{
			// Logs with the stack trace, then rethrows so the build fails.
			BsmLogger.logger.error( "Error while patching xml documents", ex );
			throw new BuildException( ex );
		}
	}

	private String patchDir;
	private String diffDir;
	private boolean recursive;

	/** @return the patchDir */
	public String getPatchDir ()
	{
		return patchDir;
	}

	/**
	 * Sets the directory where files are to be patched.
	 */
	public void setPatchDir( final String patchDir )
	{
		this.patchDir = patchDir;
	}

	/** @return the diffDir */
	public String getDiffDir ()
	{
		return diffDir;
	}

	/**
	 * Sets the directory holding the diffs.
	 */
	public void setDiffDir( final String diffDir )
	{
		this.diffDir = diffDir;
	}

	/** @return the recursive */
	public boolean getRecursive ()
	{
		return recursive;
	}

	/**
	 * Sets whether to process recursively
	 */
	public void setRecursive( final boolean recursive )
	{
		this.recursive = recursive;
	}
}
