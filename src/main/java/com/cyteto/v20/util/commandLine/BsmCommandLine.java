package com.cyteto.v20.util.commandLine;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A command line definition: the options it accepts and how parsed arguments are applied.
 */
public interface BsmCommandLine {


  public String getTitle ();


  public Options getOptions ();


  public String printUsage ();


  /**
   * Copies the values of a parsed command line to the target of this definition.
   */
  public void applyArguments (CommandLine cmd);


}
