/*
 * Transforms a placeholder's text before it is written into an OpenOffice text document, driven by
 * a colon-separated option string. apply first cuts that string into option pieces and re-orders
 * them by each option's order number. It then runs the pieces one after another over a running
 * value: case, spacing, mapping, date, number and locale formatting, and value-based formats.
 * PageBreak and NullCollapse also change the document itself through the text cursor, using
 * TextCursor for the whitespace edits. revertLocalAndFormat normalises number text before it is
 * parsed by the NumberFormat and Locale steps.
 */
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigField;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.cgi.list.impl.StandardListModel;
import com.cyteto.v20.openoffice.report.OpenOfficeReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.sun.star.beans.XPropertySet;
import com.sun.star.style.BreakType;
import com.sun.star.text.XTextCursor;
import com.sun.star.uno.UnoRuntime;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UnknownFormatConversionException;

public enum PlaceHolderOption{
	/**
	 * No branch in apply handles TYPE, so a Type option is only parsed and ranked.
	 */
	TYPE(0,"Type="),
	MOVE_DAYS(1,"MoveDays="),
	FORMATTER(2,"Formatter="),
	NUMBERFORMAT(3,"NumberFormat="),
	MAPPING(4,"Map["),
	UPPER(5,"upper"),
	SPACE(6,"Space"),
	AFTERSPACE(7,"AfterSpace"),
	NEWLINE(8,"NewLine"),
	VALUEBASEDFORMAT(9,"ValueBasedFormat"),
	PAGEBREAK(10,"PageBreak"),
	LOCALE(11,"Locale"),
	NOTNULL(12,"NotNull="),
	NULLCOLLAPSE(13,"NullCollapse"),
	NEGATE(14,"Negate");

	/**
	 * Rank at which apply runs the option; it is also the TreeMap key, so at most one piece of
	 * each kind survives.
	 */
	private int order;
	/**
	 * Prefix that marks an option piece; the first five and NotNull carry a value after it.
	 */
	private String syntax;

	/**
	 * Only its first character is used, and it splits only where the following text starts with a
	 * syntax.
	 */
	public final static String SEPARATOR = ":";

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}
	
	/**
	 * @return the syntax
	 */
	public String getSyntax() {
		return syntax;
	}
	
	private PlaceHolderOption(int order, String syntax) {
		this.order = order;
		this.syntax = syntax;
	}
	
	/**
	 * A null placeholderValue becomes "" and null options return it unchanged; rowIndex and
	 * xTextCursor are only read by the ValueBasedFormat, PageBreak and NullCollapse steps.
	 */
	public static String apply(String placeholderName, String placeholderValue, String options, Application application, Document document, int rowIndex, XTextCursor xTextCursor) {
		if( placeholderValue==null ) {
			placeholderValue = "";
		}
		String newPlaceholderValue = placeholderValue;
		if( options==null ) {
			return newPlaceholderValue;
		}
		List<String> optionsList = new ArrayList<String> ();	// A List is used instead of a String Array in order to join back options which contain a Separator as part of their values/sub-options
		int index = 0;
		// Example: "upper:Formatter=%1$tH:%1$tM:Space" yields "upper", "Formatter=%1$tH:%1$tM" and
		// "Space", because the middle colon is not followed by a syntax; an empty options string
		// adds nothing.
		for (int i = 0; i < options.length(); i++) {
			if(i==options.length()-1) {	// Add the Last subString
				optionsList.add( options.substring(index));
			} else if( options.charAt(i)==SEPARATOR.charAt(0) ) {
				for(PlaceHolderOption option : PlaceHolderOption.values()) {
					if(options.substring( i+1 ).startsWith( option.getSyntax() )) {
						optionsList.add( options.substring(index, i) );
						index = i+1;
					}
				}
			}
		}

		// Written order is ignored: "Space:upper" runs upper (5) before Space (6), a repeated
		// option keeps its last piece, and pieces matching no syntax are dropped.
		SortedMap<Integer, String> optionsSorted = new TreeMap<Integer, String>();
		for(String element : optionsList) {
			for(PlaceHolderOption option : PlaceHolderOption.values()) {
				if(element.startsWith( option.getSyntax() )) {
					optionsSorted.put(option.getOrder(), element);
				}
			}
		}
		// Each piece sees the value left by the previous one, and a continue leaves the value as
		// it was before the failing piece.
		for(String option : optionsSorted.values()) {
			if(option.equals( PlaceHolderOption.UPPER.getSyntax() ) ) {
				newPlaceholderValue = newPlaceholderValue.toUpperCase();
			} else if(option.equals( PlaceHolderOption.PAGEBREAK.getSyntax() ) && J.notEmpty( newPlaceholderValue )) {
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put( "BreakType", BreakType.PAGE_BEFORE );
				properties.put( "ParaSplit", Boolean.FALSE );
				properties.put( "ParaKeepTogether", Boolean.TRUE );
				XPropertySet xCursorProps = (XPropertySet) UnoRuntime
						.queryInterface(XPropertySet.class, xTextCursor);
				for ( String key : properties.keySet() ) {
					try {
						xCursorProps.setPropertyValue( key, properties.get( key ) );
					} catch (Exception e) {
						application.log( e );
					}
				}
			} else if(option.startsWith(PlaceHolderOption.MAPPING.getSyntax()) && option.endsWith("]")) {
				// Example: "Map[A=Alpha;B=]" maps "A" to "Alpha" and "B" to ""; an entry without
				// "=" also maps to "", and only the part between the first and second "=" is kept.
				option = option.substring(PlaceHolderOption.MAPPING.getSyntax().length(), option.length()-"]".length());
				String[] valueAndFormats = option.split(";");
				Map<String, String> map = new HashMap<String, String>();
				for(int i = 0; i<valueAndFormats.length; i++ ) {
					String[] valueAndFormat = valueAndFormats[i].split("=");
					if(valueAndFormat.length<2) {
						map.put(valueAndFormat[0], "");
					} else {
						map.put(valueAndFormat[0], valueAndFormat[1]);
					}
				}
				// Values with no key stay unchanged; mapping runs after formatting, so keys must
				// match the formatted text.
				if(map.get(newPlaceholderValue)!=null) {
					newPlaceholderValue = map.get(newPlaceholderValue);
				}
			} else if( option.startsWith( PlaceHolderOption.NOTNULL.getSyntax() ) && J.notEmpty(newPlaceholderValue) ) {
				// Replaces any non-empty value with the text between the first and second "=",
				// e.g. "NotNull=yes" gives "yes".
				newPlaceholderValue = option.split("=")[1];
			} else if( option.startsWith( PlaceHolderOption.MOVE_DAYS.getSyntax() ) && J.notEmpty(newPlaceholderValue) ) {
				try {
					// Example: "MoveDays=-1" shifts the parsed date back one day and keeps only
					// the date part; a non-integer count skips the step.
					String formatMoveDays = option.split("=")[1];
					int moveDays = Integer.valueOf(formatMoveDays);

					Value dateValue = new Value(newPlaceholderValue);
					DateTime date = new DateTime( dateValue.dateTimeValue() );
					date.add(Calendar.DATE, moveDays);
					newPlaceholderValue = date.dateOnly().getDateString();
				} catch (NumberFormatException e) {
					continue;
				}
			} else if( option.contains(NEWLINE.getSyntax()) ) {
				// Only add a line break together with a string
				if(J.notEmpty(newPlaceholderValue)) {
					newPlaceholderValue = "\n" + newPlaceholderValue;
				}
			} else if( option.equals( PlaceHolderOption.SPACE.getSyntax() ) ) {
				if(!newPlaceholderValue.trim().isEmpty()) {
					newPlaceholderValue = " " + newPlaceholderValue;
				}
			} else if( option.equals( PlaceHolderOption.AFTERSPACE.getSyntax() ) ) {
				if(!newPlaceholderValue.trim().isEmpty()) {
					newPlaceholderValue = newPlaceholderValue + " ";
				}
				} else if( option.equals( PlaceHolderOption.NEGATE.getSyntax() ) ) {
				if(!newPlaceholderValue.trim().isEmpty()) {
					if( !newPlaceholderValue.startsWith( "-" ) ) {
						newPlaceholderValue = "-" + newPlaceholderValue;
					} else {
						newPlaceholderValue = newPlaceholderValue.substring( 1 );
					}
				}
			} else if ( J.notEmpty(newPlaceholderValue) && (option.startsWith(PlaceHolderOption.FORMATTER.getSyntax()) || option.startsWith(PlaceHolderOption.NUMBERFORMAT.getSyntax())) ) {
				// Text after the first "=", so the pattern itself may contain "=".
				String formatter = StringUtils.afterFirst(option, "=");
				try {
					if (J.notEmpty(formatter)) {
						Locale locale = application.getLocale();

						// Parse Formatter and separate it from possible Properties
						String languageSeparator = "__";
						// A suffix such as "__deu" picks the first available locale whose ISO3
						// language is that code; without exactly one "__" part the Locale option
						// is consulted instead.
						if ( formatter.split(languageSeparator).length == 2 ) {
							String language = formatter.split(languageSeparator)[1];
							formatter = formatter.split(languageSeparator)[0];
							if ( !language.equals("") ) {
								Locale[] availableLocales = Locale.getAvailableLocales();
								for ( int i = 0; i < availableLocales.length; i++ ) {
									if ( availableLocales[i].getISO3Language().equals( language ) ) {
										locale = availableLocales[i];
										break;
									}
								}
							}
						} else {	// For options with old syntax (without ISO Code) compute locale findable in other options
							// Matches the Locale option's value against Locale.toString(), e.g.
							// "de_CH"; the application locale stays if none matches.
							for ( String o : optionsSorted.values() ) {
								if ( o.startsWith( LOCALE.getSyntax() ) ) {
									String locTemp = StringUtils.afterFirst( o, "=" );
									if (locTemp != null) {
										Locale[] availableLocales = Locale.getAvailableLocales();
										for (int i = 0; i < availableLocales.length; i++) {
											if (availableLocales[i].toString().equals(locTemp)) {
												locale = availableLocales[i];
												break;
											}
										}
									}
								}
							}
						}
						
						// The date is parsed from the text and passed as a Calendar, so patterns
						// like "%1$td.%1$tm.%1$tY" are expected.
						if(option.startsWith(FORMATTER.getSyntax())) {
							Value dateValue = new Value(newPlaceholderValue);
							DateTime dateTime = new DateTime(dateValue.dateTimeValue());
							newPlaceholderValue = String.format(locale, formatter, dateTime.getCalendar());
						} else if( option.startsWith(NUMBERFORMAT.getSyntax()) ) {
							newPlaceholderValue = revertLocalAndFormat( newPlaceholderValue );
							
							Number number = Value.toDouble( newPlaceholderValue );
							DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols( locale ); 
							DecimalFormat formatter2 = new DecimalFormat(formatter, formatSymbols); 
							newPlaceholderValue = formatter2.format(number);
						}
					}
				} catch (UnknownFormatConversionException e) {
					application.log( "Unknown format for OpenOffice placeholder '" + formatter + "'" );
					continue;
				} catch (IllegalFormatConversionException e) {
					application.log( "Illegal format for OpenOffice placeholder '" + formatter + "'" );
					continue;
				} catch (Exception e) {
					application.log( "Cannot format OpenOffice placeholder '" + formatter + "'" );
					continue;
				}
			} else if( option.startsWith(VALUEBASEDFORMAT.getSyntax()) && document!=null ) {
				try {
					// Tries to resolve the placeholder name as a link path from the document.
					Document linkedDocument = document.followLinks( placeholderName, false, false, false, false );
					String placeHolderNow =	placeholderName;
					// The placeholder may refer to a collection field: look up the linked document of the current row
					if ( linkedDocument == null && placeholderName.indexOf( "." ) > -1 ) {
						String field = placeholderName.substring( 0, placeholderName.indexOf( "." ) ).trim();
						if ( document.hasValue( field ) && document.getField( field ).getType() == 7 ) {
							ValueList valueList = document.collectionValue( field );
							if ( valueList.size() > 0 ) {
								DocumentField documentField = document.getField( field );
								
								ColumnConfig columnConfig = ColumnConfigField.get( application, document.getTemplate(), field, null );
								ListModel listModel = new StandardListModel( application, new ListConfig(), documentField.getProperties(), columnConfig, document, document.getIndex( field ), false, null, null, null, null, null );
								
								// rowIndex selects the collection row whose document holds the
								// value, and the part after the dot becomes the field name.
								ListEntry entry = listModel.get( rowIndex );
								if ( entry.isDocument() ) {
									linkedDocument = entry.getDocument();
								}
								placeHolderNow = placeholderName.substring( placeholderName.indexOf( "." ) + 1 ).trim();
							}
						}
					}
					DocumentTemplate template = null;
					Value value = null;
					if(linkedDocument == null) {					
						// With no linked document the option names the source, e.g.
						// "ValueBasedFormat:Order.status", and the value is built from the
						// original placeholderValue typed by that field.
						if (option.indexOf(":")!=-1) {
							String vbfSource = StringUtils.afterFirst(option, ":");
							String docType = StringUtils.beforeFirst(vbfSource, ".");
							String docField = StringUtils.afterFirst(vbfSource, ".");
							placeHolderNow = docField;
							template = application.getTemplate(docType);
							value = new Value(placeholderValue, template.getType(docField));
						}
					} else {
						value = linkedDocument.getValue(placeHolderNow);
						template = linkedDocument.getTemplate();
					}
					ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
					ValueBasedFormats valueBasedFormats = valueFormatContainer.getVisualFormat(application, template, placeHolderNow);
					ValueBasedFormat valueBasedFormat = valueBasedFormats.evaluate(value, application.getApplicationValues());
					// The formats chosen by evaluating the value are wrapped around the current
					// text, not the original one.
					newPlaceholderValue = OpenOfficeReport.attachFormats(newPlaceholderValue, false, valueBasedFormat, false, null);
				} catch (Exception e) {
					// Any failure is logged with the placeholder name and leaves the value
					// unchanged.
					application.log("Error apply ValueBasedFormat for placeholder '" + placeholderName + "'");
					continue;
				}
			} else if( option.startsWith( LOCALE.getSyntax() ) ) {
				if( !newPlaceholderValue.trim().isEmpty() ) {
					String locTemp = StringUtils.afterFirst( option, "=" );
					Locale locale = application.getLocale();
					if( locTemp != null ) {
						Locale[] availableLocales = Locale.getAvailableLocales();
						for ( int i = 0; i < availableLocales.length; i++ ) {
							if( availableLocales[i].toString().equals( locTemp ) ) {
								locale = availableLocales[i];
								break;
							}
						}
					}
					// Evaluate formatting number from options
					String pattern = "#,##0.00";
					for ( String o : optionsSorted.values() ) {
						if ( o.startsWith( NUMBERFORMAT.getSyntax() ) ) {
							pattern = StringUtils.afterFirst( o, "=" );
						}
					}

					newPlaceholderValue = revertLocalAndFormat( newPlaceholderValue );
					
					Number number = Value.toDouble( newPlaceholderValue );
					DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale); 
					DecimalFormat formatter = new DecimalFormat( pattern, formatSymbols );
					newPlaceholderValue = formatter.format( number );
				}
			} else if( option.equals( NULLCOLLAPSE.getSyntax() ) && ( placeholderValue == null || placeholderValue.isEmpty() ) ) {
					/*
					 * Collapses the whitespace surrounding an empty placeholder and replaces it
					 * with one space character if the neighbouring characters are not whitespace.
					 */
				TextCursor cursor = TextCursor.of( xTextCursor );
				// Widens the selection leftward over whitespace; it stops after a non-whitespace
				// character (shrunk back out), after taking in one newline, or at the text start
				// (0).
				char leftCharacter = 0;
				do {
					if ( !cursor.leftSelect( -1 ) ) {
						leftCharacter = 0;
						break;
					}
					leftCharacter = cursor.getString().charAt( 0 );
					if ( !Character.isWhitespace( leftCharacter ) ) {
						cursor.leftSelect( 1 );
						break;
					}
				} while( leftCharacter != '\n' );
				char rightCharacter = 0;
				// Widens rightward over whitespace; a newline is kept in the selection only when
				// the left side reached the text start.
				while ( true ) {
					if ( !cursor.select( 1 ) ) {
						rightCharacter = 0;
						break;
					}
					String selectedString = cursor.getString();
					rightCharacter = selectedString.charAt( selectedString.length() - 1 );
					if ( !Character.isWhitespace( rightCharacter ) ) {
						cursor.select( -1 );
						break;
					}
					if ( rightCharacter != '\n' ) {
						continue;
					}
					if ( ( leftCharacter != 0 && ( leftCharacter == '\n' || !Character.isWhitespace( leftCharacter ) ) ) ) {
						cursor.select( -1 );
					}
					break;
				}
				String replacementString = "";
				// Example: "a  " + placeholder + "  b" collapses to "a b"; since isWhitespace(0)
				// is false, a text boundary counts as a non-space neighbour.
				if ( !Character.isWhitespace( leftCharacter ) && !Character.isWhitespace( rightCharacter ) ) {
					replacementString = " ";
				}
				cursor.setString( replacementString );
				// The cursor edit is the visible result, so the placeholder text itself is
				// emptied.
				newPlaceholderValue = "";
			}
		}
		return newPlaceholderValue;
	}
	
	/**
	 * Only text containing "." or "," is changed; the result uses a comma as its single decimal
	 * separator.
	 */
	private static String revertLocalAndFormat(String newPlaceholderValue) {
		// remove thousand marks and use a comma as decimal separator
		if( !newPlaceholderValue.trim().isEmpty() && ( newPlaceholderValue.contains(".") || newPlaceholderValue.contains(",") ) ) {
			// Find the number of decimals. We assume that the smaller number of decimals is significant.
			int significantDecimals = 2;
			int lastChar = newPlaceholderValue.length();
			// Example "1,234.56": comma gives 6 decimals, dot gives 2, so 2 wins and "123456"
			// becomes "1234,56"; "1'234.5" becomes "1234,5".
			if( newPlaceholderValue.lastIndexOf(",") != -1 ) {	// If only one sep is found this will be the decimal determinator
				significantDecimals = lastChar - newPlaceholderValue.lastIndexOf(",") -1;
			}
			if( newPlaceholderValue.lastIndexOf(".") != -1 && ( lastChar-newPlaceholderValue.lastIndexOf(".")-1 < significantDecimals ) ) { 
				significantDecimals = lastChar - newPlaceholderValue.lastIndexOf(".") -1;
			}
			
			// Remove all separators (comma, dot and apostrophe)
			newPlaceholderValue = StringUtils.replaceAny(newPlaceholderValue, "',." , "");
			// move decimal separator to correct location
			lastChar = newPlaceholderValue.length();
			// With zero decimals no comma is inserted, e.g. "123." becomes "123".
			if(significantDecimals != 0 ) {
				String beforSep = newPlaceholderValue.substring(0, lastChar-significantDecimals);
				String afterSep = newPlaceholderValue.substring(lastChar-significantDecimals,lastChar);
				newPlaceholderValue = beforSep + "," + afterSep;
			}
		}
		return newPlaceholderValue;
	}
}
