/*
 * Builds an HTML pane for editing a money amount: a text field in the document currency and, when
 * enabled, a second text field plus a currency select box for an alternative currency, and
 * optionally a disabled field showing the stored amount. The constructor lays the components out
 * in a table and then calls setValue. setValueImpl accepts either a plain value or a submitted
 * "first&second&index" string, works out whether anything changed, and redraws every field from
 * one amount converted through MoneyExchange. Text that the locale number format cannot parse is
 * kept as invalidInputValue, which getValue returns in place of the amount. DateSource supplies
 * the date used for conversions, and the static getCurrency methods find the currency label for a
 * document.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.selectfield.SelectfieldModel;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class MoneyField extends PaneImpl {

   
   private ServletApplication application;
   private Textfield currency1Field;
   private Textfield currency2Field;
   private Selectfield currencySelectField;
   private List<String> currencies;
   private MoneyExchange moneyExchange;
   /**
    * Index into currencies of the alternative currency selected in the select box;
    * getCurrencyIndex yields -1 when the alternative currency is not in the list.
    */
   private int currency;
   /**
    * Last accepted amount in the document currency; rounded to 6 decimals after a change and reset
    * to an empty type-2 Value after an erase.
    */
   private Value amount;
   private Textfield amountField;
   private boolean secondCurrency;
   private DateSource dateSource;
   /**
    * -1 means the precision of the document currency is used for rounding and formatting.
    */
   private int fieldPrecision;
   private String documentCurrency;
   private NumberFormat userNumberFormat;
   /**
    * Raw text that failed to parse; while non-null it replaces the amount returned by getValue.
    */
   private Value invalidInputValue;


   public MoneyField(
      ServletApplication thisApplication,
      String name, Value value, boolean displayAmount, boolean listMode, Value textColumns,
      String aboveCaption,
      TemplateManager templateManager,
      boolean supportGui4,
      DateSource dateSource,
      String documentCurrency,
      int fieldPrecision) {

      application = thisApplication;
      this.dateSource = dateSource;
      this.fieldPrecision = fieldPrecision;
      
      // A number instance keeps only 3 fraction digits by default, so the limit is raised to avoid
      // cutting digits when amounts are formatted or parsed.
      userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());
      userNumberFormat.setMaximumFractionDigits(100);

      if (aboveCaption != null) {
          add (new Text(aboveCaption));
          add (Text.NEWLINE);
      }

      // Width defaults to 12 columns and is clamped to at least 1, so textColumns of 0 gives 1.
      int columns = 12;
      if (textColumns != null)
          columns = textColumns.intValue();
      if (columns < 1)
          columns = 1;

      amount = new Value((byte) 2);
      
      // The second currency is shown unless the ShowSecondCurrency application property is set to
      // a non-null value, which then decides.
      secondCurrency = true;
      if (application.hasSystemProperty("ShowSecondCurrency")
         && !application.getSystemProperty("ShowSecondCurrency").isNull()) {
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
      }

      // LockToDisable comes from a JVM system property and is not applied when the browser class
      // is 2.
      boolean lockToDisable = false;
      if (System.getProperty("LockToDisable") != null
         && application.getBrowserClass() != 2) {
            lockToDisable = Value.toBoolean(System.getProperty("LockToDisable")); 
      }

      moneyExchange = application.getComponentOfType(MoneyExchange.class);
      // Without a MoneyExchange component the failure is logged and a fallback is used: one
      // currency "$", precision 2, and a convert that returns the amount unchanged, so both fields
      // show the same number.
      if (moneyExchange == null) {
         application.log(new NullPointerException("No MoneyExchange object available"));
         moneyExchange = new MoneyExchange() {

            @Override
            public double convert(double amount, String sourceCurrency, String targetCurrency, DateTime date)
                  throws NoExchangeRateException {
               return amount;
            }

            @Override
            public String format(double amount, String currency) {
               return StringUtils.printPrecision(amount, getPrecision(currency));
            }

            @Override
            public String format(double amount, String currency, NumberFormat userNumberFormat) {
               return StringUtils.printPrecision(amount, getPrecision(currency), null, userNumberFormat);
            }

            @Override
            public String format(double amount, int precision, NumberFormat userNumberFormat) {
               return StringUtils.printPrecision(amount, precision, null, userNumberFormat);
            }

            @Override
            public String getAlternativeCurrency() {
               return "$";
            }

            @Override
            public Collection<String> getCurrencies() {
               return Collections.singletonList("$");
            }

            @Override
            public String getDefaultCurrency() {
               return "$";
            }

            @Override
            public int getPrecision(String currency) {
               return 2;
            }

         };
      }
      
      // A null document currency falls back to the exchange's default currency.
      this.documentCurrency = documentCurrency == null ? moneyExchange.getDefaultCurrency() : documentCurrency;
      // Copied into a list so the select box model can address currencies by index.
      currencies = new ArrayList<String>(moneyExchange.getCurrencies());

      add (new Text("<table cellpadding=0 cellspacing=0><tr><td>"));
      // The suffixes :0, :1, :2 and :3 name the first field, second field, select box and amount
      // field in the submitted form.
      currency1Field = new Textfield(columns, name + ":0", false, lockToDisable, null, 0, 
         application, templateManager, supportGui4, false, null);
      currency1Field.setTextAlign((byte)1);
      add (currency1Field);

      add (new Text("</td><td>"));
      // The currency label is left out only in list mode when the second currency is hidden.
      if (!listMode || secondCurrency) {
          add (new Text(" " + this.documentCurrency));
          add (new Text("</td><td>"));
      }

      if (secondCurrency) {
          add (Text.SPACE);
          currency2Field = new Textfield(columns, name + ":1", false, lockToDisable, null, 0, 
             application, templateManager, supportGui4, false, null);
          currency2Field.setTextAlign((byte)1);
          add (currency2Field);
          add (Text.SPACE);
          add (new Text("</td><td>"));
          
          // The select box starts on the exchange's alternative currency.
          setCurrency(getCurrencyIndex(currencies, moneyExchange.getAlternativeCurrency()));
          
          // Bridges the select box and the currency index; add refuses new entries by returning
          // -1, setSelection does nothing and no filters are offered.
          SelectfieldModel currenciesModel = new SelectfieldModel() {

            @Override
            public void setSelected(int thisIndex) {
               MoneyField.this.setCurrency(thisIndex);
            }

            @Override
            public Value getSelected() {
               return get(getCurrency());
            }

            @Override
            public int getSelectedIndex() {
               return getCurrency();
            }

            @Override
            public Value get(int thisIndex) {
               return new Value(currencies.get(thisIndex));
            }

            @Override
            public int size() {
               return currencies.size();
            }

            @Override
            public int add(Object value) {
               return -1;
            }

            @Override
            public String getIcon(int index) {
               return "coins";
            }

            @Override
            public List<SelectFilter> getFilters() {
               return Collections.emptyList();
            }

            @Override
            public boolean getShowFilters() {
               return false;
            }

            @Override
            public void setSelection(ValueList collection) {
            }
            
          };
          
          currencySelectField = new Selectfield(application, name + ":2",
             currenciesModel, null, 1, lockToDisable, null, null, null, 
            templateManager, this.style, null, null, null, supportGui4);

          add (currencySelectField);
      }
      add (new Text("</td></tr></table>"));

      if (displayAmount) {
          add (Text.NEWLINE);
          amountField = new Textfield(columns, name + ":3", false, lockToDisable, null, 0, 
             application, templateManager, supportGui4, false, null);
          amountField.setTextAlign((byte)1);
          amountField.setEnabled(false);
          add (amountField);
          add (new Text(" " + this.documentCurrency));
          add (Text.NEWLINE);
          add (Text.SPACE);
      }

      // Must run last, because setValueImpl writes to the fields created above.
      setValue(value);

   }

   private void setCurrency(int currency) {
       this.currency = currency;
   }

   private int getCurrency() {
       return currency;
   }

   public String getDocumentCurrency() {
      return documentCurrency;
   }
   
   public void setValue(Value value) {
      setValue (value, null);
   }

   public void setValue(Value value, Value invalidInputValue) {
      setValueImpl(value.stringValue(), invalidInputValue, value.getType());
   }
   
   public void setUserInput(String value, byte type) {
      setValueImpl(value, null, type);
   }
   
   /**
    * Entry point for both stored values and submitted text; type is the Value type of the input
    * and decides below whether a plain value is first rendered in the user's locale.
    */
   public void setValueImpl(String value, Value invalidInputValue, byte type) {

      // Reset on each call, so a later valid value clears an earlier invalid one.
      this.invalidInputValue = invalidInputValue;
      if (invalidInputValue != null) {

         // Text before the first "&" goes to the first field and text after it to the second; the
         // amount is left untouched.
         String firstText = invalidInputValue.stringValue();
         String secondText = null;

         if (firstText.indexOf("&") != -1) {
            secondText = J.afterFirst(firstText, "&");
            firstText = J.beforeFirst(firstText, "&");
         }

         if (firstText != null)
            currency1Field.setText(firstText);

         if (secondText != null)
            currency2Field.setText(secondText);

         return;
         
      }
      
      if (userNumberFormat != null)
         userNumberFormat.setMaximumFractionDigits(100);
      
      // Empty input clears both fields and the amount, and re-sets the select box to its current
      // value.
      if (value == null || value.equals("")) {

          currency1Field.setText((String) null);

          if (secondCurrency) {
              currency2Field.setText((String) null);
              String selectedCurrency = "" + currencySelectField.getValueObject();
              currencySelectField.setValue(selectedCurrency);
          }
          
          amount.setValue((String)null);

          return;
      }

      try {
          // the value can only be in the document currency or in the 
          // alternative currency
          String selectedCurrency = null;
          String text;
          boolean erase = false;
          boolean change = false;

          // The local amount starts from the text already shown in the first field, parsed with
          // the locale format when possible, and shadows the field of the same name.
          text = currency1Field.getText();
          if (userNumberFormat != null && J.notEmpty(text)) {
            try {
               text = new Value(userNumberFormat.parse(text).doubleValue()).stringValue();
            } catch (ParseException ex) {
               // keep the raw text
            }
          }
          Value amount = new Value(text);

          if (secondCurrency)
              selectedCurrency = "" + currencySelectField.getValueObject();

         // A submitted string carries document amount, alternative amount and select index, e.g.
         // "1.234,50&1.000,00&BSMINDEX_1".
         if (value != null && value.indexOf("&") != -1) { // value from userform

            // Delimiters are returned as tokens so empty parts stay "", e.g. "&5&2" gives inputs
            // "", "5" and "2".
            StringTokenizer cut = new StringTokenizer(value, "&", true);
            int i = 0;
            String[] inputs = new String[3]; // documentcurrency & alternativecurrency & index in alternativecurrency
            inputs[0] = "";
            inputs[1] = "";
            inputs[2] = "";

            while (cut.hasMoreTokens()) {
               String token = cut.nextToken();
               if (token.equals("&")) {
                  i++;
                  continue;
               }
               inputs[i] = token;
            }

            if (secondCurrency) {

               // check for changed select box

               int index = -1;
               // The index comes either after a BSMINDEX_ prefix or as a plain number; BSMINDEX_-1
               // or an index outside the list leaves the currency as "".
               if (inputs[2].startsWith("BSMINDEX_")) {
                  if (!inputs[2].equals("BSMINDEX_-1"))
                     index = Value.toInt(J.after(inputs[2], "BSMINDEX_"));
                } else {
                    index = Value.toInt(inputs[2]);
                }
               if (index > -1 && index < currencies.size())
                  inputs[2] = currencies.get(index);
               else
                  inputs[2] = "";

               // Picking a different currency alone counts as a change, so the second field is
               // recomputed in the new currency.
               if (!selectedCurrency.equals(inputs[2]))
                  change = true;

               selectedCurrency = inputs[2];

            }

            // The first field wins: the second field is only read when the first field's submitted
            // text matches what is shown.
            if ((currency1Field.getText() == null && !inputs[0].equals(""))
                    || (currency1Field.getText() != null && !currency1Field.getText().equals(inputs[0]))) {

               // Clearing a field that had text erases the whole amount.
               if ((currency1Field.getText() != null && inputs[0].length() == 0))
                  erase = true;

               if (!(currency1Field.getText() == null && inputs[0].length() == 0)) {

                   change = true;
                   text = inputs[0];
                   if (userNumberFormat != null && J.notEmpty(inputs[0])) {
                     try {
                        text = new Value(userNumberFormat.parse(inputs[0]).doubleValue()).stringValue();
                     } catch (ParseException ex) {
                        // On unparseable input both fields keep exactly what was typed and the
                        // amount stays unchanged.
                        currency1Field.setText(inputs[0]);
                        currency2Field.setText(inputs[1]);
                        this.invalidInputValue = new Value(inputs[0] + "&" + inputs[1]);
                        return;
                     }
                   }
                   amount = new Value(text, (byte) 2);

               }
            } else if (secondCurrency && ((currency2Field.getText() == null && !inputs[1].equals(""))
                    || (currency2Field.getText() != null && !currency2Field.getText().equals(inputs[1])))) {

                if ((currency2Field.getText() != null && inputs[1].length() == 0))
                  erase = true;

                if (!(currency2Field.getText() == null && inputs[1].length() == 0)) {

                   change = true;
                   text = inputs[1];
                   if (userNumberFormat != null && J.notEmpty(inputs[1])) {
                     try {
                        text = new Value(userNumberFormat.parse(inputs[1]).doubleValue()).stringValue();
                     } catch (ParseException ex) {
                        currency1Field.setText(inputs[0]);
                        currency2Field.setText(inputs[1]);
                        this.invalidInputValue = new Value(inputs[0] + "&" + inputs[1]);
                        return;
                     }
                   }
                   amount = new Value(text, (byte) 2);
                   amount = new Value(moneyExchange.convert(amount.doubleValue(), selectedCurrency, 
                           documentCurrency, dateSource.getDate()));

                }
            }
        } else { // plain value
           
            // A type-2 value is first formatted in the user's locale so the parse below accepts
            // it; other values are expected to be in locale format already.
            if (userNumberFormat != null) {
              if (type == 2)
                value = userNumberFormat.format(new Value(value, (byte) 2).doubleValue());
              try {
                value = new Value(userNumberFormat.parse(value).doubleValue()).stringValue();
              } catch (ParseException ex) {
                 currency1Field.setText(value);
                 this.invalidInputValue = new Value(value);
                 return;
              }
            }
            
            // Exactly one of the new and old values being null counts as a change.
            if ((value == null) ^ (amount.stringValue() == null)) {
               amount = new Value(value, (byte) 2);
               change = true;
            } else {
              
              // Both amounts are compared after rounding to the document currency precision, or
              // fieldPrecision when set; with precision 2, an old 10.004 and a new 10.001 both
              // round to 10.0, so no change is flagged and the fields stay as they are.
              double amountRounded = new Value(value, (byte) 2).doubleValue();
              double oldAmountRounded = this.amount.doubleValue();
              
              int precision = moneyExchange.getPrecision(documentCurrency);
              if (fieldPrecision != -1)
                 precision = fieldPrecision;
              
              amountRounded = Value.round(amountRounded, precision);
              oldAmountRounded = Value.round(oldAmountRounded, precision);
              if (oldAmountRounded != amountRounded) {
                 amount = new Value(value, (byte) 2);
                 change = true;
              }
               
            }
        }

        // Erase empties every field and the amount but keeps the chosen currency in the select
        // box.
        if (erase) {
            currency1Field.setText((String) null);
            if (secondCurrency) {
                currency2Field.setText((String) null);
                currencySelectField.setValue(selectedCurrency);
            }
            if (amountField != null)
                amountField.setText((String) null);
            this.amount = new Value((byte) 2);
        } else if (change) {
           
            // fieldPrecision, when not -1, overrides the currency precision for the first field.
            text = moneyExchange.format(amount.doubleValue(), documentCurrency, userNumberFormat);
            if (fieldPrecision != -1) {
               text = moneyExchange.format(amount.doubleValue(), fieldPrecision, userNumberFormat);
            }
            currency1Field.setText(text);

            if (secondCurrency) {
                currencySelectField.setValue(selectedCurrency);
                // The second field is always derived from the document amount, so both fields
                // agree after any change.
                double amount2 = moneyExchange.convert(amount.doubleValue(), documentCurrency, selectedCurrency, 
                        dateSource.getDate());
                currency2Field.setText(moneyExchange.format(amount2, selectedCurrency, userNumberFormat));
            }

            // The stored amount keeps at most 6 decimals, whatever the display precision.
            this.amount = new Value(Value.round(amount.doubleValue(), 6));
            
            if (amountField != null) {
                text = this.amount.stringValue();
                if (userNumberFormat != null)
                  text = userNumberFormat.format(this.amount.doubleValue());
                amountField.setText(text);
            }
        }
      } catch (NoExchangeRateException ex) {
         // A missing rate only marks the second field; if it arises during the conversion after
         // the first field has already been set, the stored amount is not updated.
         if (secondCurrency)
            currency2Field.setText(application.getCaption("Error", "No Exchange Rate"));
      }

    }

   /**
    * Returns invalid raw text in preference to the amount until a later setValueImpl call clears
    * it.
    */
   public Value getValue() {
      if (invalidInputValue != null)
         return invalidInputValue;
      return amount;
   }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        currency1Field.setEnabled(enabled);
        if (secondCurrency) {
            currency2Field.setEnabled(enabled);
            currencySelectField.setEnabled(enabled);
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports only the first field's state.
        return currency1Field.isEnabled();
    }

    /**
     * Linear search returning the first matching index, or -1 when the currency is absent.
     */
    private static int getCurrencyIndex(List<String> availableCurrencies, String currency) {
        for (int i = 0; i < availableCurrencies.size(); i++) {
            String currencyName = availableCurrencies.get(i);
            if (currencyName.equals(currency))
                return i;
        }
        return -1;
    }

   /**
    * Supplies the conversion date either from a LocalTime clock or by evaluating a field
    * expression against a document.
    */
   public static class DateSource {

      private LocalTime localTime;
      private Document sourceDocument;
      private String sourceField;


      public DateSource(LocalTime localTime) {
         this.localTime = localTime;
      }


      public DateSource(Document sourceDocument, String sourceField) {
         this.sourceDocument = sourceDocument;
         this.sourceField = sourceField;
      }


      /**
       * A LocalTime clock takes precedence; otherwise sourceField is parsed and evaluated against
       * the document's totals at current age, and a result that is not a date, or a parse, access
       * or missing-data error, falls back to the application's current time.
       */
      public DateTime getDate() {

         if (localTime != null)
            return localTime.now();

         Application appl = sourceDocument.getApplication();
         DateTime date = null;

         ApplicationValues variables = appl == null ? new ApplicationValues()
            : appl.getApplicationValues();
            FigureParam param = BasicParam.total(sourceDocument, false);
            FigureAgeDefinition maxAge = new FigureAgeDefinition(

               FigureAgeMode.CURRENT);

         try {
            Expression expression = Expression.parse(sourceField);
            DatedValue datedValue = expression.eval(null, param, false, maxAge, variables);
            if (datedValue != null && datedValue.getValue() != null
               && Value.isDate(datedValue.getValue()))
                  date = datedValue.getValue().dateTimeValue();
         } catch (com.cyteto.v20.parser.report.ParseException ex) {
            appl.log(ex);
         } catch (AccessException ex) {
            appl.log(ex);
         } catch (DataNotFoundException ex) {
            appl.log(ex);
         }

         return date != null ? date : appl.now();

      }

   }

    /**
     * A link that fails to load is logged and treated as no document, which yields the default
     * currency.
     */
    public static String getCurrency(Application application, DocumentLink link) {

        Document document = null;

        if (link != null) {
            try {
                document = application.load(link);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
        }

        return getCurrency(application, document);

    }

    public static String getCurrency(Application application, Document document) {
       return getCurrency(application, document, null);
    }
    
    /**
     * With the MultiCurrency2 module, a Currency document gives its PrintConstant directly and
     * other documents go through their CurrencySource; otherwise the exchange's default currency
     * is returned, or null when no exchange exists.
     */
    public static String getCurrency(Application application, Document document, String field) {

        if (document != null && application.hasModule("MultiCurrency2")) {
            if (!document.getType().equals("Currency"))
                document = getCurrencyDocument(application, document, field);
            if (document != null)
                return document.stringValue("PrintConstant");
        }

        MoneyExchange moneyExchange = application.getComponentOfType(MoneyExchange.class);
        if (moneyExchange != null) {
            return moneyExchange.getDefaultCurrency();
        }

        application.log(new NullPointerException("No MoneyExchange object available"));

        return null;
    }

    /**
     * A field-level CurrencySource property is tried before the document-level one; without
     * either, null is returned.
     */
    private static Document getCurrencyDocument(Application application, Document source, String field) {

        Value currencySourceProperty = null;

        if (field != null)
            currencySourceProperty = source.getProperty(field, "CurrencySource");

        if (J.isNull(currencySourceProperty))
            currencySourceProperty = source.getProperty("CurrencySource");

        String sourceLink = null;
        if (J.notNull(currencySourceProperty))
            sourceLink = currencySourceProperty.stringValue();
        else
            return null;

        Document currencyDocument = null;
        try {

            FigureParam figureParam = BasicParam.total(source, false);
            // No age limit is put on the linked value.
            FigureAgeDefinition maxAge = new FigureAgeDefinition(Double.MAX_VALUE);
            DatedValue datedValue = source.getLinkedValue(null, sourceLink, false, false, figureParam, maxAge, false);

            Value link = datedValue != null ? datedValue.getValue() : null;

            // Only a link to a document of type Currency is loaded; anything else is logged and
            // gives null.
            if (J.notNull(link) && link.documentLinkValue().getType().equals("Currency"))
                currencyDocument = application.load(link.documentLinkValue());
            else
                application.log(1, "No CurrencySource available, use default currency");

        } catch (DataNotFoundException ex) {
            application.log(ex);
        } catch (AccessException ex) {
            // ignored
        }

        return currencyDocument;
    }

    
}
