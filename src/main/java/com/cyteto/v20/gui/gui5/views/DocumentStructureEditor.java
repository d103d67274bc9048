/*
 * Shows one or more documents as an editable tree, with the first document as the root that back
 * links, saving and the toolbar's document-wide actions refer to. The constructor works out the
 * caption and whether editing is allowed, picks a view config, configures the tree field and then
 * loads the tree. Most decisions, such as child fields, creating views, ordering, colours and save
 * hooks, are handed to the DocumentStructureEditorConfig. The toolbar shows one boolean field per
 * view config, and setFieldValue turns a change of one of them into a stored user preference.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders a tree with some Document structure.
 */
public class DocumentStructureEditor extends TreeView {

	public static Gui5Ref REF = new Gui5Ref( "DocumentStructureEditor" );

	private DocumentStructureEditorConfig config;
	/**
	 * Wraps the first document. It is passed to the config for back links and afterSave, and its
	 * link is used for the extra actions and for recalculating figures.
	 */
	private Value topDocument;
	/**
	 * Holds expanded states in memory for this instance only; getCachedExpanded returns null for a
	 * ref that was never set.
	 */
	private Map<Gui5Ref,Boolean> expandedCache = new HashMap<Gui5Ref, Boolean>();
	/**
	 * Starts true and becomes false as soon as one document is not editable, which makes the whole
	 * view read-only.
	 */
	private boolean isEditable = true;

	public DocumentStructureEditor(Gui5Application application, DocumentStructureEditorConfig config,
								   Document ... documents ) {

		// Needs at least one document, because documents[0] on an empty array throws
		// ArrayIndexOutOfBoundsException. The view ref is built from the config's entity and that
		// first document.
		super( application, new Gui5Ref(config.getRef().getEntity(), documents[0]), "ID", config.getUserPrefPrefix(), documents );

		this.config = config;

		topDocument = new Value( documents[0] );

		setType( "view.documentstructureeditor" );
		setJavascriptBaseClass( "bsm.view.DocumentStructureEditor" );
		setRefPrefix( "DSE/" );
		setIcon( config.getIcon() );
		setActionListener( new ActionListenerHelper(this) );

		// Builds the caption by appending each document's caption, so two documents give
		// "<Document Structure> <doc1> <doc2>".
		String caption = application.getCaption( "Document", "Structure" );
		for (Document document : documents) {
			caption += " " + application.getCaption( document.createDocumentLink() );
			if (!config.isEditable(document)) {
				isEditable = false;
			}
		}
		setCaption( caption );

		// The view config has to be chosen before the tree is configured, because getStateId and
		// getColumnConfig may depend on it, and setViewConfig lets getToolbar mark the active
		// entry.
		Document viewConfig = getViewConfig();

		String viewConfigId = null;
		if (viewConfig != null) {
			viewConfigId = viewConfig.stringValue("Id");
			config.setViewConfig(viewConfig);
		}

		// configure tree
		getDocument().set( treeFieldName, new Value((byte) 7) );
		// The state id gets a null viewConfigId when neither a preference nor a "Default" config
		// exists.
		getDocument().setProperty( treeFieldName, "StateId", config.getStateId(viewConfigId) );

		setJavascriptProperty( "multiselectDD", new Value(config.getMultiSelectDragDrop()) );

		// This call comes after the caption loop so that the column config sees the final
		// editability.
		SimpleColumnConfig columnConfig = config.getColumnConfig( application, isEditable );

		FieldComponent cmp = addField( new Geometry(), treeFieldName );
		cmp.setColumnConfig( columnConfig );

		// Loading comes last, once the tree field, state id and columns are in place.
		load( getDocument() );

	}

	/**
	 * A reference to a global config can be defined using the userpref.
	 *
	 * @return The config to use or null.
	 */
	private Document getViewConfig() {
		// An Id matching the user preference is returned at once; otherwise the last config named
		// "Default" wins. With preference "B" and configs [Default(A), B], the loop returns B on
		// the second pass. An unknown preference falls back to Default, and null is returned if
		// there is no Default.
		Document defaultConfig = null;
		String viewConfigId = getUserPref( null, "viewConfig" );
		CollectionDocument viewConfigs = config.getViewConfigs( application );
		for (Document viewConfig : viewConfigs) {
			if (viewConfigId != null) {
				if (viewConfig.stringValue("Id").equals(viewConfigId)) {
					return viewConfig;
				}
			}
			if (viewConfig.stringValue("Name").equals("Default")) {
				defaultConfig = viewConfig;
			}
		}
		return defaultConfig;
	}

	protected void load( Document document ) {
		load( document, (byte) 2 );
	}

	protected Gui5EnabledView createView( Document document, Gui5Ref ref ) {
		Gui5Application gui5Application = (Gui5Application) this.application;

		Gui5StandardView view = null;

		// Documents of type "undefined" get no view, and the method returns null for them.
		if (!document.getType().equals( "undefined" )) {

			document.setNonPersistentValues( false );

			view = config.createView( document );

			Document npDocument = view.getNonPersistentDocument();
			// For each column the document has no value for, a disabled 0 is put into the
			// non-persistent document, so that every row has a cell for every column.
			Collection<String> fields = config.getColumnNames();
			for (String column : fields) {
				if (!document.hasValue( column )) {
					npDocument.addValue( column, new Value((byte)0), false, false ); 	// do not override existing value
					npDocument.setProperty( column, FieldProperty.Enabled, false ); 	// disabled work value
				}
			}

			// we need to set the ref for our special implementation
			view.setRef( ref );
			view.setParentView( this );

			// The new view is registered in the application's commit buffer.
			gui5Application.getCommitBuffer().put(view);

		}
		return view;
	}

	/**
	 * Creates a child either through the typed collection field or as an unspecified link.
	 */
	protected Document createDocument( Document parent, String field, String type ) {
		// When the field's allowed document type equals the requested type, the child is created
		// through the collection field. Otherwise an unspecified-link field gets a standalone
		// document with back links set, and any other field gives null. For example, a field
		// allowing "Task" with type "Task" uses createNew.
		DocumentField documentField = parent.getField( field );
		String allowedDocumentType = documentField.getAllowedDocumentType();
		if (allowedDocumentType != null) {
			if (allowedDocumentType.equals(type)) {
				return parent.createNew(field);
			}
		}
		if (documentField.getUnspecifiedLinkType()) {
			Document document = application.create(type);
			config.setBackLinks( document, parent, topDocument );
			return document;
		} else {
			return null;
		}
	}

	protected boolean isDocumentTypeAllowed( Document parent, String field, String type ) {
		return config.isDocumentTypeAllowed( parent, field, type );
	}

	public void reload() {
		super.reload();
	}

	/**
	 * Add actions to the default toolbar.
	 * @return The toolbar.
	 */
	protected Toolbar getToolbar() {
		// One map is reused for several actions and is cleared before each use, so that keys from
		// one action do not end up in the next.
		Map<String, Value> parameters = new HashMap<>();
		Toolbar toolbar = new Toolbar();
		// Save, SaveAndClose and the optional RecalculateFigures action appear only when the view
		// is editable. Reload, expand and collapse are always shown.
		if (isEditable) {
			Action action = new Action(ActionString.viewAction(getRef(), "Save"));
			action.setIcon(GUI5.iconUrl("save", false));
			action.setCaption(new LocalizedString( "Tooltip", "Save" ).toString(application));
			action.setIconOnly(true);
			toolbar.addAction(action);

			Action actionAndClose = new Action(ActionString.viewAction(getRef(), "SaveAndClose"));
			actionAndClose.setIcon(GUI5.iconUrl("saveAndBack", false));
			actionAndClose.setCaption(new LocalizedString( "Tooltip", "SaveAndClose" ).toString(application));
			actionAndClose.setIconOnly(true);
			toolbar.addAction(actionAndClose);

			if (config.useActionRecalculateFigures()) {
				action = new Action(ActionString.viewAction(getRef(), "RecalculateFigures"));
				action.setIcon(GUI5.iconUrl("recalculate_i1_16.gif", false));
				action.setCaption(new LocalizedString( "Tooltip", "Recalculate figures deep" ).toString(application));
				action.setIconOnly(true);
				toolbar.addAction(action);
			}
		}

		Action action = new Action(ActionString.viewAction(getRef(), "Reload"));
		action.setIcon(GUI5.iconUrl("reload", false));
		action.setCaption(new LocalizedString("Tooltip", "Reload").toString(application));
		action.setIconOnly(true);
		toolbar.addAction(action);
		toolbar.addSeparator();

		action = new Action(ActionString.viewAction( getRef(), "expandAll" ));
		action.setIcon(GUI5.iconUrl("expand_all", true));
		action.setCaption( new LocalizedString( "ProjectPlanning", "Expand projects" ).toString(application) );
		action.setIconOnly( true );
		toolbar.addAction(action);
		action = new Action(ActionString.viewAction( getRef(), "collapseAll" ));
		action.setIcon(GUI5.iconUrl("collapse_all", true));
		action.setCaption( new LocalizedString( "ProjectPlanning", "Collapse projects" ).toString(application) );
		action.setIconOnly( true );
		toolbar.addAction(action);
		toolbar.addSeparator();

		if (isEditable) {
			// Adds one create button per creatable type. The collection field is looked up with a
			// null parent type, because no parent is known at toolbar level.
			for (String type : config.getCreateableDocumentTypes()) {
				parameters.clear();
				parameters.put("Field", new Value(config.getCollectionField(null, type)));
				parameters.put("Type", new Value(type));
				parameters.put("Selection", new Value( (byte)7 ));

				action = new Action( ActionString.viewAction(getRef(), "Create", parameters) );
				String icon = application.getTemplate(type).getIcon();
				action.setIcon( GUI5.iconUrl(icon, false) );
				action.setCaption( Phrase.create(type).toString( application ) );

				action.setIconOnly( true );
				toolbar.addAction(action);
			}

			toolbar.addSeparator();

			parameters.clear();
			parameters.put( "Selection", new Value( (byte)7 ));
			action = new Action( ActionString.viewAction(getRef(), "Remove", parameters) );
			action.setIcon( GUI5.iconUrl("fff_delete", false) );
			action.setCaption( new LocalizedString( "Document", "Delete" ).toString(application) );
			toolbar.addAction(action);

			// Extra actions also appear only when the view is editable, and they get the top
			// document's link.
			addExtraActions( application, toolbar, topDocument.documentLinkValue() );
		}

		CollectionDocument viewConfigs = config.getViewConfigs( application );
		// The view-mode menu is added only when at least one view config exists.
		if (viewConfigs.getDocumentCount() > 0) {

			toolbar.addSeparator();

			Menu viewMenu = toolbar.addMenu();
			viewMenu.setCaption( Loc.name("ViewMode").toString(application) );
			viewMenu.setIcon( GUI5.iconUrl("fff_application_tile_horizontal", false) );

			Document document = getDocument();
			String fieldName = null;

			Document currentViewConfig = config.getViewConfig();
			String current = currentViewConfig != null ? currentViewConfig.stringValue("Id") : null;

			for (Document viewConfig : viewConfigs) {
				fieldName = treeFieldName + "-viewConfig-" + viewConfig.stringValue("Id");
				// Each config's boolean field is created only once, so a rebuilt toolbar keeps the
				// selection the user last made instead of recomputing it from the current config.
				if (!document.has(fieldName)) {
					boolean active = viewConfig.stringValue("Id").equals(current);
					document.addValue( fieldName, new Value(active) );
					document.setProperty( fieldName, "Caption", viewConfig.stringValue("Name") );
				}
				viewMenu.addField( createField(fieldName, Xtype.BOOLEAN) );
			}
		}

		return toolbar;
	}

	/**
	 * Extension point.
	 */
	protected void addExtraActions( Application application, Toolbar toolbar, DocumentLink documentLink ) {
		config.addExtraActions( application, toolbar, documentLink );
	}

	public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {
		// Recalculates figures deeply, starting from the top document, whatever the selection is.
		// Every other action goes to TreeView.
		if (action.equals( "RecalculateFigures" )) {
			Document top = topDocument.documentLinkValue().checkDocument();
			Migration.recalculateFigures( application, top, true );
		} else {
			super.performAction(application, action, ref, fieldName, params, reply);
		}
	}

	private Field createField(String name, Xtype type) {
		Field field = new Field();
		field.setXtype( type );
		field.name = name;

		// The category falls back to "Document" and the caption to the field name itself. Boolean
		// fields get the text as a tooltip instead of a caption.
		Value category = getDocument().getProperty( name, "CaptionsCategory", new Value("Document") );
		Value caption = getDocument().getProperty( name, "Caption", new Value(name) );
		String text = application.getCaption( category.stringValue(), caption.stringValue() );
		if (type == Xtype.BOOLEAN) {
			field.tooltip = text;
		} else {
			field.caption = text;
		}
		return field;
	}

	protected boolean isRemovable( Gui5EnabledView view ) {
		return config.isRemovable( view );
	}

	/**
	 * @param type The children type.
	 * @return The names of all properties which are parent-managed.
	 */
	@Override
	protected List<String> getChildFields(String type) {
		return config.getChildFields( type );
	}

	protected ValueList getChildrenList( Document document, String fieldName ) {
		return config.getChildrenList( document, fieldName );
	}

	protected void afterReload() {
		if (showInTimeline()) {
			((Gui5Application)application).getDock().touch( ActionString.open(getRef()) );
		}
	}

	public Value getFieldValue(String name) {
		return super.getFieldValue(name);
	}

	public void setFieldValue(String name, Value value) {
		// Nothing happens, not even the preference update, when the value does not change.
		Value old = getFieldValue(name);
		if (!old.equals(value)) {
			super.setFieldValue(name, value);

			// The view-config fields behave like radio buttons. Choosing "<tree>-viewConfig-B"
			// sets B to true and every other config to false, stores "B" as the preference and
			// asks the user to reopen, since the config is only read in the constructor.
			if (name.startsWith( treeFieldName + "-viewConfig-" )) {

				String id = StringUtils.after( name, treeFieldName + "-viewConfig-" );
				for (Document viewConfig : config.getViewConfigs(application)) {
					boolean active = viewConfig.stringValue("Id").equals(id);
					String fieldName = treeFieldName + "-viewConfig-" + viewConfig.stringValue("Id");
					getDocument().setValue( fieldName, new Value(active) );
				}

				// update user setting
				setUserPref(null, "viewConfig", id);

				((Gui5Application)application).bubble(Severity.Info,
						application.getCaption("ProjectPlanning", "Please reopen this view to apply your changes"));
			}
		}
	}

	public boolean isDirty(String name) {
		// Always reports no changes per field, whatever the name is.
		return false;
	}

	public boolean showInTimeline() {
		return true;
	}

	public boolean hasUnsavedData( boolean isTopLevel ) {
		// Checks every child view's document and ignores isTopLevel; one document that needs
		// saving is enough.
		for (Gui5EnabledView view : getViewList()) {
			if (view.getDocument().needSave()) {
				return true;
			}
		}
		return false;
	}

	public String debugChanged( boolean isTopLevel ) {
		// Joins the change dumps of the documents that need saving, with a blank line between
		// them.
		String debug = "";
		int i = 0;
		for (Gui5EnabledView view : getViewList()) {
			if (view.getDocument().needSave()) {
				if (i > 0) {
					debug += "\n\n";
				}
				debug += view.getDocument().debugChanged();
				++i;
			}
		}
		return debug;
	}

	public Gui5EnabledView createNewInstance( Gui5Ref ref ) throws MalformedDocumentLinkException, DataNotFoundException {
		String instanceId = ref.getInstance();
		// The same instance returns this view. Otherwise the document is loaded from the instance
		// id and gets a new editor with the same config, which holds only that single document.
		if (J.equal( getRef().getInstance(), ref.getInstance() )) {
			return this;
		} else {
			DocumentLink documentLink = new DocumentLink(instanceId);
			Document document = application.load( documentLink );
			return new DocumentStructureEditor( (Gui5Application) application, config, document );
		}
	}

	@Override
	protected void updateStructure( Gui5EnabledView view, Gui5EnabledView parent ) {
		// Sets the back links again after a node is moved under a new parent.
		config.setBackLinks( view.getDocument(), parent.getDocument(), topDocument );
	}

	@Override
	protected void beforeEntrySave( Gui5EnabledView view, Gui5EnabledView parent ) {
		config.beforeEntrySave( view, parent );
	}

	@Override
	protected void afterEntryChildrenSave( Gui5EnabledView view, Gui5EnabledView parent ) {
		config.afterEntryChildrenSave( view, parent );
	}

	@Override
	protected void afterSave( Map<Gui5Ref, Gui5Ref> changedRefs ) {
		config.afterSave( topDocument );
	}

	/**
	 * Apply a custom order.
	 * @param document The children document.
	 */
	@Override
	protected ValueList applyCustomOrder( Document document, ValueList all ) {

		// Sorts the given list in place, with the config's comparator when there is one or else
		// the application's default order, and returns that same list.
		if (config.getComparator() != null) {

			all.sort(config.getComparator());

		} else {

			all.sort(application);

		}

		return all;

	}

	/**
	 * Do not save order for any entry.
	 */
	@Override
	protected boolean saveOrderFor( Document document ) {
		// Never saves a child order, because the order always comes from applyCustomOrder.
		return false;
	}

	@Override
	protected String getColor( Gui5Ref ref ) {
		return config.getColor( getView(ref), application );
	}

	@Override
	protected void setCachedExpanded(Gui5Ref ref, boolean expanded) {
		expandedCache.put(ref, expanded);
	}

	@Override
	protected Boolean getCachedExpanded(Gui5Ref ref) {
		return expandedCache.get(ref);
	}

	@Override
	protected void restoreEntry( Gui5EnabledView view ) {
		// not implemented
	}

	protected String getCollectionField( String parentType, String type ) {
		return config.getCollectionField( parentType, type );
	}

}
