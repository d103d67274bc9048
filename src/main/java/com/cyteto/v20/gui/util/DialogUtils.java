/*
 * Copies a chosen list of fields between a dialog's view document and user preferences, in both
 * directions. Each field is keyed by the optional prefix plus its field name. A round trip only
 * restores what was stored when both calls use the same prefix and the same field list.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.userpref.UserPreferences;

public class DialogUtils {
  
  
  public static void storeFieldsToUserPrefs(
      UserPreferences userPref,
      Document dialogViewDocument,
      String prefix,
      String[] persistentFields) {
    
    // A null prefix counts as no prefix, so the keys are the bare field names.
    prefix = prefix == null ? "" : prefix;
    
    for (String fieldName : persistentFields) {
      
      String name = prefix + fieldName;
      
      Value value = dialogViewDocument.getValue(fieldName);
      // type 7 is a collection value
      if (value.getType() == 7) {
        // Earlier entries under this key are removed first, so storing a shorter list does not
        // leave stale elements from a longer one.
        userPref.remove (name);
        for (Value v : value.collectionValue()) {
          userPref.add (name, v);
        }
      } else {
        userPref.set (name, value);
      }
    }
    
  }
  
  
  
  public static void restoreFieldsFromUserPrefs(
      UserPreferences userPref,
      Document dialogViewDocument,
      String prefix,
      String[] persistentFields) {
    
    // Must match the prefix handling in storeFieldsToUserPrefs so that the same keys are read
    // back.
    prefix = prefix == null ? "" : prefix;
    
    for (String fieldName : persistentFields) {
      
      byte type = dialogViewDocument.getType (fieldName);
      String name = prefix + fieldName;
      
      // type 7 is a collection value
      if (type == 7) {
        ValueList list = new ValueList();
        Value value = null;
        int i = 0;
        // Reads indexed entries from 0 upward and stops at the first missing index. A key with no
        // entries gives an empty list.
        while ((value = userPref.get (name, i++)) != null) {
          list.add (value);
        }
        dialogViewDocument.setValue (fieldName, list);
        
      } else {
        
        dialogViewDocument.setValue (
            fieldName,
            userPref.get (name));
        
      }
      
    }
  }
  
}
