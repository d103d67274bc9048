package com.cyteto.v20.util.commandLine;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

/**
 * Binds command line arguments to the public fields of a POI object.
 */
public class CommandLineUtils {


  public static BsmCommandLine createCommandLineForPoi (Object poi) {
    return new PoiCommandLine (poi);
  }


  /**
   * Parses the arguments against the options derived from the POI's public fields and writes the
   * given values into those fields.
   *
   * @return the command line definition that was used
   * @throws ParseException for an unknown option or a missing option value
   */
  public static BsmCommandLine parseCommandLine (Object poi, String... args) throws ParseException {
    BsmCommandLine cli = createCommandLineForPoi (poi);
    CommandLine cmd = new DefaultParser ().parse (cli.getOptions (), args);
    cli.applyArguments (cmd);
    return cli;
  }


  public static String printUsage (BsmCommandLine cli) {
    StringWriter out = new StringWriter ();
    PrintWriter writer = new PrintWriter (out);
    new HelpFormatter ().printHelp (writer, HelpFormatter.DEFAULT_WIDTH, cli.getTitle (), null, cli.getOptions (),
      HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, true);
    writer.flush ();
    return out.toString ();
  }


}
