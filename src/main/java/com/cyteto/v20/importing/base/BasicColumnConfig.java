/*
 * Turns one cell of an import row into the value of one target document field. map tries four
 * modes in a fixed order: a fixed value, a filter applied to the cell, a lookup of a linked
 * document through key columns, or the raw cell with an optional default. The constructor that is
 * called decides which fields are set and so which mode applies. describe reports the mode with
 * the same priority, and generateHtmlPreview appends a one-line HTML summary of the source column
 * and the target field.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.FilterIf;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.filter.CanDescribe;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.util.CollectionUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BasicColumnConfig implements ColumnConfig
{
	private int dataIndex;
	private String fieldName;
	private FilterIf filter;
	private boolean isIdentifyingKey = false;
	private Value fixedValue;
	private List<ColumnConfig> linkedColumnConfigs;
	private String linkedDatastoreName;
	private String linkedDocumentType;
	private Value defaultValue;
	/**
	 * Both formats turn numeric cells into text keys for linked lookups, using the default
	 * locale's symbols: DOUBLE_FORMAT keeps many fraction digits and drops trailing zeros, so
	 * 12.50 becomes "12.5" and 3.0 becomes "3". INTEGER_FORMAT writes no fraction digits and no
	 * grouping, so 1234567 becomes "1234567".
	 */
	public static final NumberFormat DOUBLE_FORMAT;
	public static final NumberFormat INTEGER_FORMAT;
	
	static
	{
		DOUBLE_FORMAT = new DecimalFormat ("####.##################");
		INTEGER_FORMAT = new DecimalFormat ("####");
	}
	
	/**
	 * A fixed-value column reads no cell, but its data index is 0, so any lookup by index 0 can
	 * also match it.
	 */
	public BasicColumnConfig (Value fixedValue, String fieldName)
	{
		this (0, fieldName);
		this.fixedValue = fixedValue;
	}
	
	public BasicColumnConfig (int dataIndex, String fieldName, boolean isIdentifyingKey)
	{
		this.dataIndex = dataIndex;
		this.fieldName = fieldName;
		this.isIdentifyingKey = isIdentifyingKey;
	}
	
	public BasicColumnConfig (int dataIndex, String fieldName)
	{
		this (dataIndex, fieldName, false);
	}

	public BasicColumnConfig (int dataIndex, String fieldName, Value defaultValue)
	{
		this (dataIndex, fieldName, false);
		this.defaultValue = defaultValue;
	}

	public BasicColumnConfig (int dataIndex, String fieldName, FilterIf filter)
	{
		this (dataIndex, fieldName, false, filter);
	}
	
	public BasicColumnConfig (int dataIndex, String fieldName, boolean isIdentifyingKey, FilterIf filter)
	{
		this (dataIndex, fieldName, isIdentifyingKey);
		this.filter = filter;
	}
	
	public BasicColumnConfig (
		String linkedDocumentType, 
		List<ColumnConfig> linkedColumnConfigs,
		String fieldName,
		boolean isIdentifyingKey
	)
	{
		// A dotted name selects a datastore: "Store.Customer" gives datastore "Store" and type
		// "Customer". Without a dot, linkedDatastoreName stays null, so map uses the default
		// datastore and template.
		if (linkedDocumentType.indexOf (".") != -1)
		{
			String[] s = linkedDocumentType.split("\\.");
			linkedDatastoreName = s[0];
			this.linkedDocumentType = s[1];
		}
		else this.linkedDocumentType = linkedDocumentType;
		this.linkedColumnConfigs = linkedColumnConfigs;
		this.fieldName = fieldName;
		this.isIdentifyingKey = isIdentifyingKey;
	}

	/**
	 * Returns the name of the doc field to import the column to
	 */
	@Override
	public String getFieldName ()
	{
		return fieldName;
	}

	/**
	 * Returns the index of the data cell to import, 0 is first column
	 */
	@Override
	public int getDataIndex ()
	{
		return dataIndex;
	}
	
	/**
	 * Converts the value of value n-th column of the import data into 
	 * the target document (import result) 
	 */
	public Value map (
		Value value, 
		RowData currentRow, 
		Application application, 
		Log log,
		ImportResult result
	)
	{
		// A fixed value or a filter result is returned without reading the row, so the linked and
		// default branches are reached only when neither is set.
		if (fixedValue != null) return fixedValue;
		if (filter != null) return filter.filter (value);
		if (linkedColumnConfigs != null)
		{
			// The passed value is not used in this branch; each key is read from currentRow at the
			// linked column's data index, typed after the linked template's field.
			Query query = Query.create (false, linkedDocumentType);
			DocumentTemplate targetTemplate = application.getTemplate (linkedDocumentType);
			if (linkedDatastoreName != null)
			{
				query.setDatastore (linkedDatastoreName);
				targetTemplate = application.getTemplate (linkedDatastoreName, linkedDocumentType);
			}
			List<Value> keys = new ArrayList<Value>();
			for (ColumnConfig columnConfig : linkedColumnConfigs)
			{
				DocumentField field = targetTemplate.getField (columnConfig.getFieldName());

				Value currentValue = currentRow.get (columnConfig.getDataIndex(), field.getType());
				// An empty cell in an identifying key column ends the lookup before any query runs
				// and returns the same Value built from (byte) 8 as a failed match.
				if (currentValue.isNull() && columnConfig.isIdentifyingKey())
				{
					return new Value ((byte) 8);
				}
				
				Value key = null;

				// Numeric cells compared against a type 0 field are formatted first: a type 1 cell
				// holding 42 becomes the key "42", and a type 2 cell holding 7.25 becomes "7.25".
				// Every other combination is used as read.
				if (field.getType () == 0 && currentValue.getType () == 1)
				{
					key = new Value (INTEGER_FORMAT.format (currentValue.intValue()));
				}
				else if (field.getType () == 0 && currentValue.getType () == 2)
				{
					key = new Value (DOUBLE_FORMAT.format (currentValue.doubleValue()));
				}
				else 
				{
					key = currentValue;
				}
				
				query.add (Query.exp (columnConfig.getFieldName(), "=", key));
				keys.add (key);
			}
			CollectionDocument documents = application.perform (query);
			// Only a unique match produces a document link. No match and several matches both
			// return the (byte) 8 value, and only the ambiguous case is logged, and only when a
			// log is given.
			if (documents.getDocumentCount() == 0)
			{
				return new Value ((byte) 8);
			}
			else if (documents.getDocumentCount() == 1)
			{
				return new Value (documents.getDocumentLink(0));
			}
			else 
			{
				if (log != null)
				{
					log.log (
						Log.ERROR, 
						new LocalizedString ("Importing", "More than one document found for keys $0", 
						CollectionUtils.toString (keys, ", "))
					);
				}
				return new Value ((byte) 8);
			}
		}
		else 
		{
			// A null or empty cell is replaced by defaultValue when one is set; otherwise the cell
			// value, even null, is returned unchanged.
			if (value == null || value.isNull()) 
			{
				if (defaultValue != null) return defaultValue;
			}
			return value;
		}
	}
	
	@Override
	public void generateHtmlPreview (StringBuffer html, Application application, DocumentTemplate template, List<String> columnNames)
	{
		DocumentField field = template.getField (getFieldName());
		String localizedFieldName;
		if (field == null) localizedFieldName = "unknown field";
		else localizedFieldName = field.getCaption().toString (application);
		String columnName = getColumnName (application, columnNames, getDataIndex ()); 
		html.append (
			application.getCaption ("Importing", "Source column") + ": " + getDataIndex() + 
			" [" + columnName + "]" + 
			" " +
			application.getCaption ("Importing", "Target field") + ": " + getFieldName() + " (" + localizedFieldName + ")"
		);
	}
	
	private String getColumnName (Application application, List<String> columnNames, int dataIndex)
	{
		if (columnNames == null) return application.getCaption ("Importing", "no column names available");
		else 
		{
			// With three column names and data index 5, the preview shows the localized "only 3
			// columns available" text instead of a name.
			if (dataIndex >= columnNames.size())
			{
				return new LocalizedString ("Importing", "only $0 columns available", "" + columnNames.size()).toString (application);
			}
			else return columnNames.get (dataIndex);
		}
	}

	@Override
	public boolean isIdentifyingKey ()
	{
		return isIdentifyingKey;
	}

	@Override
	public String getColumnName ()
	{
		return null;
	}

	@Override
	public List<ColumnConfig> getLinkedColumnConfigs()
	{
		return linkedColumnConfigs;
	}
	
	public LocalizeableObject describe ()
	{
		// The checks run in the same order as in map, so the description names the mode that is
		// actually used. A filter that implements CanDescribe describes itself; any other filter
		// is named by its class.
		if (fixedValue != null) return new LocalizedString ("Importing", "Fixed value $0", fixedValue);
		if (filter != null) 
		{
			if (filter instanceof CanDescribe) return ((CanDescribe)filter).describe();
			return new LocalizedString ("Importing", filter.getClass().getSimpleName());
		}
		if (linkedColumnConfigs != null)
		{
			LocalizedString description = new LocalizedString ("Importing", "Linked columns");
			String sep = ": ";
			for (ColumnConfig columnConfig : linkedColumnConfigs)
			{
				description.append (sep, columnConfig.describe());
				sep = ", ";
			}
			return description;
		}
		
		if (defaultValue != null)
		{
			return new LocalizedString ("Importing", "Default value $0", defaultValue);
		}
		else return new LocalizedString ("Importing", "Cell in import file.");
	}
}
