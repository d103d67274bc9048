/*
 * Declares what the gui5 layer asks of a view: its document and cached data, field values,
 * properties and options, layout flags such as pinning and position, saving, closing and actions.
 * Options.sendOptions shows one path through it: for each requested field it takes
 * getDropDownOptions, getGridColumns and getGridData and builds the drop-down json from them.
 * getGui5Json supplies the structures and actions that are copied into replies.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewChangeState;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;
import com.cyteto.v20.gui.gui5.json.GridData;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view that the gui5 client can show: it delivers its structure, field values, options and
 * actions by ref, and takes committed values and actions back.
 */
public interface Gui5EnabledView {


	void setDocument(Document document);

	<T> void putData(String name, T object);

	<T> T getData(String name);

	Map<String, Object> getDataCache();

	/**
	 * The returned Gui5ViewJson is copied into a reply by addToReply, or merged into the json of a
	 * parent view by addToParent.
	 */
	Gui5ViewJson getGui5Json(boolean create);

	Gui5Ref getRef();

	void setRef(Gui5Ref ref);

	String getType();

	void createActions(Gui5Application application, Gui5Ref ref, Reply reply);

	String getCaptionsCategory(String fieldName);

	LocalizeableObject getDisplayValue(String fieldName);

	Iterable<String> getFieldNames();

	Iterable<String> getRedisplayFieldNames();

	/**
	 * In Gui5StandardView, a field missing from the document but held by its non-persistent
	 * document is read from there, and hasField counts it too; otherwise the lookup of View
	 * applies.
	 */
	Value getFieldValue(String fieldName);

	Value getFieldProperty(String fieldName, String propertyName);

	Value getFieldProperty(String fieldName, FieldProperty propertyName);

	Value getProperty(String propertyName);

	ValueList getOptions(String fieldName);

	DocumentValidity getValidity();

	boolean hasField(String fieldName);

	boolean isDirty(String fieldName);

	boolean isFieldEnabled(String fieldName);

	boolean isNullAllowed(String fieldName);

	void resetFilteredList(String field);

	boolean performSave(Gui5Application application, Gui5Ref ref, Reply reply, boolean reopen, boolean saveSubViews, boolean isSubView);

	/**
	 * Gui5StandardView writes to the non-persistent document only when that document already holds
	 * the field and the main document does not, so a new work field has to be set on
	 * getNonPersistentDocument() first.
	 */
	void setFieldValue(String fieldName, Value value);

	/**
	 * Takes a pair as JSONCommitRequest.getSelections yields it: a field name with its raw json
	 * value, or null where the client sent json null.
	 */
	void setSelection(JSONValue value);

	boolean showInTimeline();

	boolean showToDock();

	void validate();

	boolean getShowAsList();

	boolean getPinned();

	boolean getInstantPinned();

	Double getPinnedWidth();

	void setPinned(boolean pinned);

	void setPinned(boolean pinned, boolean instantPinned, Double pinnedWidth);

	String getPosition();

	void setPosition(String position);

	Gui5EnabledView createEditRowView(NewDocumentLink newLink, boolean newRow);

	ListStyle getListStyle(String fieldName);

	void getValues(Gui5Application application, Gui5Ref ref, List<String> fields, Reply reply) throws JSONException;

	DocumentField getDocumentField(String name);

	DocumentTemplate getTemplate(String name);

	/**
	 * Options.sendOptions calls this once per requested field and passes getAdditionalColumns of
	 * the result to addOptions; any RuntimeException, including one from a null result, becomes a
	 * Problem on the reply while the other fields are still sent.
	 */
	DropDownOptions getDropDownOptions(String name);

	boolean requestClose(boolean isLogout);

	boolean getCloseOnLogout();

	void setCloseOnLogout(boolean closeOnLogout);

	boolean getRecreatable();

	void setRecreatable(boolean recreatable);

	boolean doNotShow();

	Gui5EnabledView createNewInstance(Gui5Ref newRef) throws MalformedDocumentLinkException, DataNotFoundException;

	String getCssStyle();

	void reopen(Gui5Application application, Reply reply);

	/**
	 * Options.sendOptions passes these columns, together with getGridData of the same field, into
	 * the drop-down json.
	 */
	List<String> getGridColumns(String fieldName);

	void setGridColumns(String fieldName, List<String> gridColumns);

	boolean getCheckForChanges();

	void setCheckForChanges(boolean check);

	GridData getGridData(String fieldName);

	void setGridData(String fieldName, GridData gridData);

	ViewChangeState getViewChangeState();


	Application getApplication();

	Document getDocument();

	void init() throws ApplicationException;

	String getCaption(boolean update);

	String getIcon();

	Set<String> getClasses();

	Gui5EnabledView getParentView();

	void setParentView(Gui5EnabledView parentView);

	Gui5EnabledView getTopLevelParent();

	ViewComponent get(String name);

	Map<Location, ViewComponent> getForName(String name);

	Map<Location,ViewComponent> getAllComponents(boolean onlyCurrentTab);

	boolean hasOptions(String fieldName);

	boolean isFieldVisible(String fieldName);

	ValueList getSelected(String fieldName);

	boolean hasUnsavedData(boolean isTopLevel);

	/**
	 * Gui5StandardView runs beforeSnapshot before delegating, so subclass state reaches the
	 * document before it is captured.
	 */
	DocumentSnapshot makeSnapshot();

	void performAction(Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply);

}
