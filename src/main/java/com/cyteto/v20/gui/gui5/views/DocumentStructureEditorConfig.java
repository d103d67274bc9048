/*
 * Contract for configuring a DocumentStructureEditor. The editor calls into it for its ref and
 * icons, for columns and child fields, for creating and removing entries, for back links, save
 * hooks, ordering, colours and view configs, and for editability.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public interface DocumentStructureEditorConfig {

	Gui5Ref getRef();

	String getUserPrefPrefix();

	/**
	 * The editor passes null here when no view config is chosen.
	 */
	String getStateId( String viewConfigId );

	String getIcon();

	List<String> getCreateableDocumentTypes();

	List<String> getDocumentTypes();

	SimpleColumnConfig getColumnConfig( Application application, boolean isEditable );

	Collection<String> getColumnNames();

	List<String> getChildFields(String typeName);

	/**
	 * The toolbar calls this with a null parent type name.
	 */
	String getCollectionField(String parentTypeName, String childType);

	String getColor( Gui5EnabledView view, Application application );

	ValueList getChildrenList( Document document, String fieldName );

	void setBackLinks( Document document, Document parent, Value topDocument );

	boolean isDocumentTypeAllowed(Document parent, String field, String type);

	boolean isRemovable(Gui5EnabledView view);

	void beforeEntrySave( Gui5EnabledView view, Gui5EnabledView parent );

	void afterEntryChildrenSave( Gui5EnabledView view, Gui5EnabledView parent );

	void afterSave( Value topDocument );

	/**
	 * A null comparator makes the editor fall back to the application's sort.
	 */
	Comparator<Value> getComparator();

	Gui5StandardView createView( Document document );

	CollectionDocument getViewConfigs( Application application );

	Document getViewConfig();

	/**
	 * The editor calls this from its constructor, then reads getViewConfig when it builds the
	 * toolbar.
	 */
	void setViewConfig( Document config );

	/**
	 * Called once per document; a single false makes the whole editor read-only.
	 */
	boolean isEditable(Document document);

	boolean useActionRecalculateFigures();

	boolean getMultiSelectDragDrop();

	void addExtraActions( Application application, Toolbar toolbar, DocumentLink documentLink );

}
