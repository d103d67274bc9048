/*
 * Collects history change rows into transactions and renders them either as a tabular SimpleReport
 * or as an HTML table. Each addRow call wraps its data in a HistoryReportRow and adds it to an
 * existing transaction with the same time and user, or starts a new one. Transactions and their
 * rows are kept sorted, so the output order is chosen at render time by the filter's ascending
 * flag. createReport, createHtml and debug walk the same structure, apply the filter and number
 * rows within each transaction. User names are resolved once per user id and cached for every
 * later render call on this instance.
 */
package com.cyteto.v20.history.report;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.textdiff.TextDiff;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Report that shows changes to validated objects like documents.
 */
public class HistoryReport {

	/**
	 * Maps a user id to its display text, including the id suffix. It is filled lazily by
	 * getUserName and never cleared, so a name resolved once is reused by later reports on this
	 * instance, and so is the fallback for a user that could not be resolved.
	 */
	private final Map<Integer, String> userNamesCache = new HashMap<>();
	
	/**
	 * Transactions, sorted in ascending or descending order.
	 */
	private final TreeSet<HistoryTransaction> transactions = new TreeSet<>();
	
	
	/**
	 * Add a row to this report.
	 * @param time Time.
	 * @param order Order, if multiple changes for same time and user.
	 * @param user User.
	 * @param field Field.
	 * @param fieldType Field type.
	 * @param oldValue Old value.
	 * @param newValue New value.
	 */
	public void addRow(LocalDateTime time, int order, int user, String field, 
			byte fieldType, Value oldValue, Value newValue, 
			DocumentField documentField) {
		// The row is built first because both transaction matching and ordering read from it.
		HistoryReportRow row = new HistoryReportRow( time, 
				order, user, field, fieldType, oldValue, newValue, documentField );
		
		// Rows are grouped by equal time and user, as decided by HistoryTransaction.accepts.
		HistoryTransaction transaction = findTransaction( row );
		
		if( transaction == null ) {
			// A new transaction stores this first row and takes its time, user and key from it.
			transaction = new HistoryTransaction( row );
			transactions.add( transaction );
		} else {
			transaction.addRow( row );
		}
		
	}
	
	
	private HistoryTransaction findTransaction( HistoryReportRow row ) {
		
		// Scans all transactions linearly, so each add costs time in proportion to the number of
		// transactions. Returns null when no transaction has the row's time and user.
		Optional<HistoryTransaction> result = transactions
				.stream()
				.filter( transaction -> transaction.accepts( row ) )
				.findAny();
		
		return result.orElse( null );
	
	}
	
	
	/**
	 * Creates a simple report for this history.
	 * @param name Report name.
	 * @param template Template of source objects.
	 * @param application Application to consult properties, users, etc.
	 * @param filter Filter. Determines order and included rows.
	 * @return Report.
	 */
	public SimpleReport createReport( String name, 
			DocumentTemplate template, Application application,
			HistoryFilterAndSettings filter ) {
		
		// Looked up once and passed to getUserName, which reads the DisplayName property through
		// it.
		DirectoryService directoryService = application
				.getComponentOfType( DirectoryService.class );

		SimpleReport report = new SimpleReport( name, application );

		// These column names are the keys that addValue uses below, so both must match exactly.
		report.addColumn( "Timestamp", (byte) 5 );
		report.addColumn( "Counter", (byte) 1 );
		report.addColumn( "UserId", (byte) 0 );
		report.addColumn( "Username", (byte) 0 );
		report.addColumn( "Field", (byte) 0 );
		report.addColumn( "FieldInternal", (byte) 0 );
		report.addColumn( "Old", (byte) 0 );
		report.addColumn( "OldInternal", (byte) 0 );
		report.addColumn( "New", (byte) 0 );
		report.addColumn( "NewInternal", (byte) 0 );

		// Stays null, so value formatting in this tabular report gets no URL base, whereas
		// createHtml receives one from its caller.
		String urlBase = null;
		boolean internalValue = filter.getInternalValues();
		boolean ascending = filter.getAscending();
		int counter = 1;

		// Transactions are sorted by time, and descendingSet gives newest first without
		// re-sorting.
		for( HistoryTransaction transaction : ascending ? transactions : transactions.descendingSet() ) {
			// The counter restarts for each transaction. Ascending order numbers rows 1, 2, 3;
			// descending order starts at the transaction's row count, so a 3-row transaction
			// yields 3, 2, 1.
			counter = ascending ? 1 : transaction.size();
			Iterable<HistoryReportRow> rows = transaction.getRows( ascending );

			for( HistoryReportRow row : rows ) {

				// Only rows are filtered here; unlike createHtml, the transaction itself is not
				// passed to the filter.
				if( filter.matches( row ) ) {

					// May be null when the template has no such field; the caption and
					// FieldInternal then fall back to the stored field name.
					DocumentField documentField = template.getField( row.getField() );

					report.addValue( "Timestamp", new DateTime( row.getTime() ) );
					report.addValue( "Counter", counter );
					report.addValue( "UserId", row.getUser() );
					// The transaction user is the same as the row user, because accepts only
					// groups rows with the same user.
					report.addValue( "Username", getUserName( transaction.getUser(), application, directoryService ) );
					report.addValue( "Field", getFieldCaption( documentField, internalValue, row, application ) );
					report.addValue( "FieldInternal", documentField == null ? row.getField() : documentField.getName() );
					// Each value is written twice, translated and raw, so consumers of the report
					// can pick either form.
					report.addValue( "Old", formatValueForReport( row.getOldValue(), application, documentField, false, urlBase ) );
					report.addValue( "OldInternal", formatValueForReport( row.getOldValue(), application, documentField, true, urlBase ) );
					report.addValue( "New", formatValueForReport( row.getNewValue(), application, documentField, false, urlBase ) );
					report.addValue( "NewInternal", formatValueForReport( row.getNewValue(), application, documentField, true, urlBase ) );

					report.finishRow();

					// The counter advances only for rows that pass the filter, so if 2 of 3 rows
					// match in descending order, they are numbered 3 and 2.
					counter += ascending ? 1 : -1;
				}
			}
		}
		
		return report;

	}
	
	
	/**
	 * Return value string. If the value is empty, the returned string
	 * will be empty too.
	 * For multi-value fields, concatenates the values by line breaks.
	 * @param value Value to convert.
	 * @param translator Translator for labels, etc.
	 * @param field Document field to get caption, documentation, etc.
	 * @param rawValues Flag that indicates if you prefer the raw values
	 * or the translated ones.
	 * @return String, not null.
	 */
	public static String formatValueForReport( Value value, Translator translator,
			DocumentField field, boolean rawValues, String urlBase ) {
		
		// Values of type 7 are passed as a list and joined with line breaks; every other type is
		// converted as a single value.
		if( value.getType() == 7 ) {
			return TextDiff.formatCollection( value.listValue(), "\n", 
					field, translator, rawValues, urlBase );
		} else {
			return TextDiff.textOrEmpty( value, translator, field, rawValues, urlBase );
		}
		
	}
	
	
	public StringList createHtml( Application application, DocumentTemplate template, 
			HistoryFilterAndSettings filter,
			String urlBase ) {

		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
		StringList html = new StringList( "\n" );
		html.add( "<div class=\"bsm-history\" ><table>" );
		
		// One period object is reused: its end is fixed when this method starts, and only its
		// start moves per transaction, so every age is measured against the same moment.
		TimePeriod age = new TimePeriod( null, new DateTime() );

		boolean ascending = filter.getAscending();
		boolean internalValue = filter.getInternalValues();
		
		int counter = 1;
		
		for( HistoryTransaction transaction : ascending ? transactions : transactions.descendingSet() ) {
			counter = ascending ? 1 : transaction.size();
			Iterable <HistoryReportRow> rows = transaction.getRows( ascending );
			
			// A transaction that fails the filter produces neither a header nor rows. One that
			// passes still gets a header even if none of its rows match.
			if( filter.matches( transaction ) ) {

				html.add( "<tr class=\"bsm-history-event-header\" >" );
				html.add( "<td><nobr>" + new DateTime( transaction.getTime() ).getDateTimeString() + "</nobr></td>" );
				age.setStart( new DateTime( transaction.getTime() ) );
				html.add( "<td></td>" );
				html.add( "<td>" + age.toString( (byte) 4 ) + "</td>" );
				// The user name and the field caption are escaped. The diff markup from TextDiff
				// is inserted as returned.
				html.add( "<td colspan=1>" + escapeHtml( getUserName( transaction.getUser(), application, directoryService ) ) + "</td>" );
				html.add( "</tr>" );

				for( HistoryReportRow row : rows ) {

					if( filter.matches( row ) ) {
						
						DocumentField documentField = template.getField( row.getField() );
						
						html.add( "<tr class=\"bsm-history-event-line\">" );
						html.add( "<td/>" );
						html.add( "<td>" + counter + "</td>" );
						
						
						String fieldCaption = getFieldCaption( documentField, internalValue, row, application );
						
						html.add( "<td class=\"bsm-history-field\">" + escapeHtml( fieldCaption ) + "</td>" );

						// Builds the old/new comparison markup for this row; internalValue selects
						// raw or translated values.
						String diffHtml = TextDiff.diffToHtml( 
								row.getOldValue(), row.getNewValue(), 
								documentField, application, internalValue, urlBase );
						
						html.add( "<td>" + diffHtml + "</td>" );
						html.add( "</tr>" );

						counter += ascending ? 1 : -1;
						
					}
				}
			}
		}
		html.add( "</table></div>" );
		return html;

	}


	/**
	 * Replaces the five HTML-significant characters with entities, so a<b becomes a&lt;b. Null
	 * yields an empty string.
	 */
	private static String escapeHtml( String text ) {
		
		if( text == null ) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder( text.length() );
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			switch( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
		
	}


	private String getFieldCaption( DocumentField documentField, 
			boolean internalValue,
			HistoryReportRow row, 
			Application application ) {
		
		// Without a template field, the stored field name is used, translated unless internal
		// values are requested.
		if( documentField == null ) {
			
			String fieldCaption = internalValue ? 
					row.getField() :
					Loc.name( row.getField() ).toString( application );
			
			// This field gets a fixed caption instead, translated through Loc.tooltip when
			// internal values are not requested.
			if( row.getField().equals( "bsmSysAccess" ) ) {
				fieldCaption = "Access rights";
				if( !internalValue ) {
					fieldCaption = Loc.tooltip( fieldCaption ).toString( application );
				}
			}
			
			return fieldCaption;

		} else {
			
			return internalValue ? documentField.getName() :
				documentField.getCaption().toString( application );
			
		}
		
	}


	private String getUserName( Integer userId, Application application, 
			DirectoryService directoryService ) {
		
		// A cache hit skips the access manager and directory lookups entirely.
		String userName = userNamesCache.get( userId );

		if( userName == null ) {

			// This fallback text is kept if the user lookup throws.
			userName = Phrase.unknown( Loc.name( "User" ) ).toString( application );

			try {
				User user = application.getAccessManager().getUserById( application.getClientId(), userId );
				// The description is taken first, and a non-null DisplayName property overrides
				// it. If the property lookup throws, the description is kept.
				userName = user.getDescription();
				
				String displayName = directoryService.getProperty( application.getClientId(), user, "DisplayName" );
				if( displayName != null ) userName = displayName;
				
			} catch( Exception ex ) {
				// Keep the name found so far, if the user can't be resolved.
			}
			
			// The id is always appended, so user 42 becomes "Name (42)" and two users with the
			// same name stay distinct.
			userName += " ("+userId+")";
			userNamesCache.put( userId, userName );
			
		}
		
		return userName;
		
	}


	/**
	 * Plain-text dump of the filtered rows, in the same order as the reports, one line per row:
	 * time, user, order:field, then old -> new.
	 */
	public StringList debug( HistoryFilterAndSettings filter ) {

		boolean ascending = filter.getAscending();
		
		StringList result = new StringList( "\n" );
		for( HistoryTransaction transaction : ascending ? transactions : transactions.descendingSet() ) {
			for( HistoryReportRow row : transaction.getRows( ascending ) ) {
				if( filter.matches( row ) ) {
					result.add( row.getTime().format( BSM.DATETIME_SECONDS ) + " " + row.getUser() + " " + row.getOrder() + ":" + row.getField() + " " + row.getOldValue() + " -> " + row.getNewValue() );
				}
			}
		}
		return result;
		
	}
	
	
	/**
	 * Counts transactions, not rows.
	 */
	public int transactionCount() {
		
		return transactions.size();
		
	}
	
}
