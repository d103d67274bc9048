package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List model over a collection field of a document. The rows are the values of the collection,
 * in the order they are stored; they are read when first needed.
 */
public class StandardListModel implements ListModel {

	private final Application application;
	private final Document document;
	private final int fieldIndex;
	private List<ListEntry> entries;

	/**
	 * @param document the document holding the collection
	 * @param fieldIndex the index of the collection field in the document
	 * @param collectionMenusDropDown whether collection menus are shown as drop downs
	 * @param stateId the key under which the list keeps its state; null keeps none
	 */
	public StandardListModel(
			Application application,
			ListConfig config,
			FieldProperties fieldProperties,
			ColumnConfig columnConfig,
			Document document,
			int fieldIndex,
			boolean collectionMenusDropDown,
			ValueFormat valueFormat,
			String stateId,
			MultiSelectPane multiSelect,
			NewDocumentCreator newDocumentCreator,
			ListStyle listStyle ) {
		this.application = application;
		this.document = document;
		this.fieldIndex = fieldIndex;
	}

	private List<ListEntry> entries() {
		if ( entries == null ) {
			entries = new ArrayList<ListEntry>();
			ValueList values = document.collectionValue( fieldIndex );
			if ( values != null ) {
				for ( int i = 0; i < values.size(); i++ ) {
					entries.add( new ListEntry( application, values.get( i ), i ) );
				}
			}
		}
		return entries;
	}

	public ListEntry get( int index ) {
		return entries().get( index );
	}

	public int size() {
		return entries().size();
	}

	public Iterator<ListEntry> iterator() {
		return entries().iterator();
	}

}
