/*
 * Generates a zero-padded number for a document field from the same field on every document linked
 * through a collection field, taking the next multiple of a step above the highest value found.
 * setInitParameters reads the CollectionField, Step and Digits settings, and a missing
 * CollectionField is stored as an error text that generateID writes into the field instead of a
 * number. Failures from loading or access are also written into the field as text, and saveID does
 * nothing.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SortingField implements AutoNumberImplementation {


  private String collectionField;
  private String errorMessage;
  private int step = 10;
  private int digits = 3;


  public void setInitParameters (Map<String, String> extraParams) {
    collectionField = extraParams.get ("CollectionField");
    if (J.isNull (collectionField)) {
      errorMessage = "Error: parameter CollectionField is missing";
    }
    // A Step or Digits value that does not parse as an integer is ignored, so the default of 10 or
    // 3 stays.
    if (extraParams.containsKey ("Step")) {
      try {
        step = Integer.parseInt (extraParams.get ("Step"));
      } catch (NumberFormatException ex) {
      }
    }
    if (extraParams.containsKey ("Digits")) {
      try {
        digits = Integer.parseInt (extraParams.get ("Digits"));
      } catch (NumberFormatException ex) {
      }
    }
  }


  public void generateID (Document document, String field) {

    if (errorMessage != null) {
      document.setValue (field, errorMessage);
    } else {

      try {

        List<String> existingNumbers = new ArrayList<> ();

        // When this yields null, the list of existing numbers stays empty and the result is the
        // first multiple of step, for example "000" with the defaults.
        Value collectionValue = document.getLinkedValue (null, collectionField, false, false);

        if (J.notNull (collectionValue)) {

          ValueList collection = collectionValue.collectionValue ();

          Application application = document.getApplication ();

          for (Value value : collection) {
            try {
              // A linked document that cannot be loaded is logged and skipped, so one missing line
              // does not stop the number from being generated.
              Document line = application.load (value.documentLinkValue ());
              String currentValue = line.stringValue (field);
              existingNumbers.add (currentValue);
            } catch (DataNotFoundException ex) {
              application.log (ex);
            }
          }

        }

        String result = generateNextHightsNumber (existingNumbers, step, digits);
        document.setValue (field, result);

      } catch (AccessException | DataNotFoundException ex) {
        document.setValue (field, "Error: " + ex.getMessage ());
      }

    }
  }


  public static String generateNextHightsNumber (List<String> existingNumbers, int step, int digits) {

    // Starting at -1 makes an empty list give 0 once findNextHigherDivisibleBy adds one, for
    // example -1 becomes 0 and 0 % 10 is 0.
    int result = -1;

    for (String currentString : existingNumbers) {
      int currentValue = Value.toInt (currentString);
      result = Math.max (result, currentValue);
    }

    result = findNextHigherDivisibleBy (result, step);

    String resultString = String.valueOf (result);

    // Padding only lengthens the string, so a result wider than digits is kept in full; for
    // example 1230 with digits 3 stays "1230".
    while (resultString.length () < digits) {
      resultString = "0" + resultString;
    }

    return resultString;

  }


  public void saveID (Document document, String field) { }


  public static int findNextHigherDivisibleBy (int start, int step) {
    // Incrementing first moves a start that is already a multiple on to the next one; for example
    // max 20 with step 10 gives 30, and max 25 gives 30.
    start++;
    while (start % step != 0) {
      start++;
    }
    return start;
  }


}
