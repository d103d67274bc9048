package com.cyteto.v20.importing;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Log;

import java.util.Iterator;

/**
 * Result of a data import from external source to a document.
 * Has to be implemented by factories, e.g. to take care of
 * creating and storing documents.
 */
public interface ImportResult {


	/**
	 * Iterates the field names of this result. The interface fixes no order.
	 */
	public Iterator<String> getFieldNames();


	/**
	 * Write value to an internal buffer.
	 * @param fieldName Field name.
	 * @param value Value to write.
	 * @return Value that was passed. May be null or empty, unchanged.
	 */
	public Value set( String fieldName, Value value );


	/**
	 * Get value, or null, if the value is not set or empty.
	 * @param fieldName Field name.
	 * @return Value or null.
	 */
	public Value get( String fieldName );


	/**
	 * Get the document of this result.
	 * @return Document.
	 */
	public Document getDocument();


	/**
	 * Return the preferred type to use for writing values.
	 * @param fieldName Field name.
	 * @return Preferred type.
	 */
	public byte getPreferredType( String fieldName );


	/**
	 * Load import target, either a database record or maybe
	 * a JSON file.
	 * @param config Config to consult config for import.
	 */
	public void loadTarget( ImportConfig config );


	/**
	 * Returns true, if a new document is imported. The result is not defined,
	 * before {@link #loadTarget(ImportConfig)}.
	 * @return True, if a new document is imported.
	 */
	public boolean isNewDocument();


	/**
	 * Sets the imported flag. The result creator has to take care
	 * about the meaning of this flag.
	 * @param imported Flag.
	 */
	public void setImported( boolean imported );


	/**
	 * Get the imported flag. The result creator has to take care
	 * about the meaning of this flag.
	 * @return Imported flag.
	 */
	public boolean getImported();


	/**
	 * Save current document.
	 * @param force Flag that indicates, if the document should be
	 * saved, if it would normally be considered as unchanged.
	 */
	public void save( boolean force );


	/**
	 * Reset all values.
	 */
	public void resetValues();


	/**
	 * Return, whether a field with given name exists.
	 * @param fieldName Field name.
	 * @return Flag.
	 */
	public boolean hasField( String fieldName );


	/**
	 * Return log of this result.
	 * @return Log.
	 */
	public Log getLog();
	
	
	/**
	 * Determine whether a field may receive null or empty values during import.
	 * @param fieldName Field name.
	 * @return Flag that indicates whether a field may receive null or empty values.
	 */
	public boolean isNullAllowed( String fieldName );
	
	
	/**
	 * Return source info like the row number, which can be used
	 * to generate a log or error message.
	 * @return Source info or null.
	 */
	public String getSourceInfo();


}
