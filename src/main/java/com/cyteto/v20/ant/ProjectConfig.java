/*
 * Holds the output streams and message level for an Ant project run, starting from System.out,
 * System.err and Project.MSG_INFO.
 */
package com.cyteto.v20.ant;

import java.io.PrintStream;

import org.apache.tools.ant.Project;

public class ProjectConfig {
		
	public PrintStream getStandardOutput () {
		return standardOutput;
	}

	public void setStandardOutput (PrintStream standardOutput) {
		this.standardOutput = standardOutput;
	}

	public PrintStream getErrorOutput () {
		return errorOutput;
	}

	public void setErrorOutput (PrintStream errorOutput) {
		this.errorOutput = errorOutput;
	}

	public int getOutputLevel () {
		return outputLevel;
	}

	
	public void setOutputLevel (int outputLevel) {
		this.outputLevel = outputLevel;
	}

	
	/**
	 * These defaults are read when the object is built, so a later System.setOut call does not
	 * reach a config that already exists.
	 */
	private PrintStream standardOutput = System.out;
	private PrintStream errorOutput = System.err;
	private int outputLevel = Project.MSG_INFO;
	
	
}
