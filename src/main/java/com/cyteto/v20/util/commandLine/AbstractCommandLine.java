package com.cyteto.v20.util.commandLine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.Options;

/**
 * Hands out option names for fields and remembers which field each name belongs to.
 */
public abstract class AbstractCommandLine implements BsmCommandLine {


  protected Options options = new Options ();


  public void setTitle (String title) {
    this.title = title;
  }


  private String title;
  private Map<String, String> fieldNamesForArgs = new HashMap<String, String> ();


  /**
   * Constructor.
   *
   * @param title
   */
  public AbstractCommandLine (String title) {
    this.title = title;

  }


  public String getTitle () {
    return title;
  }


  public Options getOptions () {
    return options;
  }


  public String printUsage () {
    return CommandLineUtils.printUsage (this);
  }



  /**
   * Tries to create an argument name for a given field.
   * The argument name is returned. Can be used to
   * store the argument name under which the field
   * can be accessed being an object.
   * The target object is assumed to have a public member
   * with the given field name.
   *
   * @param fieldName The name of the member of a given object.
   * @param predefined A predefined short name, or null to generate one.
   *
   * @return the generated argument name
   *
   * @throws RuntimeException in case the predefined name is already assigned.
   */
  protected String createArgumentName (String fieldName, String predefined) {
    // Generated names are the shortest free lowercase prefix: fields "name" and "number" get "n"
    // and "nu". If every prefix is taken, substring throws StringIndexOutOfBoundsException.
    String argName = null;
    if (predefined == null) {
      int len = 1;
      do {
        argName = fieldName.substring (0, len).toLowerCase ();
        ++ len;
      } while (fieldNamesForArgs.containsKey (argName));
    } else {
      if (fieldNamesForArgs.containsKey (predefined)) {
        throw new RuntimeException ("Argument name '" + predefined + "' is already assigned to " + fieldNamesForArgs.get (predefined));
      }
      argName = predefined;
    }
    // Predefined names are recorded as well, so later generated names avoid them.
    fieldNamesForArgs.put (argName, fieldName);
    return argName;
  }


  protected String getFieldNameForArgument (String argName) {
    return fieldNamesForArgs.get (argName);
  }


  protected Iterable<String> getArgNames () {
    return fieldNamesForArgs.keySet ();
  }


}
