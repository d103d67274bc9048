/*
 * Holds the document that one import row is written into, together with the empty-cell settings
 * copied from the ImportConfig at construction. A row is handled by setting field values with set,
 * calling loadTarget to swap the new document for an existing one matched on the identifying key
 * fields, and then calling save, which validates and optionally persists the document. resetValues
 * starts again with a new document. For each value, set decides whether to skip it, clear the
 * field, convert it or merge it into a collection, and it returns the previous value only when
 * something changed.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.EmptyCellImport;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportLogging;
import com.cyteto.v20.importing.ImportMessageTag;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.util.CollectionUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstraction of the target of the import.
 * 
 * It stores the current value under import.
 */
public class DocumentImportResult implements ImportResult
{
	private static final Logger logger = Logger.getLogger ("bsm");
	private static final NumberFormat numberFormat;
	private Document document;
	private boolean imported = true;
	private Application application;
	private String documentType;
	private Log log;
	private String entity;
	private EmptyCellImport emptyCellImport;
	private String placeholderIgnore;
	private String placeholderImport;
	private boolean notifyChange;
	
	static
	{
		// Formats with no fraction digits and the default half-even rounding, so 12.7 becomes "13"
		// and 2.5 becomes "2".
		numberFormat = new DecimalFormat ("####");
	}

	public DocumentImportResult (
		Application application, 
		String documentType, 
		Log log,
		String entity,
		ImportConfig config
	)
	{
		this.application = application;
		this.documentType = documentType;
		this.emptyCellImport = config.getEmptyCellImport();
		this.placeholderIgnore = config.getPlaceholderIgnoreEmptyCell();
		this.placeholderImport = config.getPlaceholderImportEmptyCell();
		this.notifyChange = config.getNotifyChange();
		this.entity = entity;
		this.log = log;
		// Creates the initial target document before any set or loadTarget call.
		resetValues();
	}
	
	/**
	 * Sets the value of a field of the target document.
	 * 
	 * Sets the value and if it's different from the old value, which is 
	 * returned for logging purpose.
	 * @return the old value if it was different from the new value or null
	 */
	public Value set (String fieldName, Value value)
	{
		byte type = document.getType (fieldName);
		
		Value oldValue = new Value (document.get (fieldName));

		// An empty value is skipped in Ignore mode; otherwise it falls through and clears the
		// field. A value equal to the ignore placeholder is always skipped. A value equal to the
		// import placeholder becomes an empty value of the field type, so it clears the field even
		// in Ignore mode.
		if (value == null || value.isNull())
		{
			if (emptyCellImport == EmptyCellImport.Ignore) return null;
		}
		else 
		{
			if (value.stringValue().equals (placeholderIgnore)) return null;
			if (value.stringValue().equals (placeholderImport)) 
				value = new Value (type);
		}
		if (value == null || value.isNull()) value = new Value (type);
		else
		{
			// For a type 0 field, numeric values are formatted as whole numbers first, so a float
			// 3.6 is stored as "4". Type 7 targets keep the value's own type, and every other
			// value is converted to the field type.
			if (type == 0 && value.getType() == 2)
			{
				value = new Value (numberFormat.format (value.floatValue()));
			}
			else if (type == 0 && value.getType() == 1)
			{
				value = new Value (numberFormat.format (value.intValue()));
			}
			else if (type == 7)
			{
				// Don't change the type
			}
			else value.convertTo (type);
		}
		boolean collectionChanged = false;
		// A type 7 field is merged rather than replaced. A type 7 value replaces the contents
		// unless they are equal, and any other value is appended unless it is already present. In
		// both cases oldValue takes the change and is what gets written and returned.
		if (oldValue.getType() == 7)
		{
			if (value.getType() == 7)
			{
				if (J.equal (oldValue.collectionValue(), value.collectionValue()))
				{
					return null;
				}
				oldValue.setValue (value);
				collectionChanged = true;
				value = oldValue;
			}
			else
			{
				if (oldValue.collectionValue().contains (value))
				{
					return null;
				}
				else
				{
					oldValue.collectionValue().add (value);
					collectionChanged = true;
					value = oldValue;
				}
			}
		}

		// An unchanged value returns null, so callers log only real changes.
		if (!collectionChanged && oldValue.equals (value)) return null;
		
		// With notifyChange the document's setValue is called; otherwise the new content goes
		// straight into the field's Value.
		if (notifyChange) document.setValue (fieldName, value);
		else document.getValue (fieldName).setValue (value);
		return oldValue;
	}
	
	public Document getDocument()
	{
		return document;
	}

	public byte getPreferredType (String fieldName)
	{
		return document.getType (fieldName);
	}
	
	public void loadTarget (ImportConfig config)
	{
		// Key values come from the current document, so the identifying key fields must be set
		// before this call. Each identifying key adds one equality condition.
		List<Value> keys = new ArrayList<Value>();
		Query query = Query.create (false, config.getDocumentType());
		query.setSpecialProperty ("SQL_LoadAll", new Value (true));
		for (ColumnConfig columnConfig : config.getColumnConfigs()) 
		{
			if (columnConfig.isIdentifyingKey())
			{
				String fieldName = columnConfig.getFieldName();

				// A key field that the target type lacks stops the lookup and leaves the new
				// document in place.
				if (!document.has (fieldName)) 
				{
					if (log != null) 
					{
						ImportLogging.log (
							log, 
							entity, 
							Log.ERROR, 
							new LocalizedString (
								"Importing", 
								"Field $0 not available in target document", 
								fieldName
							),
							null,
							ImportMessageTag.GET_VALUE
						);
					}
					return;
				}
					
				Value fieldValue = document.getValue (fieldName);
				query.add (Query.exp (fieldName, "=", fieldValue));
				keys.add (fieldValue);
			}
		}

		CollectionDocument documents = document.getApplication().perform (query);
		if (documents.getDocumentCount() == 0) 
		{
			if (log != null) 
			{
				ImportLogging.log (
					log, 
					entity, 
					Log.INFO, 
					new LocalizedString (
						"Importing", "New document for keys $0", 
						CollectionUtils.toString (keys, ", ")
					),
					"new_b1_lightgray_16.gif",
					ImportMessageTag.CREATE_DOCUMENT
				);
			}
		}
		else if (documents.getDocumentCount() == 1)
		{
			// Only a unique match replaces the document, and values set on the new document before
			// the call are not carried over. With zero or several matches the new document stays.
			document = documents.getDocument (0);
			if (log != null)
			{
				ImportLogging.log (
					log, 
					entity, 
					Log.INFO, 
					new LocalizedString (
						"Importing", "Update existing document for keys $0", 
						CollectionUtils.toString (keys, ", ")
					),
					"goto_b1_lightgray_16.gif",
					ImportMessageTag.UPDATE_DOCUMENT
				);
			}
		}
		else if (documents.getDocumentCount() > 1)
		{
			if (log != null)
			{
				ImportLogging.log (
					log, 
					entity, 
					Log.ERROR, 
					new LocalizedString (
						"Importing", "No unique key mapping: "
						+ "Found $0 documents for keys $1", 
						"" + documents.getDocumentCount(),
						CollectionUtils.toString (keys, ", ")
					),
					null,
					ImportMessageTag.NOT_UNIQUE
				);
			}
		}
	}

	public boolean isNewDocument()
	{
		return document.getChangeState().notPersistent();
	}

	public void setImported (boolean imported)
	{
		this.imported = imported;
	}
	
	public boolean getImported()
	{
		return imported;
	}
	
	public void save (boolean reallySave)
	{
		document.validate();
		DocumentValidity validity = document.getValidity();
		if (validity != null)
		{
			// Validity codes other than 0 and 1 are reported, but the document is still saved when
			// reallySave is true.
			if (
				validity.getValidity() != 0 && 
				validity.getValidity() != 1
			)
			{
				if (log != null)
				{
					ImportLogging.logAll (
						log, 
						entity, 
						validity.createLog (document), 
						ImportMessageTag.VALIDITY
					);
				}
				else 
				{
					logger.error (
						"Error saving import results: " + validity.toString()
					);
				}
			}
		}
		if (reallySave)
		{
			try 
			{
				boolean savingOk = document.save (false);
				LocalizeableObject message = 
					Loc.untranslated (document.getCaption (true));
				ImportLogging.log (
					log, 
					entity, 
					LogLevel.INFO, 
					message, 
					null, 
					savingOk ? 
						ImportMessageTag.WAS_SAVED :
						ImportMessageTag.WAS_NOT_SAVED
				);
			}
			catch (BsmException ex) 
			{
				if (log != null)
				{
					ImportLogging.log (
						log, 
						entity, 
						LogLevel.ERROR, 
						ex, 
						ImportMessageTag.WAS_NOT_SAVED
					);
				}
				else 
				{
					logger.error ("Error saving imported document", ex);
				}
			}
		}
	}
	
	public Value get (String fieldName)
	{
		return document.getValue (fieldName);
	}
	
	public void resetValues()
	{
		document = application.create (documentType);
	}

	public Iterator<String> getFieldNames()
	{
		return document.getNames();
	}

	public boolean hasField (String fieldName)
	{
		return document.has (fieldName);
	}

	public Log getLog()
	{
		return log;
	}
	
	public boolean isNullAllowed (String fieldName)
	{
		// In Ignore mode every field accepts empty cells, because set skips them.
		if (emptyCellImport == EmptyCellImport.Ignore) return true;
		return document.getField (fieldName).getNullAllowed();
	}

	@Override
	public String getSourceInfo() 
	{
		return entity;
	}

	
}
