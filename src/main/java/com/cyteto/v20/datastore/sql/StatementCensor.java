/*
 * Rewrites SQL text and names for Informix and MySQL and passes everything else through unchanged.
 * For both dialects, backslashes inside quoted literals are doubled; for Informix this happens
 * only in the literal that follows a LIKE. For Informix, table and column names longer than 18
 * characters are replaced by a 15-character prefix plus a three-digit counter. Those name mappings
 * are loaded from, and saved back to, a Censoring config document named Default as
 * "original=changed" entries.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles censoring of certain SQL statements and names.
 * For example, in Informix backslashes within "like" clauses
 * are "censored" to two backslashes.
 *
 */
public class StatementCensor implements Serializable
    {
    private static final long    serialVersionUID = 1L;

	private static Logger log = Logger.getLogger( "bsm.datastore.sql" );

    /**
     * Column names that changed before
     */
    private Map<String,String> changedColumnNames = new HashMap<String,String>();

    /**
     * Table names that changed before
     */
    private Map<String,String> changedTableNames = new HashMap<String,String>();

    /**
     * Supplies the dialect checks that decide which censoring applies.
     */
    private SQL sql;

    /**
     * Config document holding the TableNames and ColumnNames lists of "original=changed" entries.
     * It is null when there is no application and with the dialect-only constructor.
     */
    private Document censorings;

    public StatementCensor( Application application, SQL sql, ConfigDatastore configDatastore )
        {
        this.sql = sql;

        // With no application, no mappings are loaded and the config document is left unset.
        if( application == null )
            return;

        censorings = configDatastore.getConfigDocument( "Censoring", "Default" );
        if( censorings == null )
            {
            // If no config document exists, one is created with empty lists and saved. A failure
            // is only logged, and construction continues.
            try
                {
                censorings = new Document( application );
                censorings.setDatastore( application.getDatastore( "Config" ) );
                censorings.setType( "Censoring" );
                censorings.addValue( "Name", new Value("Default"), true );
                censorings.addValue( "TableNames", new Value( new ValueList(application) ), false );
                censorings.addValue( "ColumnNames", new Value( new ValueList(application) ), false );
                censorings.save(true);
                }
            catch( Exception ex )
                {
                log.error( ex.getMessage(), ex );
                }
            }
        // Each entry is split at its first '=' and must contain one. For example,
        // "customer_address_history=customer_addres000" maps the name before '=' to the short name
        // after it.
        ValueList tableNames = censorings.collectionValue( "TableNames" );
        for( int i=0; tableNames!=null && i<tableNames.size(); i++ )
            {
            String original = tableNames.get(i).stringValue();
            String changed = original.substring( original.indexOf("=")+1 );
            original = original.substring( 0, original.indexOf("=") );
            changedTableNames.put( original, changed );
            }
        ValueList columnNames = censorings.collectionValue( "ColumnNames" );
        for( int i=0; columnNames!=null && i<columnNames.size(); i++ )
            {
            String original = columnNames.get(i).stringValue();
            String changed = original.substring( original.indexOf("=")+1 );
            original = original.substring( 0, original.indexOf("=") );
            changedColumnNames.put( original, changed );
            }
        }

    /**
     * Builds its SQL helper from the dialect alone; it loads no config document and starts with
     * empty name maps.
     */
    public StatementCensor( SqlDialect dialect )
        {        
        this.sql = SQL.getSQL(dialect);
        }

    public String censor( String statement )
        {        
        // Any dialect other than Informix or MySQL gets the statement back unchanged.
        if( sql.getDialect() != SqlDialect.INFORMIX && !sql.isMySql() )
            return statement;

        StringBuffer result = new StringBuffer();

        if (sql.getDialect() == SqlDialect.INFORMIX) 
	        {
	        // Check if we should censor at all
	        if( statement.indexOf( "\\" )  == -1 )
	            return statement;
	        if( statement.toLowerCase().indexOf( "like" ) == -1 )
	            return statement;
	
			// Be sure not to censor backslashes in non-like clauses
			boolean inValue = false;
			// afterLike turns on at a LIKE and off when the quoted literal after it closes, so
			// only that literal has its backslashes doubled.
			boolean afterLike = false;
	   		for (int i = 0;i < statement.length();i++) 
	   			{
	   			char c = statement.charAt (i);
	   			
	   			// Find 'like'
	   			if (c == 'l' || c == 'L') {
	   				// Matches the four letters regardless of case, but only when at least one
	   				// character follows them. The keyword is always written back in upper case, so
	   				// "name like 'a\b'" becomes "name LIKE 'a\\b'".
	   				if (statement.length() > i + 4 && statement.toUpperCase().substring (i, i + 4).equals ("LIKE")) {
	   					// Together with the loop's own increment, this skips past all four letters
	   					// of the keyword.
	   					i += 3;
	   					result.append ("LIKE");
	   					afterLike = true;
	   					continue;
	   				}
	   			}
	   			
	   			if (afterLike == false) {
	   				result.append (c);
	   				continue;
	   			}
	   			
				if (inValue) {
	   				// A closing quote ends both the literal and the LIKE context.
	   				if (c == '\'') {
	   					inValue = false;
	   					afterLike = false;
	   					result.append (c);
	   				} else if (c == '\\') {
	   					result.append ("\\\\");
	   				} else {
	   					result.append (c);
	   				}
	   			} else {
	   				// Text between LIKE and the opening quote is copied unchanged.
	   				if (c == '\'') {
	   					inValue = true;
	   				}
	   				result.append (c);
	   			}
	        	}
	        }
	
	    // MySQL doubles backslashes in every quoted literal, not only after LIKE. For example,
	    // "'C:\dir'" becomes "'C:\\dir'".
	    if (sql.isMySql()) {
	        // Check if we should censor at all
	        if( statement.indexOf( "\\" )  == -1 )
	            return statement;
	
	        // Go through the statement and censor
	        boolean inValue = false;
	        for( int i=0; i<statement.length(); i++ )
	            {
	            char c = statement.charAt(i);
	            if( inValue )
	                {
	                if( c == '\'' )
	                    {
	                    inValue = false;
	                    result.append( c );
	                    }
	                else if( c == '\\' )
	                    result.append( "\\\\" );
	                else
	                    result.append(c);
	                }
	            else
	                {
	                if( c == '\'' )
	                    inValue = true;
	                result.append(c);
	                }
	            }        
	    }

        return result.toString();
        }

    public String censorTableName( String original )
        {
        return censorName( changedTableNames, "table", original );
        }

    public String censorColumnName( String original )
        {
        return censorName( changedColumnNames, "column", original );
        }

    /**
     * Only Informix names longer than 18 characters are changed. A name already mapped returns its
     * stored short name.
     */
    protected String censorName( Map<String,String> names, String type, String original )
        {
        if( sql.getDialect() != SqlDialect.INFORMIX )
            return original;

        // No censoring necessary
        if( original.length() <= 18 )
            return original;

        // Source name found?
        String changed  = names.get(original);
        // For a new name, the candidate is the first 15 characters plus the counter padded to
        // three digits. For example, "customer_address_history" first tries "customer_addres000",
        // and the counter advances while the candidate is already a key in names.
        if( changed == null )
            {
            boolean censoringFound = false;
            int counter = 0;
            while( !censoringFound )
                {
                changed = original.substring( 0, 15 );
                String count = "" + counter;
                while( count.length() < 3 )
                    count = "0" + count;
                changed += count;
                // When the counter reaches 1000, the candidate grows to 19 characters and the
                // search stops with an exception.
                if( changed.length() > 18 )
                    throw new NullPointerException( "More than 999 " + type + "names are longer than 18 chars for the informix database. Only 999 names may be censored automatically" );
                
                if( names.containsKey( changed ) )
                    counter++;
                else
                    censoringFound = true;
                }
            // The mapping is recorded and saved at once, so later lookups return the same short
            // name.
            names.put( original, changed );
            storeCensoring();
            }

        return changed;
        }

    /**
     * Rewrites both lists completely from the two maps and then saves the document. Any failure is
     * logged and not rethrown.
     */
    protected void storeCensoring()
        {
        try
            {
            ValueList tableNames = censorings.collectionValue( "TableNames" );
            tableNames.clear();
            Iterator<String> i = changedTableNames.keySet().iterator();
            while( i.hasNext() )
                {
                String original = i.next();
                String changed = changedTableNames.get(original);
                tableNames.add( new Value(original+"="+changed) );
                }
            ValueList columnNames = censorings.collectionValue( "ColumnNames" );
            columnNames.clear();
            Iterator<String> iColumn = changedColumnNames.keySet().iterator();
            while( iColumn.hasNext() )
                {
                String original = iColumn.next();
                String changed = changedColumnNames.get(original);
                columnNames.add( new Value(original+"="+changed) );
                }
            censorings.save(true);
            }
        catch( Exception ex )
            {
            log.error( ex.getMessage(), ex );
            }
        }

    }
