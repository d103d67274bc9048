/*
 * Builds command-line options from the public fields of an object through reflection and later
 * writes parsed option values back into those fields. Every field receives an argument name,
 * either from a ShortName annotation or from the shortest unused lowercase prefix of its name, for
 * example "name" then "number" give "n" and "nu". A predefined name that is already taken throws.
 * applyArguments walks all registered argument names and converts each option value to the type of
 * its field.
 */
package com.cyteto.v20.util.commandLine;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Command line binding for a POI object.
 * Supports String, int, long, float, double, boolean.
 *
 */
public class PoiCommandLine extends AbstractCommandLine {


  private Object poi;


  /**
   * Constructor.
   * Analyzes the POI object being passed.
   *
   * @param poi
   */
  public PoiCommandLine (Object poi) {

    super (poi.getClass ().getSimpleName ());

    this.poi = poi;

    for (java.lang.reflect.Field field : poi.getClass ().getFields ()) {

      // Checks for annotations

      String shortName = null;

      ShortName shortAnnotation = field.getAnnotation (ShortName.class);

      if (shortAnnotation != null) {
        shortName = shortAnnotation.value ();
      }

      // The name is reserved before the exclusion check, so excluded fields still take up an
      // argument name and still appear in getArgNames.
      String name = createArgumentName (field.getName (), shortName);

      Description descriptionAnnotation = field.getAnnotation (Description.class);
      String description = field.getName ();
      if (descriptionAnnotation != null) {
        description = descriptionAnnotation.value ();
      }

      if (field.getAnnotation (ExcludeFromCommandLine.class) == null) {

        Option option = null;

        // Boolean fields become flags with no argument, and every other type takes one value.
        if (field.getType () == boolean.class || field.getType () == Boolean.class) {
          option = new Option (name, description);
        } else {
          // These calls collect settings on the static OptionBuilder and create consumes them, so
          // they must stay together and in this order.
          OptionBuilder.withArgName (field.getType ().getSimpleName ());
          OptionBuilder.hasArg ();
          {
            OptionBuilder.withDescription (description);
            option = OptionBuilder.create (name);
          }
        }

        // When the short name differs from the field name, the full field name is also accepted as
        // a long option, for example "-n" and "--name".
        if (! field.getName ().equals (name)) {
          option.setLongOpt (field.getName ());
        }

        options.addOption (option);

      }

    }

  }


  public void applyArguments (CommandLine cmd) {

    Class<?> poiClass = poi.getClass ();

    for (String argName : getArgNames ()) {
      boolean hasOption = cmd.hasOption (argName);
      String fieldName = getFieldNameForArgument (argName);
      try {
        java.lang.reflect.Field field = poiClass.getField (fieldName);
        Class<?> type = field.getType ();
        // Flags only ever set true when they are present, so a missing flag leaves the field's
        // current value in place.
        if (type == boolean.class) {
          if (hasOption) {
            field.setBoolean (poi, true);
          }
        } else if (type == Boolean.class) {
          if (hasOption) {
            field.set (poi, true);
          }
        } else {
          if (hasOption) {
            String value = cmd.getOptionValue (argName);
            if (type == Integer.class || type == int.class) {
              field.set (poi, Integer.parseInt (value));
            } else if (type == Long.class || type == long.class) {
              field.set (poi, Long.parseLong (value));
            } else if (type == Float.class || type == float.class) {
              field.set (poi, Float.parseFloat (value));
            } else if (type == Double.class || type == double.class) {
              field.set (poi, Double.parseDouble (value));
            } else if (type == File.class) {
              field.set (poi, new File (value));
            } else if (type == URL.class) {
              field.set (poi, new URL (value));
            } else if (type == URI.class) {
              field.set (poi, new URI (value));
            } else if (Enum.class.isAssignableFrom (type)) {
              Class<Enum> enumType = (Class<Enum>) type;
              Object valueObject = null;
              // The enum constant is tried exactly as given, then in upper case, then in lower
              // case, and a failure on the last attempt reaches the outer catch.
              try {
                valueObject = Enum.valueOf (enumType, value);
              } catch (IllegalArgumentException ex) {
                try {
                  valueObject = Enum.valueOf (enumType, value.toUpperCase ());
                } catch (IllegalArgumentException ex2) {
                  valueObject = Enum.valueOf (enumType, value.toLowerCase ());
                }
              }
              field.set (poi, valueObject);
            } else if (String.class.isAssignableFrom (type)) {
              field.set (poi, value);
            } else {
              throw new RuntimeException ("Error while setting field '" + fieldName + "' in poi with value '" + cmd.getOptionValue (argName) + "'. Reason unsupported type: " + type);
            }
          }
        }
      } catch (Exception ex) {
        // Parse, reflection and unsupported-type errors, including the one thrown just above, are
        // all rethrown here with the field name and the raw value added.
        throw new RuntimeException ("Error while setting field '" + fieldName + "' in poi with value '" + cmd.getOptionValue (argName) + "'", ex);
      }

    }

  }


}
