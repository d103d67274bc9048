package com.cyteto.bsmcommons.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter that collects its text in memory; toString() returns all that was written.
 */
public class PrintStringWriter extends PrintWriter
{

	public PrintStringWriter()
	{
		super( new StringWriter() );
	}



	@Override
	public String toString()
	{
		flush();
		return out.toString();
	}

}
