/*
 * Number input that shows values in the user's locale format and turns typed text back into
 * Values. setValue records the value it gets, or a display override, as what getValue returns and
 * renders the display text; setUserInput reparses only when the submitted text differs from that
 * display text.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberField extends Textfield {
   
   private byte type;
   private int precision;
   private NumberFormat userNumberFormat;
   private boolean emptyIsZero;
   private String displayText;
   private Value originalValue;

   public NumberField(
         String name, byte type, int precision, int columns,
         boolean lockToDisable, boolean emptyIsZero,
         String aboveField,
         Application application,
         TemplateManager templateManager,
         boolean supportGui4) {

      super(columns, name, null, false, lockToDisable, aboveField, 0, application,
         templateManager, false
                , null);

      this.type = type;
      this.precision = precision;
      this.emptyIsZero = emptyIsZero;
      
      // Raised from the default 3 fraction digits so locale formatting does not cut decimals.
      userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());
      userNumberFormat.setMaximumFractionDigits(100);

      setTextAlign((byte)1);
   }

   @Override
   public void setValue(Value value) {
      setValue(value, null);
   }

   /**
    * A displayValue is shown verbatim and returned by getValue; otherwise null, or zero when
    * emptyIsZero is set, shows as empty, and infinite or NaN values show the System caption of
    * their text.
    */
   public void setValue(Value value, Value displayValue) {

      if (displayValue != null) {

         originalValue = displayValue;
         displayText = displayValue.stringValue();

      } else {

         // The unrounded value is kept, while only the display is rounded to precision.
         originalValue = value;
         if (value.isNull())
            displayText = "";
         else if (emptyIsZero && value.doubleValue() == 0.0)
            displayText = "";
         else {
            if (precision != -1)
               value = new Value(Value.round(value.doubleValue(), precision));
            displayText = value.stringValue();
            if (Double.isInfinite(value.doubleValue())
                  || Double.isNaN(value.doubleValue())) {
              displayText = application.getCaption("System", displayText);
            } else {
              if (userNumberFormat != null) {
                displayText = userNumberFormat.format(value.doubleValue());
              }
            }
         }

      }

      super.setText(displayText);

   }

   /**
    * Unchanged text keeps the original value, e.g. 1.23456 at precision 2 shows "1.23", and
    * posting "1.23" back leaves getValue at 1.23456.
    */
   @Override
   public void setUserInput(String userInput) {
      
      Value userValue = null;
      
      if (!StringUtils.equal(displayText, userInput, true, true, false)) {

         if (userNumberFormat != null && J.notEmpty(userInput)) {
            try {
               userValue = new Value(userNumberFormat.parse(userInput).doubleValue());
               int intValue = userValue.intValue();
               // For type 1, a whole number such as 5.0 becomes the integer 5; unparseable text is
               // kept as a string Value.
               if (type == 1 && (userValue.doubleValue() - intValue == 0.0))
                  userValue = new Value(intValue);
            } catch (ParseException ex) {
               userValue = new Value(userInput);
            }
         } else {
            userValue = new Value(userInput);
         }
         
         setValue(userValue);

      }

   }

   public Value getValue() {
      return originalValue;
   }

}
