/*
 * Holds the import settings for one target document type: an ordered list of column configs, an
 * optional listener, and how empty cells and change notification are handled. The empty-cell mode,
 * the two placeholders and the notify flag are read lazily from system properties on first access
 * and kept from then on, unless a setter has already supplied a value. getColumnConfig and
 * hasImportKeys scan the column configs, and generateHtmlPreview renders the document type and
 * each column as HTML table rows.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.EmptyCellImport;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportListener;
import com.cyteto.v20.importing.util.PreviewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BasicImportConfig implements ImportConfig
{
	private String documentType;
	private Collection<ColumnConfig> columnConfigs;
	private ImportListener listener;
	private EmptyCellImport emptyCellImport;
	private String placeholderIgnore;
	private String placeholderImport;
	private Boolean notifyChange;

	
	public BasicImportConfig (String documentType)
	{
		// The column configs live in an ArrayList, so they keep insertion order, which sets both
		// the preview numbering and the order in which the scans below check them.
		this.columnConfigs = new ArrayList<ColumnConfig>();
		this.documentType = documentType;
	}
	
	public BasicImportConfig (String documentType, ImportListener listener)
	{
		this.columnConfigs = new ArrayList<ColumnConfig>();
		this.documentType = documentType;
		this.listener = listener;
	}
	
	@Override
	public Collection<ColumnConfig> getColumnConfigs()
	{
		return columnConfigs;
	}
	
	public void addColumnConfig (ColumnConfig columnConfig)
	{
		columnConfigs.add (columnConfig);
	}

	@Override
	public String getDocumentType()
	{
		return documentType;
	}

	@Override
	public void generateHtmlPreview (StringBuffer html, Application application, List<String> columnNames)
	{
		DocumentTemplate template = application.getTemplate (getDocumentType());
		String localizedTemplateName;
		if (template == null) localizedTemplateName = "unknown template";
		else localizedTemplateName = application.getCaption ("Document", getDocumentType());
		html.append (PreviewUtils.table());
		html.append ("<tr>");
		html.append (PreviewUtils.cell ("DocumentType"));
		html.append (PreviewUtils.cell (getDocumentType() + " (" + localizedTemplateName + ")"));
		html.append ("</tr>");
		html.append (PreviewUtils.table());
		// Rows are numbered from 1. Each column config writes its text into the cell started just
		// before it, and the row is closed here.
		int index = 1;
		for (Iterator<ColumnConfig> i = columnConfigs.iterator(); i.hasNext(); ) 
		{
			ColumnConfig columnConfig = i.next(); 
			html.append ("<tr>");
			html.append (PreviewUtils.cell (index + "."));
			html.append (PreviewUtils.cell());
			columnConfig.generateHtmlPreview (html, application, template, columnNames);
			html.append ("</td></tr>");
			index++;
		}
		html.append ("</table>");
	}

	@Override
	public ImportListener getListener ()
	{
		return listener;
	}
	
	public void reload()
	{
	}
	
	@Override
	public ColumnConfig getColumnConfig (int dataIndex)
	{
		// Returns the first config added with this data index, or null. Fixed-value configs report
		// index 0, so they can answer a lookup for 0.
		for (ColumnConfig columnConfig : columnConfigs)
		{
			if (columnConfig.getDataIndex () == dataIndex) return columnConfig;
		}
		return null;
	}

	@Override
	public boolean hasImportKeys ()
	{
		for (ColumnConfig columnConfig : getColumnConfigs())
		{
			if (columnConfig.isIdentifyingKey()) return true;
		}
		return false;
	}
	
	
	public void clear()
	{
		columnConfigs.clear();
	}
	
	@Override
	public EmptyCellImport getEmptyCellImport()
	{
		// Read once: the property value, "Import" by default, goes through EmptyCellImport.valueOf
		// and is cached, so later changes to the property do not affect this instance.
		if (emptyCellImport == null)
		{
			String name = 
				System.getProperty ("bsm.import.emptyCellImport", "Import"); 
			emptyCellImport = EmptyCellImport.valueOf (name);
		}
		return emptyCellImport;		
	}
	
	public void setEmptyCellImport (EmptyCellImport emptyCellImport)
	{
		this.emptyCellImport = emptyCellImport;
	}
	
	@Override
	public String getPlaceholderIgnoreEmptyCell()
	{
		if (placeholderIgnore == null)
			placeholderIgnore = System.getProperty (
				"bsm.import.placeholderIgnoreEmptyCell", "#IGNORE#");
		return placeholderIgnore;
	}
	
	public void setPlaceholderIgnoreEmptyCell (String placeholder)
	{
		this.placeholderIgnore = placeholder;
	}

	@Override
	public String getPlaceholderImportEmptyCell()
	{
		if (placeholderImport == null)
			placeholderImport = System.getProperty (
				"bsm.import.placeholderImportEmptyCell", "#IMPORT#");
		return placeholderImport;
	}

	public void setPlaceholderImportEmptyCell (String placeholder)
	{
		this.placeholderImport = placeholder;
	}
	
	@Override
	public boolean getNotifyChange()
	{
		// The flag is the negation of the bsm.import.importQuietly property (default "0") read
		// through Value.toBoolean. The boxed Boolean stays null until the first read or a call to
		// setNotifyChange.
		if (notifyChange == null) 
			notifyChange = !Value.toBoolean (System.getProperty (
				"bsm.import.importQuietly", "0"));
		return notifyChange;
	}
	
	@Override
	public void setNotifyChange (boolean notifyChange)
	{
		this.notifyChange = notifyChange;
	}

}
