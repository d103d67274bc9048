/*
 * Wraps org.json arrays and objects as JsonValue instances whose toString returns their JSON text.
 */
package com.cyteto.v20.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonOrgBridge {

   public static JsonValue from( JSONArray array ) {
      return new JsonValue(){
         // The text is captured once at wrap time, so later changes to the source array are not
         // reflected.
         final String value = array.toString();

         @Override
         public String toString() {
            return value;
         }
      };
   }

   public static JsonValue from( JSONObject object ) {
      return new JsonValue(){
         final String value = object.toString();

         @Override
         public String toString() {
            return value;
         }
      };
   }

}
