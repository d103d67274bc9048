/*
 * Keeps a view's components in a grid and connects them to one Document for the GUI5 protocol.
 * Components are created through add and install and are indexed twice: by Location (x, y, parent
 * table, tab) and by tab plus name. When the view has tabs, a component goes onto several tabs by
 * selecting each target tab in turn and restoring the selection afterwards. The Gui5EnabledView
 * methods read field values, options and validity from the document, and performAction turns GUI5
 * action strings into save, reload, list, toolbar and user actions. Messages become a ViewDialog,
 * or a Problem on the current Reply when the application is a Gui5Application.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.action.RegisteredCallback;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.action.listener.ClosureActionListener;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Clipboard;
import com.cyteto.v20.application.ClipboardContext;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.cache.LifetimeContainer;
import com.cyteto.v20.cache.SimpleLifetimeContainer;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.access.DocumentFieldActionKey;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.forum.ForumUtils;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.ViewController;
import com.cyteto.v20.gui.cgi.impl.ViewControllerImpl;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.GroupAction;
import com.cyteto.v20.gui.cgi.list.ListAction;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedListConfig;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.documenttoolbar.ToolbarAction;
import com.cyteto.v20.gui.documenttoolbar.ToolbarTag;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.TopBarBookmarks;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.json.GridData;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.tiles.TilesComponent;
import com.cyteto.v20.gui.gui5.views.DialogView;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.gui5.views.OverviewView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SaveView;
import com.cyteto.v20.gui.impl.RenderableViewComponent;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.list.ListComponent;
import com.cyteto.v20.gui.menubar.MenuBar;
import com.cyteto.v20.gui.multiselect.MultiSelect;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.portal.PortalComponent;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.tree.TreeComponent;
import com.cyteto.v20.gui.util.ViewUtils;
import com.cyteto.v20.gui.velocity.entity.IsolatedPane;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.BrowseComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.ContainerComponent;
import com.cyteto.v20.gui.view.EmptyComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.HypergridComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.RegionTable;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.TabsComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.gui.view.VelocityComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedSorting;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.ExtendedLogView;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.watch.WatchComponent;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;
import com.cyteto.v20.util.thread.TransactionStoppedException;

import groovy.lang.Closure;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;


/**
 * A view consists of a set of interconnected view components which are layed out in a grid.
 * The grid may have tabs, depending on the type of the view.
 */
public class View implements Views, Gui5EnabledView {

	// --- PROPERTIES ---
	
    public enum Region {
        CENTER,
        NORTH,
        SOUTH,
        EAST,
        WEST;
    }

	/**
	 * Back reference to the application.
	 */
	public Application application;
	

	/**
	 * The document shown in this view.
	 */
	@Deprecated
	public Document document;

	/**
	 * Main index of components, keyed by x, y, parent table and tab. components() creates it
	 * lazily and clear() sets it back to null. Readers such as get, getAll and getForName treat
	 * null as "no components" and do not create it.
	 */
	protected Map<Location, ViewComponent> _components;	

	/**
	 * Second index of the same components, keyed by tab plus component name. install writes to
	 * both maps and removeComponent removes from both, so a name lookup and a position lookup find
	 * the same object.
	 */
	protected Map<ComponentName, ViewComponent> _componentsByName;	

	/**
	 * Mostly null. Receives redisplay and validity requests for this view.
	 */
	protected ViewListener viewListener;
	
	/**
	 * Protected flag that starts as false; nothing in this class reads or changes it.
	 */
	protected boolean changeInProgress = false;
	
	/**
	 * A view can have a listener to handle custom actions.
	 */
	protected ExtendedActionListener actionListener;
	
    /**
     * Holds the dialog only outside GUI5; under a Gui5Application, showDialog wraps the dialog in
     * dialogView and leaves this null. As a result, getDialog() returns null in GUI5, and
     * allowSaveAndClose relies on that.
     */
    private ViewDialog viewDialog;
    /**
     * GUI5 form of the current dialog. getDialogValue reads it whenever application.gui5() is
     * true.
     */
    private DialogView dialogView;
	
	/**
	 * When some log is created, we can install the viewer onto this
	 * field.
	 */
	protected LogView logView;
	
	/**
	 * Set through setTransient and read through isTransient; nothing else in this class reads it.
	 */
	protected boolean transientView = false;

	protected boolean volatileView = false;

	protected Tabs tabs;
	
	protected Object data;
	
	/**
	 * Starts as true. setEditMode writes it and also passes the value on to sub views of the
	 * current tab.
	 */
	private boolean editMode = true;
	
	/**
	 * Running total of the geometries of components in table "0". It is created lazily by total()
	 * and dropped by clear().
	 */
	private Geometry _total;
	
	/**
	 * Name of the last caller action.
	 */
	private String lastAction;
	private String quickSearch;
	
	/**
	 * Collection names handed out by createTemporaryCollection. finalize removes each of them from
	 * the collection manager.
	 */
	private Set<String> _temporaryCollections;

	private String lastFocus;
	
	private boolean focusExpired = false;
	
	/**
	 * Actions keyed by tag id, used when Return is pressed in that tag. clearOnReturnActions drops
	 * all of them at once.
	 */
	private Map<String, OnReturnAction> _onReturnActions;
	private String focusTag;

	/**
	 * Name of the element that last had focus, stored as set by the caller.
	 */
	public String getLastFocus() {
		return lastFocus;
	}

	public void setLastFocus(String lastFocus) {
		this.lastFocus = lastFocus;
	}

	/**
	 * Grid extent of table "0", grown in install only. For example, with columns at 1, a component
	 * at x=2, y=5 in table "0" raises columns to 3 and rows to 6.
	 */
	private int rows=0,columns=0;
	
	private DocumentValidity viewValidity;
	
	private boolean warnUnsavedData = false;
	
	/**
	 * Created on first call of getCallbacks, so callers always get the same container.
	 */
	private LifetimeContainer<Callback> _callbacksContainer;

    private DocumentLink extraContext = null;
    
    /**
     * Active list filter per field name, in insertion order. The filter actions fill it,
     * resetFilteredList removes an entry, and performReport uses the filtered entries instead of
     * the full list when an entry is present.
     */
    private Map<String, SearchResult> filteredLists = new LinkedHashMap<String, SearchResult>();
    
    private boolean recreate = false;
	
    private HashSet<String> classes;
    
    private ViewChangeState viewChangeState;

	private static final String DEFAULT_TAB = "0";

	/**
	 * Cached result of hasTabs(). Null means "not computed yet"; setTabs and clear reset it to
	 * null so that the next call works it out again.
	 */
	private Boolean hasTabs;



	// --- CONSTRUCTORS ---

	/**
	 * Creates an empty view that has to be populated and then
	 * added to the application.
     * @param application
	 */
    public View(Application application, Gui5Ref ref) {
		// The main constructor first sets a ref taken from the new document; it is then replaced
		// here by the given ref. setRef turns a null ref into a fresh UidRef.
		this(application, new Document(application));
        setRef(ref);
    }
    
    /**
     * Standard constructor for empty views that have to be filled outside.
     * 
     * @param application
     */
	public View(Application application) {
		this(application, new Document(application));
	}
	
	/**
	 * Create a view using an existing document.
	 */
	public View(Document document) {
		// The application is taken from the document, so the document must already be bound to
		// one.
		this(document.getApplication(), document);
	}
	
	public View(Application application, Document document) {
		this.application = application;
		this.document = document;
		// The name stays "NEW_VIEW" until setDocument renames the view after the document type.
		setName("NEW_VIEW");
		setCaption("");
        // The default ref is derived from the document. GUI5 callers replace it through setRef
        // when the view lives under another ref, for example a row view.
        setRef(new Gui5Ref(document));
	}
	
	
	
	// --- BASIC METHODS ---
	
	/**
	 * 
	 * @param type
	 * @param name
	 * @param x
	 * @param y
	 * @param columns
	 * @param rows
	 * @return The created view component
	 */
	public ViewComponent createViewComponent(byte type, String name, int x, int y, int columns, int rows) {
		// Geometry takes size first and position second, so (columns, rows, x, y) is the expected
		// order here. The arguments arrive as x, y, columns, rows and are reordered.
		return add(type, name, new Geometry(columns, rows, x, y), null, null);
	}

	/**
	 * 
	 * @param type
	 * @param name
	 * @param x
	 * @param y
	 * @param columns
	 * @param rows
	 * @param tab
	 * @return The created view component
	 */
	public ViewComponent createViewComponent(byte type, String name, int x, int y, int columns, int rows, String tab) {
		return add(type, name, new Geometry(columns, rows, x, y), null, tab);
	}

	/**
     * 
     * @param type
     * @param name
     * @param x
     * @param y
     * @param columns
     * @param rows
     * @param tab
     * @param table
     * @return The created view component
     */
    public ViewComponent createViewComponent(byte type, String name, int x, int y, int columns, int rows, String tab, String table) {
        // add expects the table before the tab, the reverse of this method's parameter order.
        return add(type, name, new Geometry(columns, rows, x, y), table, tab);
    }

	public ViewComponent add(byte type, Geometry geometry, String table) {
		return add(type, null, geometry, table, null);
	}

    public ViewComponent add(byte type, Geometry geometry, String table, String tab) {
        return add(type, null, geometry, table, tab);
    }

    public ViewComponent add(byte type, Geometry geometry, TableComponent table) {
        // TableComponent overloads such as this one pass the table's name, or null for no table,
        // to the String versions.
        return add(type, null, geometry, table==null ? null : table.getName(), null);
    }

    public EmptyComponent addSpace(Geometry geometry) {
		return addSpace(geometry, (String)null);
	}
	
    public EmptyComponent addSpace(Geometry geometry, String table) {
        // Type code 0 creates an EmptyComponent in add, so the cast always holds.
        return (EmptyComponent)add((byte)0, null, geometry, table, null);
    }

    public EmptyComponent addSpace(Geometry geometry, TableComponent table) {
        return addSpace(geometry, table==null ? null : table.getName());
    }
    
    public LabelComponent addLabel(Geometry geometry, String caption) {
        return addLabel(geometry, caption, (String)null);
    }

    public LabelComponent addLabel(Geometry geometry, LocalizeableObject caption) {
        return addLabel(geometry, caption, (String)null);
    }

    public LabelComponent addLabel(Geometry geometry, String caption, String table) {
        return addLabel(geometry, caption, null, table);
    }

    public LabelComponent addLabel(Geometry geometry, String caption, String table, boolean trusted) {
        return addLabel(geometry, caption, null, table, trusted);
    }

    public LabelComponent addLabel(Geometry geometry, String caption, TableComponent table) {
        return addLabel(geometry, caption, table==null ? null : table.getName());
    }

    public LabelComponent addLabel(Geometry geometry, String caption, TableComponent table, boolean trusted) {
        return addLabel(geometry, caption, table==null ? null : table.getName(), trusted);
    }

    public LabelComponent addLabel(Geometry geometry, LocalizeableObject caption, String table) {
        return addLabel(geometry, caption, null, table, false);
    }

    public LabelComponent addLabel(Geometry geometry, LocalizeableObject caption, TableComponent table) {
        return addLabel(geometry, caption, (String)(table==null ? null : table.getName()));
    }

    public HtmlComponent addHtml(Geometry geometry, String html, String table) {
        // Type code 14 creates an HtmlComponent in add, so the cast holds. The raw HTML is set
        // after installation.
        HtmlComponent c = (HtmlComponent)add((byte)14, null, geometry, table, null);
        c.setRawHTML(html);
        return c;
    }

    public HtmlComponent addHtml(Geometry geometry, String html, TableComponent table) {
        // Unlike the String overload, this one calls table.getName() directly, so the table
        // argument has to be non-null.
        HtmlComponent c = (HtmlComponent)add((byte)14, null, geometry, table.getName(), null);
        c.setRawHTML(html);
        return c;
    }
    
    public LabelComponent addLabel(Geometry geometry, String caption, String img, String table) {
        // Plain string captions are wrapped in a LocalizedString of category "Document" before
        // being localized.
        return addLabel(geometry, new LocalizedString("Document", caption), img, table, false);
    }

    public LabelComponent addLabel(Geometry geometry, String caption, String img, String table, boolean trusted) {
        return addLabel(geometry, new LocalizedString("Document", caption), img, table, trusted);
    }
    
    public LabelComponent addLabel(Geometry geometry, LocalizeableObject caption, String img, String table, boolean trusted) {
        // Type code 1 creates a LabelComponent. The caption is localized through the application
        // when the label is added, and the trusted flag is passed on to setCaption unchanged.
        LabelComponent c = (LabelComponent)add((byte)1, null, geometry, table, null);
        c.setCaption(caption.toString(application), trusted);
        c.setImage(img);
        return c;
    }
    
    /**
     * Container components.
     * 
     * @param geometry
     * @param data The user object
     * @param table
     * @return The container we have created
     */
    public ContainerComponent addContainer(Geometry geometry, Object data, String table) {
        // Type code 11 creates a ContainerComponent; the user object is attached after
        // installation.
        ContainerComponent c = (ContainerComponent)add((byte)11, null, geometry, table, null);
        c.setData(data);
        return c;
    }

    /**
	 * Web page components.
	 */
	public WebPageComponent addWebPage(Geometry geometry, WebPage webPage, String table) {
		// Type code 12 creates a WebPageComponent.
		WebPageComponent c = (WebPageComponent)add((byte)12, null, geometry, table, null);
		c.setWebPage(webPage);
		return c;
	}

	/**
     * Create a new field component.
     */
    public FieldComponent addField(Geometry geometry, String name, TableComponent table) {
        return addField(geometry, name, table==null ? null : table.getName());
    }

	public FieldComponent addField(Geometry geometry, String name) {
		return addField(geometry, name, (String)null);
	}
	
	public FieldComponent addField(Geometry geometry, String name, String table) {
		// Type code 3 creates a FieldComponent under the given field name. getFieldComponentImpl,
		// isFieldVisible and reloadColumnConfiguration find field components by that name.
		return (FieldComponent)add((byte)3, name, geometry, table, null);
	}
	
    public ButtonComponent addButton(Geometry geometry, String caption, String img, String toolTip, String onAction, TableComponent table) {
        return addButton(geometry, caption, img, toolTip, onAction, table==null ? null : table.getName());
    }

	public ButtonComponent addButton(Geometry geometry, String caption, String img, String toolTip, String onAction) {
		return addButton(geometry, caption, img, toolTip, onAction, (String)null);
	}
	
	public ButtonComponent addButton(Geometry geometry, String caption, String img, String toolTip, String onAction, String table) {
		// Captions use category "Document" and tooltips use category "Tooltip".
		return addButton(geometry, new LocalizedString("Document", caption), img, new LocalizedString("Tooltip", toolTip), onAction, table);
	}

    public ButtonComponent addButton(Geometry geometry, String caption, String img, String toolTip, RegisteredCallback onAction, String table) {
        // The callback is turned into its action string by format(), so the button stores only
        // text.
        return addButton(geometry, new LocalizedString("Document", caption), img, new LocalizedString("Tooltip", toolTip), onAction.format(), table);
    }

	public ButtonComponent addButton(Geometry geometry, LocalizeableObject caption, String img, LocalizeableObject toolTip, RegisteredCallback onAction, String table) {
        return addButton(geometry, caption, img, toolTip, onAction.format(), table);
    }
	
    public ButtonComponent addButton(Geometry geometry, LocalizeableObject caption, String img, LocalizeableObject toolTip, String onAction, String table) {
        // When both the caption and the tooltip are LocalizedStrings, the tooltip's category is
        // set last and wins. For example, caption category "Document" and tooltip category
        // "Tooltip" leave "Tooltip" on the button.
        ButtonComponent c = (ButtonComponent)add((byte)2, null, geometry, table, null);
        if(caption!=null) {
            c.setCaption(caption.toString(application));
            if(caption instanceof LocalizedString) {
                c.setCaptionsCategory(((LocalizedString)caption).getCaptionCategory());
            }
        }
        c.setImage(img);
        if(toolTip!=null) {
            c.setToolTip(toolTip.toString(application));
            if(toolTip instanceof LocalizedString) {
                c.setCaptionsCategory(((LocalizedString)toolTip).getCaptionCategory());
            }
        }
        // The action string is run later through application.performViewAction. performAction
        // finds the button by its component name, which the action string has to match.
        c.setOnAction(onAction);
        return c;
    }


	public VelocityComponent addVelocity(Geometry geometry, String name, String templateName, String table) {
		// The name argument is not passed on; add receives null and derives a default name from
		// geometry, table and tab.
		VelocityComponent c = (VelocityComponent)add((byte)13, null, geometry, table, null);
		c.setTemplateName(templateName);
		return c;
	}

    public TableComponent addTable(String name, Geometry geometry, TableComponent table, String tab) {
        return addTable(name, geometry, table==null ? null : table.getName(), tab);
    }

    /**
	 * The main table has no parent table and no tab.
	 */
	public TableComponent addTable(String name, Geometry geometry, String table) {
	    // With no tab given, add places the table on the current tab when tabs exist, or on every
	    // tab when its parent is a RegionTable.
	    return (TableComponent)add((byte)7, name, geometry, table);
	}

	public TableComponent addTable(String name, Geometry geometry, TableComponent table) {
        return addTable(name, geometry, table==null ? null : table.getName());
    }

	/**
     * Sub tables created using a parent table are located on the given tab, if any. 
     */
    public TableComponent addTable(String name, Geometry geometry, String table, String tab) {
        // Type code 7 creates a TableComponent. The tab can be a comma-separated list or "*", as
        // handled by add(ViewComponent, String, String).
        return (TableComponent)add((byte)7, name, geometry, table, tab);
    }

    public TableComponent addTable(String name, Geometry geometry) {
		return addTable(name, geometry, (String)null);
	}
	
	/**
	 * Add a ViewComponent of the given type.
	 * 
	 * @param geometry
	 * @param table
	 */
	public ViewComponent add(byte type, String name, Geometry geometry, String table) {
	    return add(type, name, geometry, table, null);
	}
	
	/**
	 * Add an empty ViewComponent.
	 * 
	 * @param geometry
	 * @param table
	 */
	public void addEmpty(Geometry geometry, String table) {
		add((byte)0, null, geometry, table, null);
	}

    public ViewComponent add(byte type, String name, Geometry geometry, String table, String tab) {
    	// When no tab is given but the view has tabs, a component whose parent table is a
    	// RegionTable gets "*" and so appears on every tab. Otherwise a null tab becomes the
    	// current tab. An empty, non-null tab is left as it is and later installed on the current
    	// tab.
    	if (StringUtils.isEmpty(tab) && tabs != null) {
            if(table!=null) {
                TableComponent tableComponent = getTable(table);
                if(tableComponent!=null && tableComponent instanceof RegionTable) {
                    // region tables are shown on all tabs
                    tab = "*";
                }
            }
    	    if(tab==null) {
    	        tab = getCurrentTab();
    	    }
        }
    	if(name==null) {
    	    // The default name is built from position, table and tab, so two unnamed components at
    	    // different places get different names.
    	    name = AbstractViewComponent.defaultName(geometry, table, tab);
    	}
    	
    	ViewComponent viewComponent = null;
    	
    	// type codes as returned by ViewComponent.getType()
    	if(type==9) {
		    viewComponent = new BrowseComponent(name, geometry, null);
		} else if(type==0) {
		    viewComponent = new EmptyComponent(name, geometry);
		} else if(type==1) {
		    viewComponent = new LabelComponent(name, geometry);
		} else if(type==8) {
		    viewComponent = new HypergridComponent(name, geometry);
		} else if(type==11) {
            viewComponent = new ContainerComponent(name, geometry);
        } else if(type==5) {
            viewComponent = new ToolbarComponent(name, geometry);
        } else if (type == 12) {
			viewComponent = new WebPageComponent(name, geometry);
		} else if(type==2) {
			viewComponent = new ButtonComponent(name, geometry);
		} else if(type==3) {
            viewComponent = new FieldComponent(name, geometry);
        } else if(type==4) {
            // A sub view component gets this view as its owner.
            viewComponent = new SubViewComponent(name, geometry, this);
        } else if(type==7) {
            viewComponent = new TableComponent(name, geometry);
        } else if(type==13) {
		    viewComponent = new VelocityComponent(name, geometry);
		} else if(type==14) {
            viewComponent = new HtmlComponent(name, geometry);
        } else if(type==6) {
		    viewComponent = new TabsComponent(name, geometry);
		} else if(type==19) {
		    viewComponent = new WatchComponent(name, geometry);
		} else if(type==16) {
		    viewComponent = new TreeComponent(name, geometry);
		} else if(type==17) {
            viewComponent = new ListComponent(name, geometry);
        } else if(type==18) {
            viewComponent = new PortalComponent(name, geometry);
        } else {
		    // Codes that are not handled above, for example 10, 15 or anything from 20 up, cannot
		    // be created here and throw.
		    throw new RuntimeException("Cannot create generic component of type '"+type+"'");
		}
    	
    	// Placement on tabs is left to add(ViewComponent, String, String).
    	add(viewComponent, table, tab);
    	
        return viewComponent;
    }

    /**
     * Use this method from your own ViewCreator if you have an own ViewComponent. If you do not
     * set a name, a default name is calculated from the position of the component.
     * 
     * @param viewComponent
     * @param table
     * @param tab
     */
    public void add(ViewComponent viewComponent, String table, String tab) {
        // The table must be set before install, because install reads c.getTable() to build the
        // Location key.
        viewComponent.setTable(table);
        
        // With no tab given, install uses the selected tab, or "0" when the view has no tabs.
        if(StringUtils.isEmpty(tab)) {
            install(viewComponent);
        } else {
            // getTabs() may build the tabs lazily from the document. If it still returns null, a
            // named tab cannot be resolved and the component is not installed.
            if(getTabs()!=null) {
                tab = tab.trim();
                
                Set<String> targetTabs = new HashSet();
                // "*" stands for every tab the view currently has.
                if(tab.equals("*")) {
                    for(Tab current : tabs) {
                        targetTabs.add(current.getName());
                    }
                } else {
                    // Tab names are a comma-separated list with surrounding spaces trimmed. For
                    // example, "Main, Details" gives {"Main", "Details"}.
                    StringTokenizer i = new StringTokenizer(tab, ",");
                    while(i.hasMoreElements()) {
                        targetTabs.add(i.nextToken().trim());
                    }
                }
                
                // install always uses the selected tab, so each target tab is selected in turn.
                // The same component object is installed once per tab, and the user's tab
                // selection is restored afterwards.
                int savedSelectedTab = tabs.getSelectedTabIndex();
                
                for(Tab current : tabs) {
                    String currentName = current.getName();
                    if(targetTabs.contains(currentName)) {
                        tabs.select(currentName);
                        install(viewComponent);
                    }
                }
                
                tabs.select(savedSelectedTab);
            }
        }
    }

    public RenderableViewComponent addRenderable(String name, Geometry geometry, String table, String tab, IsolatedPane guiEntity) {
        if(name==null) {
            // The default name is the Location's text with spaces and double quotes turned into
            // underscores, so it can be used as an identifier.
            name = new Location(geometry, table, tab).toString().replace(' ', '_').replace('"', '_');
        }
        RenderableViewComponent viewComponent = new RenderableViewComponent(name, geometry, guiEntity);
        viewComponent.setTable(table);
        if(StringUtils.isEmpty(tab)) {
            install(viewComponent);
        } else {
            if(getTabs()!=null) {
                // Tab tokens are matched exactly against tab names by index, and a token that
                // matches no tab installs nothing. "*" is not expanded here.
                int savedSelectedTab = tabs.getSelectedTabIndex();
                StringTokenizer tokens = new StringTokenizer(tab, ",");
                while(tokens.hasMoreTokens()) {
                    String currentTab = tokens.nextToken().trim();
                    for(int i=0; i<tabs.getTabCount(); i++) {
                        if(tabs.getTabName(i).equals(currentTab)) {
                            tabs.select(i);
                            install(viewComponent);
                            break;
                        }
                    }
                }
                tabs.select(savedSelectedTab);
            }
        }
        return viewComponent;
    }

	/**
	 * A null document is replaced by an empty one. The view takes the document type as its name
	 * and the display name as its caption, and registers under the document's link so that
	 * getViewsForDocument on the view manager finds it.
	 */
	@Override
	public void setDocument(Document document) {
		if(document==null) {
			document = new Document(application);
		}
		this.document = document;
		setName(document.getType());
		setCaption(document.getDisplayName());
		application.getViewManager().registerViewForDocument(this, new DocumentLink(document));
	}

	public Document getDocument() {
		return document;
	}

	public boolean getRecreate() {
		return recreate;
	}

	public void setRecreate(boolean recreate) {
		this.recreate = recreate;
	}

	public void redisplay() {
		redisplay(false);
	}
	
	public void redisplay(boolean reloadEditLists) {
		redisplay(reloadEditLists, false);
	}
	
	/**
	 * 
	 * @param updateStructure Passed on to the GUI5 redisplay.
	 */
	public void redisplay(boolean reloadEditLists, boolean updateStructure) {
		// The listener is asked first. The edit list cache is cleared only when a listener exists
		// and reloadEditLists is true. The GUI5 redisplay runs separately, and only when
		// setAllowRedisplay has not turned it off.
		if(viewListener!=null) {
			if(reloadEditLists) {
				clearListViewCache();
			}
			viewListener.redisplay();
		}
	    if(application instanceof Gui5Application && getAllowRedisplay()) {
            Gui5Application.redisplay(this, updateStructure);
        }
	}

	/**
	 * When the model has changed externally, we need to reistablish
	 * consistency. This is usually done by calling clearValidity
	 * which deletes the validity of the view. Note that this does
	 * not fire a recalculation of the validity.
	 */
	public void clearValidity() {
		if(viewListener!=null) {
			viewListener.clearValidity();
		}
	}
	
	/**
	 * Installs the component on the current tab.
	 */
	public void install(ViewComponent c) {
	    // Both keys are built for the selected tab. There are four cases. Name taken but location
	    // free: the component is renamed with the location appended and a warning is logged.
	    // Location taken but name free: an exception is thrown. Both taken: the old entries are
	    // replaced. Neither taken: the component is simply added.
	    String name = c.getName();
		Location location = new Location(c.getX(), c.getY(), c.getTable(), getCurrentTab());
        ComponentName componentName = createName(getCurrentTab(), name);
		
		ViewComponent byLocation = components().get(location);
        ViewComponent byName = componentsByName().get(componentName);
        if(byLocation==null && byName!=null) {
            application.logWarn(
                "Assertion failed:\nCannot add component:\n"+
                    c.debug()+" at "+location+".\n"+
                    "Duplicate name. Conflicting component:\n"+
                    byName.debug()+"\n"+
                    "We continue with name changed to "+name+"_"+location);
            name = name+"_"+location.toString();
            componentName = createName(getCurrentTab(), name);
        }
        if(byLocation!=null && byName==null) {
		    throw new NullPointerException(
                "Assertion failed: Cannot add component:\n"+
                    c.debug()+" at "+location+".\n"+
                    "Duplicate location. Conflicting component:\n"+
                    byLocation.debug());
		}
		
		components().put(location, c);
		componentsByName().put(componentName, c);
		
      	// Only components of table "0" count toward rows, columns and the total geometry; nested
      	// tables do not change the outer grid size.
      	if(location.getTable().equals("0")) {
      	    // only components in table "0" influence the total rows and colums.
      	    if(location.getX()>columns-1) {
      	        columns = location.getX()+1;
      	    }
      	    if(location.getY()>rows-1) {
      	        rows = location.getY()+1;
      	    }
      		_total = total().add(c.getGeometry());
      	}
	}
	
	private Geometry total() {
		// Created lazily as a zero geometry, so getTotalGeometry never returns null.
		if(_total==null) {
			_total = new Geometry(0, 0, 0, 0);
		}
		return _total;
	}
	
    /**
     * @deprecated use removeComponent
     * @param name 
     */
    @Deprecated
    public void remove(String name) {
        remove(get(name));
    }
	
	/**
	 * @deprecated use removeComponent
	 * @param component 
	 */
	@Deprecated
	public void remove(ViewComponent component) {
	    removeComponent(component);
	}
	
    public void removeComponent(ViewComponent component, String tab) {
        // A view that has never had a component installed has nothing to remove.
        if(_components==null) {
            return;
        }
        // A null tab is treated as "0", matching how ComponentName stores null tabs, so both keys
        // address the same entry.
        Location location = new Location(component.getX(), component.getY(), component.getTable(), tab==null ? "0" : tab);
        ComponentName componentName = createName(tab, component.getName());
        components().remove(location);
        componentsByName().remove(componentName);
    }

	/**
	 * @deprecated use removeComponent(component, tab)
	 * @param component 
	 */
	@Deprecated
	public void removeComponent(ViewComponent component) {
	    // When the name is not found on the selected tab, the first location with that name on any
	    // tab is used, and the view removes from that tab instead. A stack trace is logged when
	    // the application's debug level is above 0; otherwise only the text is logged.
	    String name = component.getName();
	    String tab = getCurrentTab();
	    if(getFromTab(tab, name)==null) {
	        Map<Location,ViewComponent> forName = getForName(name);
	        Iterator<Map.Entry<Location,ViewComponent>> i = forName.entrySet().iterator();
	        if(i.hasNext()) {
	            Map.Entry<Location,ViewComponent> entry = i.next();
	            Location location = entry.getKey();
	            tab = location.getTab();
	            String _msg = "Using remove*() without a tab definition is deprecated. Found component '"+name+"' on different tab '"+location.getTab()+"'. Use getFromTab(...).";
	            if(application.debug()>0) {
	                application.log(new RuntimeException(_msg));
	            } else {
	                application.log(_msg);
	            }
            }
	    }
        removeComponent(component, tab);
	}
    
	public void removeComponent(String name, String tab) {
		ViewComponent component = getFromTab(tab, name);
		removeComponent(component, tab);
	}

	/**
	 * Component at the given position of the current tab.
	 * 
	 * @param parentTableName Table name, or null for table "0"
	 * @param x
	 * @param y
	 * @return Perhaps null.
	 */
	@Deprecated
    public ViewComponent get(String parentTableName, int x, int y) {
		// Reads the selected tab, so the result changes with the tab the user is on.
		return get(parentTableName, getCurrentTab(), x, y);
	}

	public ViewComponent get(String parentTableName, String tabName, int x, int y) {
		if(_components==null) {
			return null;
		}
		// A null table means the main table "0".
		if(parentTableName==null) {
			parentTableName = "0";
		}
		Location location = new Location(x, y, parentTableName, tabName);
		return components().get(location);
	}
	
	/**
	 * Scans every location in insertion order. A component installed on several tabs shows up once
	 * for each tab it was placed on.
	 */
	public Map<Location, ViewComponent> getForName(String name) {
		Map<Location, ViewComponent> forName = new LinkedHashMap<Location, ViewComponent>();
		if(_components!=null) {
			Iterator<Map.Entry<Location, ViewComponent>> i = components().entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<Location, ViewComponent> entry = i.next();
				ViewComponent component = entry.getValue();
				if(component.getName().equals(name)) {
					forName.put(entry.getKey(), component);
				}
			}
		}
		return forName;
	}
	
	/**
	 * @deprecated use getFromTab
	 * @return Perhaps null.
	 */
	@Deprecated
	public ViewComponent get(String name) {
	    return get(name, null);
	}

    /**
     * @deprecated use getFromTab
     * @return Perhaps null.
     */
    @Deprecated
    public ViewComponent get(String name, String parentTable) {
        // Looks up the name on the selected tab first. If that fails, the first match on any tab
        // is returned, optionally limited to locations in parentTable. The fallback is logged only
        // outside GUI5, with a stack trace when debug is above 1.
        String currentTab = getCurrentTab();
        ComponentName componentName = createName(currentTab, name);
        ViewComponent component = componentsByName().get(componentName);
        if(component==null) {
            // Compatibility mode only: try to find the component on any tab.
            Map<Location, ViewComponent> forName = getForName(name);
            for(Map.Entry<Location, ViewComponent> entry : forName.entrySet()) {
                Location location = entry.getKey();
                if(!StringUtils.isEmpty(parentTable) && !StringUtils.equal(location.getTable(), parentTable, true, true, false)) {
                    continue;
                }
                if(!application.gui5()) {
                    String _msg = "Using get(name,table) is deprecated. Found component '"+name+"' on different tab '"+location.getTab()+"'. Current tab is '"+currentTab+"'. Use getFromTab(...).";
                    if(application.debug()>1) {
                        application.log(new RuntimeException(_msg));
                    } else {
                        application.log(_msg);
                    }
                }
                return entry.getValue();
            }            
        }
        return component;
    }

    /**
     * 
     * @param type -1 for all components.
     * @param parentTableName perhaps null
     */
    public List<ViewComponent> getAll(byte type, String parentTableName) {
        return getAll(type, null, parentTableName);
    }
    
    
	/**
	 * 
	 * @param type -1 for all components.
	 * @param parentTableName perhaps null
	 */
	public List<ViewComponent> getAll(byte type, String name, String parentTableName) {
		return getAll(type, name, parentTableName, null);
	}

    /**
	 * Deliver the components of a tab. The tab is either given or the current tab.
	 * 
	 * @param type -1 for all components.
	 * @param parentTableName perhaps null
	 * @param tab perhaps null
	 */
	public List<ViewComponent> getAll(byte type, String name, String parentTableName, String tab) {
	    // Applies four filters in turn: type (-1 matches all), name (null matches all), parent
	    // table (null matches all), and tab (an empty tab means the selected tab). Locations whose
	    // tab is null pass the tab filter for any tab.
	    List<ViewComponent> result = new ArrayList<ViewComponent>();
	    if(_components==null) {
            return result;
        }
		
		if(StringUtils.isEmpty(tab)) {
		    tab = getCurrentTab();
		}
		
		Iterator<Map.Entry<Location, ViewComponent>> i = components().entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<Location, ViewComponent> entry = i.next();
			Location location = entry.getKey();
			ViewComponent c = entry.getValue();
			if(type!=-1 && c.getType()!=type) {
				continue;
			}
			if(name!=null && !c.getName().equals(name)) {
                continue;
            }
			if(parentTableName!=null) {
				if(!location.getTable().equals(parentTableName)) {
					continue;
				}
			}
			// Filter tab
			if(location.getTab()!=null && !location.getTab().equals(tab)) {
			    continue;
			}
			result.add(c);
		}
		return result;
	}
	
	public void clear() {
	    // Dropping the maps, tabs and the tab cache lets the next add rebuild everything from
	    // scratch, including tabs from the document.
	    _components = null;
	    _componentsByName = null;
		_total = null;
		tabs = null;
		hasTabs = null;
		clearRedisplayableTags();
	}

	
	
	// --- ADDITIONAL OR EXTERNAL METHODS
	
	@Deprecated
	public void reload() throws AccessException {
	}

	/**
	 * Looks up the action listener registered for the name of this view.
	 */
	public void findActionListener() {
		// Runs only while no listener is set. The listener class comes from the
		// ActionListenerManager for this document and view name and is created with its
		// no-argument constructor. If creation fails, the error is logged and the listener stays
		// null.
		if(actionListener==null) {
			String viewName = getName();
			if(viewName!=null) {
			    Class<ExtendedActionListener> c = application.getActionListenerManager().getViewActionListener(getDocument(), viewName);
                if(c!=null) {
                    try {
                        actionListener = c.newInstance();
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
			}
		}
	}

    /**
     * Returns the application reference set by the constructor.
     */
    public Application getApplication() {
		return application;
	}

	public WebBasedApplication getUserApplication() {
		return (WebBasedApplication)application;
	}

	public void init() throws ApplicationException {
		// The onInit action string is run through the application. ApplicationExceptions are
		// passed on unchanged; any other exception is logged and wrapped.
		String onInit = getOnInit();
		if(onInit!=null) {
			try {
				application.performViewAction(this, onInit);
			} catch(ApplicationException ex) {
				throw ex;
			} catch(Exception ex) {
				application.log(ex);
				throw new ApplicationException(ex);
			}
		}
	}
	
	public void exit() throws ApplicationException {
		// Same handling as init, for the onExit action.
		String onExit = getOnExit();
		if(onExit!=null) {
			try {
				application.performViewAction(this, onExit);
			} catch(ApplicationException ex) {
				throw ex;
			} catch(Exception ex) {
				application.log(ex);
				throw new ApplicationException(ex);
			}
		}
	}

	public void setViewListener(ViewListener viewListener) {
		this.viewListener = viewListener;	
	}
	
	/**
	 * A view can have some listener attached to it. If no listener is
	 * given, the view only will show its elements, but not react on
	 * actions invoked by buttons.
	 */
	public ExtendedActionListener getActionListener() { return actionListener; }
	public void setActionListener(ExtendedActionListener actionListener) { this.actionListener = actionListener; }

	public void showDialog(ViewDialog viewDialog) {
        // Under a Gui5Application the dialog is shown at once through a DialogView. Otherwise it
        // is stored so that the renderer can pick it up through getDialog.
        viewDialog.setView(this);
        if(application instanceof Gui5Application) {
            dialogView = new DialogView(application, viewDialog);
            ((Gui5Application)application).showDialog(dialogView);
        } else {
            this.viewDialog = viewDialog;
        }            
	}
	
	
	public void removeDialog() {
        // Both fields are cleared, so this works in either GUI mode.
        viewDialog = null;
        dialogView = null;
	}
	
	public ViewDialog getDialog() {
        return viewDialog;
	}

	public Value getDialogValue() {
	    // Reads from the DialogView in GUI5 and from the stored ViewDialog otherwise, so it
	    // depends on showDialog having been called in the same mode.
	    if(application.gui5()) {
	        return dialogView.getValue();
	    }
	    return viewDialog.getValue();
	}

	public void showError(LocalizeableObject message) {
        // Message type codes as used by showProblem: 2 is error, 1 is warning, and anything else
        // is info.
        showMessage((byte)2, message);
	}
	
    public void showError(LocalizeableObject message, Throwable ex) {
        showMessage((byte)2, message, ex);
    }
    
    public void showError(String captionCategory, String message) {
        showError(application.getCaption(captionCategory, message));
    }
	
	public void showError(String message) {
        showError((Throwable)null, message);
	}

	public void showError(Throwable ex, String message) {
	    showMessage((byte)2, ex, message);
	}

	public void showWarning(String message) {
        showMessage((byte)1, message);
	}

    public void showWarning(LocalizeableObject message) {
        showMessage((byte)1, message);
    }

    public void showWarning(String captionCategory, String message) {
        showMessage((byte)1, application.getCaption(captionCategory, message));
    }
    
	public void showInfo(String message) {
        showMessage((byte)0, message);
	}

    public void showInfo(LocalizeableObject message) {
        showMessage((byte)0, message);
    }

    public void showInfo(String captionCategory, String message) {
        showMessage((byte)0, application.getCaption(captionCategory, message));
    }
    
    /**
	 * If possible use showError, showWarning or showInfo.
	 * @param message 
	 */
	public void showMessage(String message) {
        showMessage((byte)0, message);
	}

    public void showMessage(LocalizeableObject message) {
        showMessage((byte)0, message.toString(application));
    }
	
	/**
	 * This overload always goes through showDialog, also under GUI5 where it becomes a DialogView.
	 * The Throwable and LocalizeableObject overloads add a Problem to the current reply instead.
	 */
	public void showMessage(byte type, String message) {
        showDialog(new ViewDialog(type, message, null));
	}

    public void showMessage(byte type, Throwable ex, String message) {
        // Under GUI5 the message is wrapped as untranslated text and reported as a Problem.
        // Outside GUI5 the exception is attached to a dialog.
        if(application instanceof Gui5Application) {
            showProblem((Gui5Application)application, Loc.untranslated(message), ex, type);
        } else {
            ViewDialog dialog = new ViewDialog(type, message, null);
            dialog.setException(ex);
            showDialog(dialog);
        }
    }
    
	public void showMessage(byte type, LocalizeableObject message) {
	    showMessage(type, message, null);
	}

	public void showMessage(byte type, LocalizeableObject message, Throwable ex) {
	    if(application instanceof Gui5Application) {
	        showProblem((Gui5Application)application, message, ex, type);
	    } else {
	        ViewDialog dialog = new ViewDialog(type, message.toString(application), null);
	        dialog.setException(ex);
	        showDialog(dialog);
	    }
	}

    public void showProblem(Gui5Application app, LocalizeableObject message, Throwable ex, byte type) {
        // 2 = error, 1 = warning, otherwise info
        Severity severity = type==2 ? Severity.Error : (type==1 ? Severity.Warning : Severity.Info);
        // A sub view reports under its parent's ref, so the problem appears on the view the user
        // actually has open.
        Gui5Ref ref = isSubView() ? getParentView().getRef() : getRef();
        // When an exception is given, the Problem is built from it, and the severity worked out
        // above is not passed on.
        Problem problem = (ex==null) ? new Problem(message.toString(app), ref, severity) :
            new Problem(message.toString(app), ex, ref, app);
        // The problem is added to the current transaction's reply, so the client receives it with
        // the answer to its current request.
        app.getCurrentTransaction().addProblem(problem);
    }

	/**
	 * @param ex
	 * @param message
	 */
	public void show(BsmException ex, LocalizeableObject message) {
		// A message that is already a chain is extended in place; any other message is wrapped
		// first. The exception's own message is appended before the chain is shown as an error
		// dialog.
		LocalizeableChain messageChain = null;
		if(message instanceof LocalizeableChain) {
			messageChain = (LocalizeableChain)message;
		} else {
			messageChain = new SimpleLocalizeableChain(message);
		}
		messageChain.append(ex.getMessageObject());
        showDialog(new ViewDialog((byte)2, messageChain.toString(application), null));
	}

	/**
	 * @param ex
	 */
	public void show(BsmException ex) {
		// The exception text is HTML-filtered before it goes into the dialog.
		String message = HtmlUtils.filterHtml(ex.getLocalizedMessage(application));
        showDialog(new ViewDialog((byte)2, message, null));
	}

	/**
	 * Releases this view and all its sub views.
	 */
	public void unregister() throws Throwable {
		// finalize runs directly here to release multi selects, temporary collections and the view
		// manager registration. The method then recurses into the sub view of every
		// ParentComponent on all tabs, skipping any sub view that is this view itself.
		finalize();
		for(ViewComponent component : getAllComponents(false).values()) {
			if(component instanceof ParentComponent) {
				View subView = ((ParentComponent)component).getSubView();
				if(subView!=null && subView!=this) {
					subView.unregister();
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases everything this view registered elsewhere. It runs through unregister as well
		// as through the garbage collector.
		closeMultiSelects();
		if(_temporaryCollections!=null) {
			CollectionManager collectionManager = application.getCollectionManager();
			for(String collectionName : _temporaryCollections) {
				collectionManager.remove(collectionName);
			}
		}
		application.getViewManager().unregisterViewForDocument(this, new DocumentLink(getDocument()));
	}

	public void closeMultiSelects() {
		// Multi selects live on the ServletApplication's pane, so other application types have
		// nothing to remove.
		if(_multiSelects!=null && application instanceof ServletApplication) {
			MultiSelectPane multiSelectPane = ((ServletApplication)application).getMultiSelectPane();
			for(MultiSelect multiSelect : _multiSelects) {
				multiSelectPane.remove(multiSelect);
			}
		}
	}

	public void setTransient(boolean transientView) {
		this.transientView = transientView;
	}

	public boolean isTransient() {
		return transientView;
	}

	public void setVolatile(boolean volatileView) {
		this.volatileView = volatileView;
	}

	public boolean isVolatile() {
		return volatileView;
	}

	protected String getCurrentTab() {
		// Returns "0" when the view has no tabs, or a Tabs object with no tabs. Components of
		// untabbed views therefore share the tab key "0".
		if(tabs!=null && tabs.getTabCount()!=0) {
			return tabs.getSelectedTabName();
		}
		return "0";
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public Tabs getTabs() {
		// Tabs are built lazily from the document's template and a StandardLayout, and only when
		// hasTabs() says so.
		if(tabs==null && hasTabs()) {
			Document document = getDocument();
			tabs = ViewFactory.createTabs(this, document, document.getTemplate(), new StandardLayout(document, application));
		}
		return tabs;
	}

	@Deprecated
	public static Tabs createTabs(View view, Document layoutDefinition) {
		return ViewFactory.createTabs(view, layoutDefinition, layoutDefinition.getTemplate(), new StandardLayout(layoutDefinition, view.application));
	}

	public boolean hasTabs() {
		// The answer is cached because the static check reads document properties. setTabs and
		// clear reset the cache.
		if(hasTabs==null) {
			if(tabs!=null) {
				hasTabs = true;
			} else {
				hasTabs = hasTabs(this, getDocument());
			}
		}
		return hasTabs;
	}

	/**
	 * Tabs are taken from the document property "Tabs" or from the tabs defined on the view.
	 */
	public static boolean hasTabs(View view, Document document) {
		// The document's "Tabs" property takes precedence. If it is missing and the view has its
		// own tab definition, that definition is written into the document as "Tabs" so that later
		// checks and ViewFactory see it.
		Boolean hasTabs = null;
		if(document.getProperty("Tabs")!=null) {
			hasTabs = true;
		} else if(J.notNull(view.viewDefinedTabs)) {
			document.setProperty("Tabs", view.viewDefinedTabs);
			hasTabs = true;
		}
		if(hasTabs==null) {
			hasTabs = false;
		}
		return hasTabs;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// getAll with a null tab covers the selected tab only, so sub views placed on other tabs
		// keep their previous mode.
		List<ViewComponent> documentViews = getAll((byte)-1, null);
		for(int i=0; documentViews!=null && i<documentViews.size(); i++) {
			ViewComponent c = documentViews.get(i);
			if(c instanceof ParentComponent && ((ParentComponent)c).getSubView()!=null) {
				((ParentComponent)c).getSubView().setEditMode(editMode);
			}
		}
	}

	public boolean getEditMode() {
		return editMode;
	}

	public String createRav() {
		// Writes one block of key=value lines per component, in the order the components were
		// installed. Labels also get a caption line.
		StringBuffer rav = new StringBuffer();
		if(_components!=null) {
			Iterator<ViewComponent> e = components().values().iterator();
			while(e.hasNext()) {
				ViewComponent viewComponent = e.next();
				rav.append("\n");
				rav.append("name="+viewComponent.getName()+"\n");
				rav.append("x="+viewComponent.getX()+"\n");
				rav.append("y="+viewComponent.getY()+"\n");
				rav.append("type="+viewComponent.getType()+"\n");
				rav.append("columns="+viewComponent.getColumns()+"\n");
				rav.append("rows="+viewComponent.getRows()+"\n");
				if(viewComponent instanceof LabelComponent) {
					rav.append("caption="+((LabelComponent)viewComponent).getCaption()+"\n");
				}
				rav.append("table="+viewComponent.getTable()+"\n");
			}
		}
		return rav.toString();
	}

	public Geometry getTotalGeometry() {
		return total();
	}

	public String debug() {
		StringWriter result = new StringWriter();
		String indent = "";
		PrintWriter out = new PrintWriter(result);
		debug(out, indent);
		return result.toString();
	}

	private void debug(PrintWriter out, String indent) {
		// Prints one section per tab, or a single "_notab_" section when the view has no tabs.
		if(hasTabs()) {
			Iterator<Tab> i = getTabs().getTabs();
			while(i.hasNext()) {
				Tab tab = i.next();
				debugTab(tab, indent, out);
			}
		} else {
			debugTab(null, indent, out);
		}
	}

	private void debugTab(Tab tab, String indent, PrintWriter out) {
		String tabName = tab==null ? "_notab_" : tab.getName();
		out.println(indent+"TAB "+tabName);
		Grid<ViewComponent> grid = new Grid<ViewComponent>();
		// The tables of the tab are put into a Grid by geometry, and each one is printed with
		// deeper indentation.
		for(ViewComponent table : getAll((byte)7, null, null, tab==null ? null : tab.getName())) {
			grid.put(table.getGeometry(), table);
		}
		for(ViewComponent table : grid.values()) {
			debugTable(tab, table, indent+"  ", out);
		}
	}

	private void debugTable(Tab tab, ViewComponent table, String indent, PrintWriter out) {
		out.println(indent+"TABLE "+table.getName());
		Grid<ViewComponent> grid = new Grid<ViewComponent>();
		for(ViewComponent component : getAll((byte)-1, null, table.getName(), tab==null ? null : tab.getName())) {
			grid.put(component.getGeometry(), component);
		}
		int row = 0;
		for(Map.Entry<Geometry, ViewComponent> entry : grid.entrySet()) {
			Geometry g = entry.getKey();
			ViewComponent component = entry.getValue();
			// A blank line marks the start of each new grid row within a table.
			if(g.getY()>row) {
				row = g.getY();
				out.println(indent+"\n");
			}
			debugComponent(tab, component, indent+"  ", out);
		}
	}

	private void debugComponent(Tab tab, ViewComponent component, String indent, PrintWriter out) {
		// Nested tables and sub views recurse. Labels print their caption in quotes, fields print
		// their name between underscores, buttons print their name in brackets, and anything else
		// prints its bare name.
		if(component.getType()==7) {
			debugTable(tab, component, indent, out);
		} else if(component.getType()==4) {
			View subView = ((SubViewComponent)component).getSubView();
			if(subView==null) {
				out.println(indent+"No SubView");
			} else {
				subView.debug(out, indent+"  ");
			}
		} else if(component.getType()==1) {
			out.println(indent+"\""+((LabelComponent)component).getCaption()+"\"");
		} else if(component.getType()==3) {
			out.println(indent+"_"+component.getName()+"_");
		} else if(component.getType()==2) {
			out.println(indent+"["+component.getName()+"]");
		} else {
			out.println(indent+component.getName());
		}
	}

	public void setLastAction(String lastAction) {
		this.lastAction = lastAction;
	}

	public String getLastAction() {
		return lastAction;
	}

	public void setQuickSearch(String quickSearch) {
		this.quickSearch = quickSearch;
	}

	public String getQuickSearch() {
		return quickSearch;
	}

    public void addLog(Log log) {
        // By default the log gets a close button and is not transient.
        addLog(log, true, false);
    }
    
    @Deprecated
    public void createLogView(Log log) {
        showLog(log);
    }

    @Deprecated
    public void createLogView(Log log, boolean closeButton) {
        showLog(log, closeButton, false);
    }

    @Deprecated
    public void createLogView(Log log, boolean closeButton, boolean isTransient) {
        showLog(log, closeButton, isTransient);
    }

    public void showLog(Log log) {
        showLog(log, true, false);
    }

    public void showLog(Log log, boolean closeButton) {
        showLog(log, closeButton, false);
    }

    public void showLog(Log log, boolean closeButton, boolean transientView) {
        showLog(log, closeButton, transientView, LogView.Type.Simple);
    }
    
    public void showLog(MemoryLog log) {
        showLog(log, true, false);
    }

    public void showLog(MemoryLog log, boolean closeButton) {
        showLog(log, closeButton, false);
    }

    public void showLog(MemoryLog log, boolean closeButton, boolean transientView) {
        showLog(log, closeButton, transientView, LogView.Type.Simple);
    }

	public void showLog(MemoryLog log, boolean closeButton, boolean transientView, LogView.Type logViewType) {
	    // Under GUI5 each log message becomes a Problem on the current reply, and logView stays
	    // null. Otherwise a simple log is kept in logView for rendering, while an extended log is
	    // shown as a view of its own and is not stored.
	    if(application.hasGui() && application.gui5()) {
            Reply reply = ((Gui5Application)application).getCurrentTransaction();
            for(LogMessage entry : log) {
                Problem p = new Problem(entry, application, getRef());
                reply.addProblem(p);
            }
        } else {
            if(logViewType==LogView.Type.Simple) {
                logView = new SimpleLogView(application, log, closeButton, 600/40);
                logView.setTransient(transientView);
            } else {
                application.show(new ExtendedLogView(application, log, closeButton, null));
            }
        }
	}

	public boolean hasLog() {
		// Under GUI5 the view has a log when the current transaction holds problems for this
		// view's ref.
		if(application.gui5()) {
			return ((Gui5Application)application).getCurrentTransaction().hasProblems(ref);
		}
		return logView!=null;
	}
	
    public void addLog(Log log, boolean closeButton, boolean transientView) {
        // The first log creates the log view and later ones are appended. Under GUI5 logView stays
        // null, so every call goes through showLog again.
        if(logView==null) {
            showLog(log, closeButton, transientView);
        } else {
            logView.append(log, closeButton);
        }
    }
    
    public void addLog(MemoryLog log, boolean closeButton, boolean transientView) {
        if(logView==null) {
            showLog(log, closeButton, transientView);
        } else {
            logView.append(log, closeButton);
        }
    }

	public LogView getLogView() {
		return logView;
	}
    

	/**
	 * This removed the log view again.
	 */
	public void removeLog() {
		logView = null;
	}

	/**
	 * Checks for an EditorGrid on the document or one of its subviews.
	 */
	public boolean hasEditorGrid(boolean isTopLevel) {
		// Looks for any field of the document with the EditorGrid list style, then asks each sub
		// view, passing false so that nested views walk their own components.
		Document document = getDocument();
		if(document!=null) {
			for(DocumentField field : document.getFields()) {
				if(field.getListStyle()==ListStyle.EditorGrid) {
					return true;
				}
			}
		}
        for(View subView : getSubViews(isTopLevel)) {
            if(subView.hasEditorGrid(false)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * This handles unsaved data in the top document and subviews.
	 */
	public boolean hasUnsavedData(boolean isTopLevel) {
	    Document document = getDocument();
	    // Only views that warn about unsaved data and whose document has a datastore take part.
	    // Sub views are checked first, each under its own warn flag, and only then the view's own
	    // document.
	    if(warnUnsavedData && document!=null && document.getDatastore()!=null) {
	        for(View subView : getSubViews(isTopLevel)) {
                if(subView.hasUnsavedData(false)) {
                    return true;
                }
            }
            return document.needSave();
        }
        return false;
    }

    public Collection<View> getSubViews(boolean isTopLevel) {
        Collection<View> subViews = new ArrayList<View>();
        // At the top level under GUI5, the children registered in the commit buffer for this ref
        // are used; a ref whose view cannot be loaded is skipped. Otherwise the ParentComponents
        // are walked recursively, giving a flat list of all nested sub views.
        if(isTopLevel && application instanceof Gui5Application) {
            Gui5Application gui5Application = (Gui5Application)application;
            Set<Gui5Ref> children = gui5Application.getCommitBuffer().getChildren(getRef());
            if(children!=null) {
                for(Gui5Ref ref : children) {
                    Gui5EnabledView view = null;
                    try {
                        view = gui5Application.getView(ref, false);
                        if(view!=null) {
                            subViews.add((View)view);
                        }
                    } catch (BsmException ex) {
                        
                    }
                }
            }
        } else {
            if(_components!=null) {
                Iterator<ViewComponent> e = components().values().iterator();
                while(e.hasNext()) {
                    ViewComponent viewComponent = e.next();
                    View subView = null;
                    if(viewComponent instanceof ParentComponent) {
                        subView = ((ParentComponent)viewComponent).getSubView();
                    }
                    if(subView!=null) {
                        subViews.add(subView);
                        subViews.addAll(subView.getSubViews(false));
                    }
                }
            }
        }
        return subViews;
    }

    public boolean getWarnUnsavedData() {
		return warnUnsavedData;
	}

	public void setWarnUnsavedData(boolean warnUnsavedData) {
		this.warnUnsavedData = warnUnsavedData;
	}

	public Grid<ViewComponent> getComponents() {
		return getComponents("0");
	}

	/**
	 * Returns all view components except tables from the given table.
	 */
	public Grid<ViewComponent> getComponents(String table) {
		// Covers the selected tab only, and leaves out tables. The Grid is keyed by a fresh
		// geometry copy built from each component's size and position.
		Grid<ViewComponent> grid = new Grid<ViewComponent>();
		List<ViewComponent> allComponents = getAll((byte)-1, table);
		for(int i=0; allComponents!=null && i<allComponents.size(); i++) {
			ViewComponent c = allComponents.get(i);
			Geometry geometry = new Geometry(
					c.getColumns(), c.getRows(),
					c.getX(), c.getY());
			if(c.getType()!=7) {
				grid.put(geometry, c);
			}
		}
		return grid;
	}

	/**
	 * Cache of redisplayable tags.
	 */
    public RedisplayableTag getTagFromCache(TagKey cachingKey) {
        // Cache of rendered tags keyed by tab and field name. redisplayComponent reads from it,
        // and reloadColumnConfiguration removes an entry so that the tag is rebuilt.
        if(_redisplayableTags==null) {
            return null;
        }
        return _redisplayableTags.get(cachingKey);
    }

    public void putTagIntoCache(TagKey cachingKey, RedisplayableTag tag) {
        if(_redisplayableTags==null) {
            _redisplayableTags = new LinkedHashMap<TagKey, RedisplayableTag>();
        }
        _redisplayableTags.put(cachingKey, tag);
    }

    /**
     * Loads a rav file.
     * 
     * @param caller
     * @param name
     * @param set
     * @return
     */
    @Deprecated
    protected RapidView getRapidView(Object caller, String name, Set<String> set) {
    	RapidView rapidView = null;
        try {
			// An IOException while reading the rav file is logged and then rethrown as a
			// RuntimeException naming the file.
			rapidView = new RapidView(application, caller, name, set);
		} catch (IOException e) {
			application.log(e);
			throw new RuntimeException("Cannot load rav file: " + name + ". Reason: " + e.getMessage());
		}
		return rapidView;
    }

    
    /**
     * Views are equal only if they have the same class and documents that are identical or share a
     * link. Documents without keys and without a primary key are compared by their views' refs
     * instead. Equal links still count as different while either document is not yet persistent.
     */
    public boolean equals(Object o) {
        Document document = getDocument();
        if(this==o) {
            return true;
        }
        View otherView = (View)o;
        if(!getClass().equals(otherView.getClass())) {
            return false;
        }
        Document otherDocument = otherView.getDocument();
        if(document==null || otherView.getDocument()==null) {
            return false;
        }
        if(document==otherDocument) {
            return true;
        }
        DocumentLink link1 = document.createDocumentLink();
        DocumentLink link2 = otherDocument.createDocumentLink();
        if(link1.getKeyCount()==0 && link2.getKeyCount()==0 && link1.getPrimaryKey()==null && link2.getPrimaryKey()==null) {
            if(J.isNull(ref) || J.isNull(otherView.getRef())) {
                return false;
            } else {
                return J.equal(ref, otherView.getRef());
            }
        }
        if(link1.equals(link2)) {
            if(document.getChangeState().notPersistent() || otherDocument.getChangeState().notPersistent()) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Installs a collection that can be used to store intermediate
     * results and will be removed when the view is finalized.
     * @param name Name of the field
     * @return Full name of collection
     */
    public String createTemporaryCollection(String name) {
        // The name is built from the view's id, so for example id "abc" and name "Hits" give
        // "Temp_abc_Hits". The name is remembered so that finalize can remove the collection.
        String tempCollectionDocLink = "Temp_"+id()+"_"+name;
        if(_temporaryCollections==null) {
            _temporaryCollections = new HashSet<String>();
        }
        _temporaryCollections.add(tempCollectionDocLink);
        return tempCollectionDocLink;
    }

    private String id() {
        // The id is drawn once from the shared static generator and then kept, so getId and
        // temporary collection names stay stable for the life of the view.
        if(_id==null) {
            _id = idGenerator.newId();
        }
        return _id;
    }
    
	/**
	 * Reloads the column configuration of all field components with the given name.
	 * 
	 * @param fieldName
	 */
	public void reloadColumnConfiguration(String fieldName) {
		// Reloads the configuration on every tab where a field component (type 3) with this name
		// is installed. A field shown on two tabs is therefore reloaded twice.
		if(_components==null) {
			return;
		}
		Iterator<Map.Entry<Location,ViewComponent>> i = components().entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<Location,ViewComponent> entry = i.next();
			ViewComponent component = entry.getValue();
			if(component.getType()!=3) {
				continue;
			}
			if(!J.equal(component.getName(), fieldName)) {
				continue;
			}
			Location location = entry.getKey();
			reloadColumnConfiguration(location.getTab(), fieldName);
		}
	}

	/**
	 * Reloads the column configuration of the field and drops its cached tag.
	 * 
	 * @param tabName
	 * @param fieldName
	 */
	public void reloadColumnConfiguration(String tabName, String fieldName) {
	    // Without a template, one is derived from the document on its own datastore, or on the
	    // application's default datastore. The cached tag for this tab and field is dropped so
	    // that the list is rendered again with the new columns.
	    ColumnConfigContainer columnConfigContainer = application.getComponentOfType(ColumnConfigContainer.class);
        Document document = getDocument();
        DocumentTemplate template = document.getTemplate();
        if(template==null) {
            Datastore datastore = document.getDatastore();
            if(datastore==null) {
                datastore = application.getDefaultDatastore();
            }
            template = new DocumentBasedTemplate(document, datastore.getName(), true);
        }
        columnConfigContainer.reloadColumnConfiguration(template, fieldName);
            
        if(_redisplayableTags!=null) {
			_redisplayableTags.remove(new TagKey(tabName, fieldName));
		}
	}

	private ViewController _controller;
	
	public ViewController getController() {
		if(_controller==null) {
			// The controller is created lazily and kept for the life of the view.
			_controller = new ViewControllerImpl(application, this);
		}
		return _controller;
	}

	public String getTileId() {
		return getClass().getName();
	}

	/**
	 * Generic callbacks for various view events.
	 */
	private Map<ViewCallbackType, List<ViewCallback>> _callbacks;
	
    public void addCallback(ViewCallbackType callbackType, ViewCallback viewCallback) {
    	// Several callbacks can be registered per type. fireCallback runs them in the order they
    	// were added and passes this view along.
    	if(_callbacks==null) {
    		_callbacks = new HashMap<ViewCallbackType, List<ViewCallback>>();
    	}
    	List<ViewCallback> callbacksForType = _callbacks.get(callbackType);
    	if(callbacksForType==null) {
    		callbacksForType = new ArrayList<ViewCallback>();
    		_callbacks.put(callbackType, callbacksForType);
    	}
    	callbacksForType.add(viewCallback);
	}
	
	public void fireCallback(ViewCallbackType callbackType) {
		if(_callbacks==null) {
			return;
		}
		List<ViewCallback> callbacksForType = _callbacks.get(callbackType);
		if(callbacksForType!=null) {
			Iterator<ViewCallback> i = callbacksForType.iterator();
			while(i.hasNext()) {
				ViewCallback callback = i.next();
				callback.callBack(callbackType, this);
			}
		}
	}
    
    /**
     * Cache for layouted listviews.
     */
    private Map<ViewComponent, EditListView> _listViewCache;

	/**
	 * Keyed by component, filled through cacheListView, and dropped entirely by redisplay(true) or
	 * clearListViewCache.
	 */
	public EditListView getListView(ViewComponent c) {
		if(_listViewCache==null) {
			return null;
		}
		return _listViewCache.get(c);
	}
	
	public void clearListViewCache() {
		_listViewCache = null;
	}
	
	public void cacheListView(ViewComponent c, EditListView listView) {
		if(_listViewCache==null) {
			_listViewCache = new HashMap<ViewComponent, EditListView>();
		}
		_listViewCache.put(c, listView);
	}

	/**
	 * A local access to all the cached list views.
	 * @return
	 */
	public Collection<EditListView> getListViews() {
		if(_listViewCache==null) {
			// Returns an empty list when nothing is cached, never null.
			return Collections.emptyList();
		}
		return _listViewCache.values();
	}
	
	private String icon;
	
	public String getIcon() {
        // Once found, the icon is cached. It comes from the template or, without a template, from
        // the document's "Icon" property. A null result is looked up again on the next call.
        if(icon!=null) {
            return icon;
        }
	    Document document = getDocument();
        if(document!=null) {
            if(document.getTemplate()!=null) {
                icon = document.getTemplate().getIcon();
            } else {
                Value iconProperty = document.getProperty("Icon");
                icon = iconProperty==null ? null : iconProperty.stringValue();
            }
        }
	    return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public boolean getFocusExpired() {
        return focusExpired;
    }
    
    public void setFocusExpired(boolean focusExpired) {
		this.focusExpired = focusExpired;
	}
    
	public void registerOnReturnAction(String tagId, OnReturnAction onReturnAction) {
		if(_onReturnActions==null) {
			_onReturnActions = new HashMap<String, OnReturnAction>();
		}
		_onReturnActions.put(tagId, onReturnAction);
	}
	
	public OnReturnAction getOnReturnAction(String currentFocusField) {
		if(_onReturnActions==null) {
			return null;
		}
		return _onReturnActions.get(currentFocusField);
	}
	
	public void clearOnReturnActions() {
		_onReturnActions = null;
	}
	    
	/**
	 * When one view has a subview, this not only belongs to the component of the parent view
	 * but also has a direct reference to the parent view.
	 */
	public Gui5EnabledView getParentView() {
		return parentView;
	}
	
	public void setParentView(Gui5EnabledView parentView) {
		this.parentView = parentView;
	}
	
	/**
	 * Get to the topmost view of a subview hierachy.
	 */
	public Gui5EnabledView getTopLevelParent() {
		// Follows parentView links upward until it reaches a view without a parent.
		if(parentView==null) {
			return this;
		}
		return parentView.getTopLevelParent();
	}
	
	private Gui5EnabledView parentView;

	public void setFocusTag(String focusTag) {
		this.focusTag = focusTag;
	}
	
	public String getFocusTag() {
		return focusTag;
	}
	
	
	
	// --- PRIVATE ---

	private Map<TagKey, RedisplayableTag> _redisplayableTags;
	
	/**
	 * Separate generators: idGenerator feeds getId and temporary collection names, and uniqueRef
	 * feeds createUidRef.
	 */
	private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();
	
	private static SimpleFastIdGenerator uniqueRef = new SimpleFastIdGenerator();
	
	private String _id;

	
	
	// --- DEPRECATED STUFF ---
	
	public void setTabsObject(Tabs tabs) {
		this.tabs = tabs;
	}
    
    /**
     * @return true if this view uses gui 4 components
     */
    public boolean getSupportGui4() {
        // True for every GUI level except THREE; the default level FOUR counts as supporting GUI
        // 4.
        return guiLevel!=GuiLevel.THREE;
    }
    
    /**
     * @param supportGui4 true if this view uses gui 4 components
     */
    public void setSupportGui4(boolean supportGui4) {
        // Maps the flag onto guiLevel: true sets FOUR and false sets THREE.
        guiLevel = supportGui4 ? GuiLevel.FOUR : GuiLevel.THREE;
    }
    
	private List<MultiSelect> _multiSelects;
	
	
	
	// --- INSTANCE VARIABLES ---
	
	private Map<String,Object> _dataMap;

	
	private Color backgroundColor, foregroundColor;
	
	private String caption;
	
	private String viewName;
	
	private int componentSpacing = 0;

	private String onInit;
	
	private String onExit;

	private boolean reuseParentTable;
	
    private boolean opaque;
	
	private String viewDefinedTabs;
    
	
	
	// --- IMPLEMENTATION ---
	
	public List<Value> getValues() {
		Document document = getDocument();
		// Represents the view as a single value holding the link of its document, or no values
		// when there is no document.
		if(document!=null) {
			return Collections.singletonList(new Value(document.createDocumentLink()));
		}
		return Collections.emptyList();
	}
	
	private Map<Integer, Boolean> _expandedStates;
	
	public Boolean getExpanded(int row) {
		// Expanded state per row index. Rows never set report null rather than false.
		if(_expandedStates==null) {
			return null;
		}
		return _expandedStates.get(row);
	}

	public void setExpanded(int row, boolean state) {
		if (_expandedStates == null) {
			_expandedStates = new HashMap<Integer, Boolean>();
		}
		_expandedStates.put(row, state);
	}

	@Override
	public String toString() {
		// The document's text is escaped for XSS, so it can be placed in HTML.
		return HtmlUtils.escapeXss(""+this.getDocument());
	}

	private List<Object> references;

	public void keepReference(Object object) {
		// Keeps objects strongly reachable for as long as the view itself is.
		if(references==null) {
			references = new ArrayList<Object>();
		}
		references.add(object);
	}

	public int getComponentSpacing() {
		return componentSpacing;
	}
	
	public void setComponentSpacing(int componentSpacing) {
		this.componentSpacing = componentSpacing;
	}

	public void setName(String name) {
	    viewName = name;    
	}

	public String getOnInit() {
		return onInit;
	}

	public void setOnInit(String action) {
		onInit = action;
	}

	public void setOnExit(String action) {
		onExit = action;
	}

	public String getOnExit() {
		return onExit;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public void setCaption(LocalizeableObject caption) {
        setCaption(caption.toString(application));
    }

    public void setBackgroundColor(Color color) {
		backgroundColor = color;
	}

	public void setForegroundColor(Color color) {
		foregroundColor = color;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setTabs(String tabs) {
	    this.viewDefinedTabs = tabs;
	    // Clearing the cached answer makes hasTabs() check again with the new definition.
	    this.hasTabs = null; // reset!
	}
	
	
    public void setReuseParentTable(boolean reuseParentTable) {
        this.reuseParentTable = reuseParentTable;
    }
	
	public boolean getReuseParentTable() {
	    return reuseParentTable;
	}

    public String getName() {
	    return viewName;
	}
    
    public boolean getOpaque() {
        return opaque;
    }
    
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }
    
	public String getCaption(boolean update) {
		// The caption is refreshed from the document's display name only when update is requested
		// and the document is in the Saved state. The returned text is XSS-escaped.
		if(update) {
			Document document = getDocument();
			if(document.getChangeState()==ChangeState.Saved) {
			    setCaption(document.getDisplayName());
			}
		}
		return HtmlUtils.escapeXss(application, caption);
	}

	public void addLogMessage(LogMessage message, boolean closable, boolean transientView) {
		// Without an existing log view, a new MemoryLog holding just this message is shown.
		// Otherwise the message is appended.
		if(logView==null) {
			MemoryLog log = new MemoryLog(application);
			log.log(message);
			showLog(log, closable, transientView);			
		} else {
			logView.append(message);
		}
	}

	/**
	 * This id is an object id in contrary to the formerly used persistent names.
	 */
	public String getId() { return id(); }

	/**
	 * Registers a MultiSelect which is removed from the pane when the view is finalized.
	 * 
	 * @param multiSelect
	 */
	public void addMultiSelect(MultiSelect multiSelect) {
		if(_multiSelects==null) {
			_multiSelects = new ArrayList<MultiSelect>();
		}
		_multiSelects.add(multiSelect);
	}
	
	/**
	 * The validity of a view with unsaved data.
	 */
	public DocumentValidity getViewValidity() {
		return viewValidity;
	}
	
	public void setViewValidity(DocumentValidity viewValidity) {
		this.viewValidity = viewValidity;
	}

    
    /**
     * This methods provide a cache for short living objects connected to a view.
     */
    @Override
    public <T> void putData(String name, T object) {
        if(_dataMap==null) {
            _dataMap = new HashMap<String, Object>();
        }
        _dataMap.put(name, object);
    }
    
    @Override
    public <T> T getData(String name) {
        if(_dataMap==null) {
            return null;
        }
        return (T)_dataMap.get(name);
    }

	@Override
	public Map<String, Object> getDataCache() {
		return _dataMap;
	}
	
	/**
     * Resets the cache of redisplayable tags.
     */
    public void clearRedisplayableTags() {
        _redisplayableTags = null;
    }

    public Collection<String> getRegions() {
        // "center" is always included, whether or not a table declares it; table regions from all
        // tabs are added.
        Collection<String> regions = new HashSet<String>();
        regions.add("center");
        for(TableComponent component : getAllTables(false).values()) {
            String region = component.getRegion();
            if(region!=null) {
                regions.add(region);
            }
        }
        return regions;
    }

    public boolean hasRegion(String region) {
        return getRegions().contains(region);
    }


	public Map<Location,TableComponent> getAllTables(boolean ofCurrentTabOnly) {
		// Returns tables only (type 7), in installation order, and optionally only those on the
		// selected tab.
		Map<Location,TableComponent> tables = new LinkedHashMap<Location,TableComponent>();
		if(_components==null) {
			return tables;
		}
        final String currentTab = getCurrentTab();
        Set<Map.Entry<Location, ViewComponent>> entrySet = components().entrySet();
        for(Map.Entry<Location, ViewComponent> entry : entrySet) {
			ViewComponent component = entry.getValue();
			Location location = entry.getKey();
			if(component.getType()==7) {
                if(ofCurrentTabOnly) {
                    if(StringUtils.equal(location.getTab(), currentTab, true, true, false)) { // Filter tab
                        tables.put(location, (TableComponent)component);
                    }
				} else {
					tables.put(location, (TableComponent)component);
				}
			}
		}
		return tables;
	}
	
	 /**
     * Returns all ViewComponents, or only those of the current tab.
     * 
     * @return
     */
	public Map<Location,ViewComponent> getAllComponents(boolean onlyCurrentTab) {
	    // When onlyCurrentTab is false, the internal map itself is returned, so changes to it
	    // change the view. The filtered result is a new map.
	    if(_components==null) {
            return Collections.emptyMap();
        }
	    if(!onlyCurrentTab) {
	        return components();
	    }
        Map<Location,ViewComponent> result = new LinkedHashMap<Location,ViewComponent>();
        String currentTab = getCurrentTab();
        Iterator<Map.Entry<Location,ViewComponent>> e = components().entrySet().iterator();
        while(e.hasNext()) {
            Map.Entry<Location,ViewComponent> entry = e.next();
            ViewComponent component = entry.getValue();
            if(onlyCurrentTab) {
                Location location = entry.getKey();
                if(StringUtils.equal(location.getTab(), currentTab, true, true, false)) { // Filter tab
                    result.put(location, component);
                }
            }
        }
        return result;
    }
	
	/**
	 * TODO very dangerous method, when a view has several tabs
	 * 
	 * @param tableName
	 * @return
	 */
	public TableComponent getTable(String tableName) {
		// Resolved through the deprecated get(name): the selected tab first, then the first table
		// with that name on any tab.
		ViewComponent tableComponent = get(tableName);
		return (TableComponent)tableComponent;
	}
	
	public SubViewComponent addSubView(Geometry geometry, View subView, TableComponent table, String tab) {
		return addSubView(geometry, subView, table==null ? null : table.getName(), tab);
	}

    public SubViewComponent addSubView(Geometry geometry, View subView, String table, String tab) {
        // Type code 4 creates a SubViewComponent; the sub view is attached after installation.
        SubViewComponent c = (SubViewComponent)add((byte)4, null, geometry, table==null ? null : table, tab);
        c.setSubView(subView);
        return c;
    }

	private boolean supportNewTabs = false;

	public boolean getSupportNewTabs() {
		return supportNewTabs;
	}

	public void setSupportNewTabs(boolean supportNewTabs) {
		this.supportNewTabs = supportNewTabs;
	}

	/**
	 * Key of the name index. A null tab is stored as "0", so lookups without a tab and components
	 * of untabbed views use the same key.
	 */
	private class ComponentName extends SimpleCompoundKey {

        private ComponentName(String tab, String name) {
            super(tab==null ? "0" : tab, name);
        }

    }

	protected ComponentName createName(String tab, String name) {
        return new ComponentName(tab, name);
    }

	/**
     * The full key.
     * 
     * @param tab
     * @param name
     * @return
     */
    public ViewComponent getFromTab(String tab, String name) {
        // Exact lookup by tab and name, with no search on other tabs.
        if(_componentsByName==null) {
            return null;
        }
        ComponentName componentName = createName(tab, name);
        return componentsByName().get(componentName);
    }

    public String getTabStateId() {
        // The tab selection is stored under the document link's text, or "" when there is no
        // document.
        Document document = getDocument();
        if(document==null) {
            return "";
        }
        return document.createDocumentLink().toString();
    }

    public Integer getInitialTab() {
        // Assumes a ServletApplication, which keeps the selected tab per state id.
        return ((ServletApplication)application).getGuiStateObject().getSelectedTab(getTabStateId());
    }

    public void close() {
        application.close(this);
    }


	public void clearTable(TableComponent table) {
		clearTable(table.getName());
	}
	
	public void clearTable(String tableName) {
		// Removes the components of this table on the selected tab, using the deprecated remove,
		// which also looks on the selected tab first.
		List<ViewComponent> components = getAll((byte)-1, tableName);
		for(ViewComponent component : J.iterable(components)) {
			remove(component);
		}
	}

    public void addCssClass(String className) {
        if(cssClasses==null) {
        	cssClasses = new HashSet<String>();
        }
        cssClasses.add(className);
    }

	private Set<String> cssClasses;

	public Set<String> getCssClasses() {
	    return cssClasses;
    }

	/**
	 * Defaults to FOUR, so getSupportGui4 is true until the level is changed.
	 */
	private GuiLevel guiLevel = GuiLevel.FOUR;

	public GuiLevel getGuiLevel() {
		return guiLevel;
	}

	public void setGuiLevel(GuiLevel guiLevel) {
		this.guiLevel = guiLevel;
	}
	
	private boolean newDocumentView = false;

	public boolean isNewDocumentView() {
		return newDocumentView;
	}

	public void setNewDocumentView(boolean newDocumentView) {
		this.newDocumentView = newDocumentView;
	}

    /**
     * @param fieldName
     * @param tabName
     */
    public void redisplayComponent(String fieldName, String tabName) {
        // Works only for fields whose tag was cached during rendering. Otherwise a warning is
        // logged and nothing is redrawn.
        RedisplayableTag redisplayableTag = getTagFromCache(new TagKey(tabName, fieldName));
        if(redisplayableTag==null) {
            BsmLogger.logger.warn("Component '"+fieldName+"' on tab '"+tabName+"' is not redisplayable.");
        } else {            
            redisplayableTag.redisplay();
        }
    }
    
	/**
     * @param message
     */
    public void show(Message message) {
        showDialog(new ViewDialog(application, message));        
    }
    
	public Value getViewDefinedTabs() {
	    return new Value(viewDefinedTabs);
    }

	/**
	 * A field is visible if any field component with its name is visible.
	 */
	public boolean isFieldVisible(String fieldName) {
		
		// True when at least one FieldComponent with this name, on any tab, is visible.
		Map<Location,ViewComponent> forName = getForName(fieldName);
		boolean visible = false;
		for(ViewComponent viewComponent : forName.values()) {
			if(viewComponent instanceof FieldComponent) {
				if(viewComponent.getVisible()) {
					visible = true;
				}
			}
		}
		return visible;
	}

	/** 
	 * Only for unsaved data debugging
	 */
	public String debugChanged(boolean isTopLevel) {
	    // Starts with the document's own change report and appends the report of each sub view
	    // that still has unsaved data.
	    String debug = getDocument().debugChanged();
	    for(View subView : getSubViews(isTopLevel)) {
            if(subView.hasUnsavedData(false)) {
                debug = debug+"\n"+subView.debugChanged(false);
            }
        }
	    return debug;
	}

	public LifetimeContainer<Callback> getCallbacks() {
		if(_callbacksContainer==null) {
			_callbacksContainer = new SimpleLifetimeContainer<Callback>();
		}
		return _callbacksContainer;
	}
	
	private String extPlugin;
	private String extPluginId;
	
	public String getExtPlugin() { return extPlugin; }
	public void setExtPlugin(String extPlugin) { this.extPlugin = extPlugin; }
	
	public String getExtPluginId() { return extPluginId; }
	public void setExtPluginId(String extPluginId) { this.extPluginId = extPluginId; }

	@Deprecated
	public static boolean allowCreationOf(Document document, String field) {
		return BsmAccessLogic.allowCreateNewDocumentViaField(document, field);
	}

	/**
	 * Check if a link or collection field of this document contains the given document link.
	 */
	public boolean containsDocument(DocumentLink link) {
		Document document = getDocument();
		// Fields whose allowed document type differs from the link's type are skipped. Type 8
		// fields are compared as a single link, and type 7 fields by whether their collection
		// contains the link.
		for(DocumentField field : document.getFields()) {
			String documentType = field.getAllowedDocumentType();
			if(documentType!=null && !documentType.equals(link.getDocumentType())) {
				continue;
			}
			if(field.getType()==8) {
				DocumentLink value = document.documentLinkValue(field.getName());
				if(value!=null && value.equals(link)) {
					return true;
				}
			} else if(field.getType()==7) {
				ValueList values = document.collectionValue(field.getName());
				if(values!=null && values.contains(new Value(link))) {
					return true;
				}
			}
		}
		return false;
	}

	public DocumentLink getExtraContext() { return extraContext; }
	/**
	 * The link is stored in cleaned form.
	 */
	public void setExtraContext(DocumentLink extraContext) { this.extraContext = extraContext.clean(); }
	
	
	
	
	// GUI 5 CONNECTION


	
    private Gui5ViewJson json;
    
    public boolean hasGui5Json() {
        return json==null;
    }
        
    @Override
    public Gui5ViewJson getGui5Json(boolean create) {
        // The JSON holder is created only when create is true, so a call with false may return
        // null.
        if(json==null && create) {
            json = new Gui5ViewJson();
        }
        return json;
    }

    public void setGui5Json(Gui5ViewJson json) {
        this.json = json;
    }
    
    private Gui5Ref ref;
    
    @Override
    public Gui5Ref getRef() {
        return ref;
    }
    
    @Override
    public void setRef(Gui5Ref ref) {
        // A null ref is replaced by a fresh UidRef, so every view ends up with a ref.
        if(J.isNull(ref)) {
            ref = new UidRef();
        }
        this.ref = ref;
    }
    
    /**
     * Defaults to "custom" until setType changes it.
     */
    private String type = "custom";

	@Override
	public String getType() { return type; }

	public void setType(String type) { this.type = type; }

	private Boolean showInTimeline;
	
    /**
     * Nothing is produced unless the view has toolbar components (type 5). The check applies
     * J.isNull to the list getAll returns for the selected tab.
     */
    @Override
    public void createActions(Gui5Application application, Gui5Ref ref, Reply reply) {
        // create: openView, report, print, delete, ...

        if(J.isNull(getAll((byte)5, null))) {
            return;
        }
        
        Flyer flyer = (Flyer)application.getModule("Flyer");
		ViewTag viewTag = null;
		VisualConfig visualConfig = VisualConfig.getInstance(application);
		ConditionManager conditionManager = ConditionManager.getInstance();
		AccessControlList acl = application.getAcl();
		StateFlowManager stateFlowManager = StateFlowManager.getInstance();
		DocumentActionAccessManager documentActionAccessManager = application.getComponentOfType(DocumentActionAccessManager.class);
        CollectionManager collectionManager = application.getCollectionManager();
        boolean dropDownEnabled = true;
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        // The ToolbarTag is built with a fixed "dummyId" and no ViewTag. update() then computes
        // the buttons, extra buttons and menu bar that are read below.
        ToolbarTag toolbarTag = new ToolbarTag(
            getDocument(),
            application,
            "dummyId",
            this,
            viewTag,
            flyer,
            true,
            visualConfig,
            conditionManager,
            acl,
            stateFlowManager,
            documentActionAccessManager,
            application,
            application.getClientId(),
            collectionManager,
            dropDownEnabled,
            folder(),
            directoryService);
        toolbarTag.update();
        
        Values values = reply.getValues();
        Toolbar toolbar = new Toolbar(); 
        // The toolbar is registered in the reply under the given ref before it is filled; later
        // additions go into the same object.
        values.addValue(ref, toolbar);
        
        // buttons
        for(ToolbarAction toolbarAction : toolbarTag.getButtons()) {
            Action action = createAction(application, toolbarAction, true);
            toolbar.addAction(action);
        }
        
        // extra buttons
        Collection<ToolbarAction> extraButtons = toolbarTag.getExtraButtons();
        // A separator is added only before a non-empty group of extra buttons or menus.
        if(!extraButtons.isEmpty()) {
            toolbar.addSeparator();
            for(ToolbarAction toolbarAction : extraButtons) {
                Action action = createAction(application, toolbarAction, true);
                toolbar.addAction(action);
            }
        }
        
        // menus
        MenuBar menuBar = toolbarTag.getMenuBar();
        Collection<Browseable> menus = menuBar.getBrowseable().getChildren();
        if(menus.size()>0) {
            toolbar.addSeparator();            
            for(Browseable browseable : menus) {
                DropMenuModel dropMenu = (DropMenuModel)browseable;
                // Drop menus without top-level entries are skipped, so no empty menus appear.
                if(!dropMenu.getTopChildren().isEmpty()) {
                    Menu menu = toolbar.addMenu();
                    menu.setCaption(dropMenu.getCaption().toString(application));
                    for(Browseable child : dropMenu.getTopChildren()) {
                        createActions(application, dropMenu, child, menu);
                    }
                }
            }
        }
        
        // help
        HelpMenuEntries helpMenuEntries = HelpMenuEntries.getInstance();
        List<HelpMenuEntries.Entry> entries = helpMenuEntries.getEntries(getDocument());
        helpMenuEntries.addMenu(application, toolbar, getRef(), entries);
    }

    private SimpleObjectAdapter<Folder> _folder;

    /**
     * Created lazily; the Flyer and SubFlyer actions reset it, and the next toolbar build creates
     * a new one.
     */
    private SimpleObjectAdapter<Folder> folder() {
        if(_folder==null) {
            _folder = new SimpleObjectAdapter<Folder>();
        }
        return _folder;
    }

    private void createActions(Application application, DropMenuModel dropMenu, Browseable entry, Menu menu) {
        // A ToolbarAction becomes a menu action. Any other Browseable becomes a submenu and
        // recurses over its children in the drop menu.
        if(entry instanceof ToolbarAction) {
            Action action = createAction(application, (ToolbarAction)entry, false);
            menu.addAction(action);
        } else if(entry instanceof Browseable) {
            Menu subMenu = menu.addMenu();
            subMenu.setCaption(entry.getCaption().toString(application));
            subMenu.setIcon(GUI5.iconUrl(entry.getIcon(), false));
            for(Browseable child : dropMenu.getChildrenOf(entry)) {
                createActions(application, dropMenu, child, subMenu);
            }
        } else {
            BsmLogger.logger.fatal("Unknown menu entry type "+entry+" of class "+entry.getClass());
        }
    }

    private Action createAction(Application application, ToolbarAction toolbarAction, boolean iconOnly) {
        // The action string names this view's ref and the toolbar action's name, so performAction
        // gets that name back when the entry is used.
        Action action = new Action(ActionString.viewAction(getRef(), toolbarAction.getName()));
        action.setIcon(GUI5.iconUrl(toolbarAction.getIcon(), false));
        action.setCaption(toolbarAction.getCaption().toString(application));
        action.setConfirm(toolbarAction.getConfirmOnFrontend());
        // Toolbar buttons show only their icon, while menu entries also show their caption.
        if(iconOnly) {
            action.setIconOnly(true);
        }
        return action;
    }
    
    @Override
    public String getCaptionsCategory(String fieldName) {
    	// A non-empty captions category on the field component wins; otherwise the document
    	// field's category is used.
    	FieldComponent fieldComponent = getFieldComponentImpl(fieldName);
    	if(fieldComponent!=null) {
    		String captionsCategory = fieldComponent.getCaptionsCategory();
    		if(J.notEmpty(captionsCategory)) {
            	return captionsCategory;
    		}
    	}
    	return new DocumentBasedField(getDocument(), fieldName).getCaptionsCategory();
    }

    @Override
    public LocalizeableObject getDisplayValue(String fieldName) {
        // The names "_state", "_type", "_description" and "_localvalue", and names starting with
        // "column_" in any case, are computed rather than read from a field. An unknown field name
        // throws.
        if(fieldName.equals("_state")) {
            return getDocument().getStateValue(); 
        }
        if(fieldName.equals("_type")) {
            return Loc.name(getDocument().getType());
        }
        if(fieldName.equals("_description")) {
            return getDocument().getDescription(false);
        }
        if(fieldName.equals("_localvalue")) {
            return getDocument().getDescription(true);
        }
        if(fieldName.toLowerCase().startsWith("column_")) {
            Value columnValue = DocumentUtils.getColumnValue(getDocument(), fieldName, (byte)0);
            return Loc.untranslated(columnValue);
        }
        Document document = getDocument();
        int index = document.getIndex(fieldName);
        if(index==-1) {
            throw new ArrayIndexOutOfBoundsException("Field '"+fieldName+"' not found in document "+document);
        }
        // A field with the "DropDownOptions" property shows the caption of its option. An empty
        // value shows an empty chain.
        if(document.getProperty(index, "DropDownOptions")!=null) {
            Value value = document.getValue(index);
            if(value==null || value.isNull()) {
                return SimpleLocalizeableChain.empty();
            }
            DropDownOptions options = getDropDownOptions(fieldName);
            return Loc.untranslated(options.getCaption(value));
        } else {
            return document.getDisplayValue(index);
        }
    }

	@Override
    public Iterable<String> getFieldNames() {
	    return getDocument().names();
    }
	
	@Override
    public Iterable<String> getRedisplayFieldNames() {
        return getDocument().names();
    }
	
	@Override
	public Value getFieldValue(String fieldName) {
		// Uses the same special names as getDisplayValue, but turns localized texts into plain
		// string Values through makeValue.
		if(fieldName.equals("_state")) {
			return makeValue(getDocument().getStateValue()); 
		}
		if(fieldName.equals("_type")) {
			return makeValue(Loc.name(getDocument().getType()));
		}
		if(fieldName.equals("_description")) {
			return makeValue(getDocument().getDescription(false));
		}
		if(fieldName.equals("_localvalue")) {
			return makeValue(getDocument().getDescription(true));
		}
		if(fieldName.toLowerCase().startsWith("column_")) {
			return DocumentUtils.getColumnValue(getDocument(), fieldName, (byte)0);
		}
		return getDocument().get(fieldName);
	}
    
	@Override
    public Value getFieldProperty(String fieldName, String propertyName) {
	    return getDocument().getProperty(fieldName, propertyName);
	}

	@Override
    public Value getFieldProperty(String fieldName, FieldProperty propertyName) {
	    return getDocument().getProperty(fieldName, propertyName);
	}
	
	@Override
	public Value getProperty(String propertyName) {
		return getDocument().getProperty(propertyName);
	}
	
	private Value makeValue(LocalizeableObject value) {
		// A missing text becomes a Value of type 0 rather than null.
		if(value==null) {
			return new Value((byte)0);
		}
		return new Value(value.toString(getDocument().getApplication()));
	}
	
	@Override
    public ValueList getOptions(String fieldName) {
		// Options come from the document field, with the field component passed in. They are
		// sorted by localized caption unless the field's "Sorting" property is "No".
		FieldComponent fieldComponent = getFieldComponentImpl(fieldName);
    	DocumentField field = new DocumentBasedField(getDocument(), fieldName);
		ValueList options = field.getAvailableValues(getDocument().getApplication(), getDocument(), fieldComponent);
    	if(options!=null) {
    		Value sort = field.getProperty("Sorting");
    		if(sort==null || !sort.stringValue().equals("No")) {
                String captionCategory = field.getCaptionsCategory();
                Comparator<Value> sorting = new LocalizedSorting(application, captionCategory).getComparator(application);
    			options.sort(sorting);
    		}
    	}
    	return options;
    }
	
	@Override
    public DocumentValidity getValidity() {
    	return getDocument().getValidity();
    }
	
	@Override
	public boolean hasField(String fieldName) {
		// Special names count as fields even though the document lacks them.
		return getDocument().has(fieldName) || isSpecialField(fieldName);
	}
	
	/**
	 * The prefix test is case-insensitive; for example, "Column_Total" is special.
	 */
	private boolean isSpecialField(String fieldName) {
		return fieldName!=null && (fieldName.equals("_state") ||
				fieldName.equals("_type") ||
				fieldName.equals("_description") ||
				fieldName.equals("_localvalue") ||
				fieldName.toLowerCase().startsWith("column_"));
	}
	
	public boolean hasOptions(String fieldName) {
		// Special fields never offer options. Otherwise a field offers options when it has a value
		// selection, or when its component has a collection or a query.
		if(isSpecialField(fieldName)) {
			return false;
		}
		boolean hasOptions = new DocumentBasedField(getDocument(), fieldName).hasValueSelection();
		if(!hasOptions) {
		    FieldComponent fieldComponent = getFieldComponentImpl(fieldName);
            if(fieldComponent!=null && (J.notNull(fieldComponent.getCollection()) || J.notNull(fieldComponent.getQuery()))) {
		        hasOptions = true;
		    }
		}
		return hasOptions;
	}
	
	/**
	 * This works also when there are several fields on several tabs with same name. 
     * @param fieldName
     * @return
     */
    public FieldComponent getFieldComponentImpl(String fieldName) {
		// Returns the first FieldComponent in installation order. Other components with the same
		// name, such as a label, are skipped.
		Map<Location,ViewComponent> forNames = getForName(fieldName);
		for(ViewComponent component : forNames.values()) {
			if(component instanceof FieldComponent) {
				return (FieldComponent)component;
			}
		}
		return null;
	}
	
	@Override
	public boolean isDirty(String fieldName) {
		// Names starting with "sel_" never count as changed. Everything else uses the changed flag
		// of the value.
		if(fieldName.startsWith("sel_")) {
			return false;
		}
		return getFieldValue(fieldName).hasChanged();
	}
	
	@Override
	public boolean isFieldEnabled(String fieldName) {
		// Special fields are read-only and always allow an empty value, because they are computed.
		if(isSpecialField(fieldName)) {
			return false;
		}
		return getDocument().isEnabled(fieldName);
	}
	
	@Override
    public boolean isNullAllowed(String fieldName) {
		if(isSpecialField(fieldName)) {
			return true;
		}
		return !getDocument().isRequired(fieldName);
	}
    
	
	/*-- OPERATIONS --*/

	public DocumentSnapshot makeSnapshot() {
	    // No snapshot is taken when change checking is switched off.
	    return getCheckForChanges() ? new DocumentSnapshot(getDocument()) : null;
	}
	
	/**
     * Handles a GUI5 action for this view.
	 */
	public void performAction(Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply) {

		// For "RowAction_" the row action is looked up by the name after the prefix. Commands
		// starting with "actionEvent:" get the "ref" parameter appended: "actionEvent:open" with
		// ref "X" gives "actionEvent:open_X", and "actionEvent:open_" also gives
		// "actionEvent:open_X". The posted selection is applied before the command runs. Errors
		// become Problems.
		if(action.startsWith("RowAction_")) {
			ListConfig listConfig = getListConfig(fieldName);
			String rowActionName = J.after(action, "RowAction_");
			RowAction rowAction = listConfig.getRowAction(rowActionName);
			try {
				String cmd;
				Value entry = params.get("ref");
				if(rowAction!=null) {
					cmd = rowAction.getActionCommand();
					if(J.notNull(entry) && cmd.startsWith("actionEvent:")) {
						cmd = cmd.endsWith("_") ? cmd + entry : cmd + "_" + entry;
					}
					Value selected = params.get("selected");
					if(selected!=null) {
						setSelection(fieldName, selected);
					}
                    application.performViewAction(this, cmd);
				}
			} catch (Exception ex) {
				reply.addProblem(new Problem(ex, application));
			}
		}else if(action.startsWith("GroupAction_")) {
			ListConfig listConfig = getListConfig(fieldName);
			String groupActionName = J.after(action, "GroupAction_");
			GroupAction groupAction = listConfig.getGroupAction(groupActionName);
			try {
				// The command is followed by "groupField=value". For example, command "filter?",
				// group field "State" and parameter "Open" give "filter?State=Open". It runs in
				// the group action's target view.
				application.performViewAction(groupAction.getTargetView(), groupAction.getActionCommand()+listConfig.getGroupField()+"="+params.get("Group"));
			} catch (Exception ex) {
				reply.addProblem(new Problem(ex, application));
			}
		} else if(action.startsWith("FieldAction_")) {
			String fieldActionName = J.after(action, "FieldAction_");
			// The field's actions are searched by the name after "FieldAction_". The first match
			// runs only when it has a command.
			Set<SimpleAction> actions = getDocument().getField(fieldName).getActions();
			SimpleAction actionFound = null;
			for(SimpleAction simpleAction : actions) {
				if(simpleAction.getName().equals(fieldActionName)) {
					actionFound = simpleAction;
					break;
				}
			}
			if(actionFound!=null && J.notNull(actionFound.getActionCommand())) {
				try {
                    application.performViewAction(this, actionFound.getActionCommand());
				} catch (Exception ex) {
					reply.addProblem(new Problem(ex, application));
				}
			}
		} else if (action.startsWith("ListAction_")) {
			String cmd = J.after(action, "ListAction_");
			// For example, "ListAction_Export" becomes "MultiAction_Export", which
			// performListAction turns into a listener method name.
			cmd = "MultiAction_" + cmd;
			performListAction(application, cmd, fieldName);
		}
		else if(action.startsWith("TilesAction_")) {		
		    // The first component of type 21 named after the field on the selected tab handles the
		    // action. Without one, nothing happens.
		    List<ViewComponent> components = getAll((byte)21, fieldName, null);
		    if(!components.isEmpty()) {
		        TilesComponent tiles = (TilesComponent)components.get(0);
		        tiles.handleAction(application, action, params);
		    }
		} else if(action.startsWith("HelpAction_")) {
		    // The URL is the text after "HelpAction_Url_", decoded and returned to the client as a
		    // link to open.
		    String url = J.after(action, "HelpAction_Url_");
		    url = HtmlUtils.decodeReservedCharsInUrl(url);
            reply.getHrefs().add(url);
        } else {		    
            // Any other action is first matched against button names. A match runs the button's
            // own action. A TransactionStoppedException only informs the user and is logged only
            // in debug mode.
            ButtonComponent button = findButton(action);
            if(button!=null) {                
    			try {
    			    application.performViewAction(this, button.getOnAction());
    			} catch(Exception ex) {
    			    Problem problem = new Problem(ex, ref, application);
    				if(ex instanceof TransactionStoppedException) {
    					problem.setSeverity(Severity.Info);
    				}
    				if(!(ex instanceof TransactionStoppedException) || application.isDebug()) {
    					application.log(ex);
    				}
    				reply.addProblem(problem);
    			}    		    
    		} else if(J.equal("Save", action)) {
    			// Save reopens a newly inserted document; SaveNoReopen does not.
    			performSave(application, ref, reply, true, true, isSubView());
    			afterToolbarAction(action);
    		} else if(J.equal("SaveNoReopen", action)) {
    			performSave(application, ref, reply, false, true, isSubView());
    			afterToolbarAction(action);
    		} else if(J.equal("SaveAndClose", action)) {
                // Whether this is an insert must be read before saving, because saving makes the
                // document persistent. The view closes only after a successful save that
                // allowSaveAndClose permits.
                boolean insert = getDocument().getChangeState().notPersistent();
                if(performSave(application, ref, reply, false, true, isSubView()) && allowSaveAndClose()) {
                    Gui5Servlet.close(application, ref, false, false);
                    if(insert && showInTimeline()) {
    		        	application.getDock().touch(ActionString.open(getDocument().createDocumentLink()));
    		        }
                }
                afterToolbarAction(action);
    		} else if(J.equal("Duplicate", action)) {
    			performDuplicate(application, ref, reply);
    			afterToolbarAction(action);
            } else if(J.equal("Reload", action)) {
                Value force = params.get("force");
                // The reload runs when "force" is set or when no unsaved-data prompt was needed.
                // Otherwise RequestAnswer repeats this action with "force" after the user answers.
                if((force!=null && force.booleanValue()) || requestReload(false, false)) {
                    performReload(application, ref, reply);
                }
                afterToolbarAction(action);
            } else if(J.equal("Redisplay", action)) {
                // Closing and showing the view again makes the client rebuild it.
                close();
                application.show(this);
    		} else if(J.equal("Properties", action)) {
    			performProperties(application, ref, reply);
    			afterToolbarAction(action);
    		} else if(J.equal("EditLayout", action)) {
                performEditLayout();  
    			afterToolbarAction(action);
    		} else if(J.equal("Delete", action)) {
    			performDelete(application, ref, reply);
    			afterToolbarAction(action);
    		} else if(J.equal("Print", action)) {
    			performPrint(application, ref, reply);
    		} else if(J.equal("ConfirmDelete", action)) {
    			performConfirmDelete(application, ref, reply);
    		} else if(J.equal("confirm", action)) {
    		    performConfirm(application, fieldName);
            } else if(J.equal("Flyer", action)) {
    		    // Dropping the folder adapter makes the next toolbar build start with a new one.
    		    this._folder = null;
    			Migration.flyer(this);
    			afterToolbarAction(action);
    		} else if(J.equal("SubFlyer", action)) {
    		    this._folder = null;
    			Migration.subFlyer(this);
    			afterToolbarAction(action);
    		} else if(J.equal("RelatedDocuments", action)) {
    			Migration.showRelatedDocuments(this);
    			afterToolbarAction(action);
    		} else if(J.equal("Mail", action)) {
    			performMail(application);
    			afterToolbarAction(action);
    		} else if(J.equal("Forum", action)) {
            	performForum(application, ref, reply);
                afterToolbarAction(action);
            } else if(J.equal("ToClipboard", action)) {
            	performToClipboard(application, ref, reply);
            	afterToolbarAction(action);
            } else if (J.equal("FilterListColumn", action)){
            	performFilterListColumn(application, ref, fieldName, params);            
            } else if (J.equal("FilterList", action)){
            	performFilterList(application, ref, fieldName, params.get("pattern").stringValue(), reply);            
            } else if(J.equal("Copy", action)) {
    			performCopy(application, ref, reply);
    		}else if(J.equal("History", action)) {
    			performHistory(application);
    			afterToolbarAction(action);
    		} else if(J.equal("DeleteHistory", action)) {
    			performDeleteHistory(application);
    			afterToolbarAction(action);
    		}else if(J.equal("RecalculateFigures", action)) {
    			performRecalculateFigures(application);
    			afterToolbarAction(action);
    		} else if(J.equal("ShowFigures", action)) {
    			performShowFigures(application);
    			afterToolbarAction(action);
            } else if(J.equal("AdditionalInformation", action)) {
                performAdditionalInformation(application);
                afterToolbarAction(action);
    		} else if(J.equal("listOpen", action)) {
    			// "isDialog" and "position" are optional parameters and default to false and null.
    			boolean isDialog = params.get("isDialog")!=null && params.get("isDialog").booleanValue();
				String position = null;
				if(params.get("position")!=null) {
					position = params.get("position").stringValue();
				}
    			performListOpen(application, fieldName, params.get("entry"), isDialog, position, reply);
    		} else if(J.equal("selectionChange", action)) {
    		    performSelectionChange(ref, fieldName, params, reply);
            } else if(J.equal("addEntry", action)) {
	    		performAddEntry(application, fieldName);
	            showDetailView(ref, params);
	        } else if(J.equal("remove", action)) {
			    // "cut" chooses the "CutAction" property and otherwise "RemoveAction". A
			    // configured action is dispatched through this method with no parameters; without
			    // one, the built-in removal runs.
			    boolean cut = params.get("cut")!=null && params.get("cut").booleanValue();
			    String removeActionPropertyName = cut ? "CutAction" : "RemoveAction";
			    Value removeAction = getFieldProperty(fieldName, removeActionPropertyName);
			    if(Value.notNull(removeAction)) {
			        performAction(application, removeAction.stringValue(), ref, fieldName, null, reply);
			    } else {
			        performRemove(application, fieldName, cut);
			    }
    		} else if(J.equal("report", action)) {
    			performReport(application, ref, reply, fieldName);                
    		} else if(J.equal("New", action)) {
                performNew(application, fieldName);
                afterToolbarAction(action);
    		} else if(J.equal("EventLog", action)) {
    			performEventLog();
    			showDetailView(ref, params);
    		} else if(J.equal("RunningBallots", action)) {
    			performRunningBallots();
            } else if(J.equal("listToDock", action)) {
                performListToDock(application, reply, fieldName);
            } else if(J.equal("listToOverview", action)) {
            	showDetailView(ref, params);
            } else if(J.equal("closeOverview", action)) {
                // nothing to do
            } else if(J.equal("DeleteDocuments", action)) {
            	performDeleteDocuments(application, fieldName);
            } else if(J.equal("ShowAllStateChanges", action)) {
                Migration.showAllStateChanges(this, StateFlowManager.getInstance());
    	    } else if(J.equal("Help", action)) {
    	    	Migration.showHelp(this);
    	    	afterToolbarAction(action);
            } else if(J.equal("deleteImage", action)) {
            	try {
            		FlyerUtils.removeFieldImage(application, getDocument(), fieldName); 
            	} catch (Exception ex) {
            		application.log(ex);
            		Problem problem = new Problem(ex, ref, application);
            		reply.addProblem(problem);
            	}
            } else if ("renamePortal".equals(action)) {
            	TopBarBookmarks bookmarks = application.getTopBarBookmarks();
            	bookmarks.renamePortal(params.get("ref"), params.get("caption"));
    	    } else if(action.startsWith("USERACTION")) {
    	    	// "USERACTION" and "UserAction_" are both stripped and sent to the same handler.
    	    	action = J.after(action, "USERACTION");
    	    	Migration.performAction(action, false, this, application);
    	    } else if(action.startsWith("UserAction_")) {
    	    	action = J.after(action, "UserAction_");
    	    	Migration.performAction(action, false, this, application);
              } else if(action.startsWith("Referrer_")) {
            	  action = J.after(action, "Referrer_");
        		  MenuBar menubar = null;
        		  // No menu bar is passed to the referrer handler.
        		  Migration.referrer(action, application, getDocument(), menubar);
        		  showDetailView(ref, params);
    	    } else if(action.startsWith("VELOCITYACTION")) {
    	    	action = J.after(action, "VELOCITYACTION");
    	    	Migration.performVelocityTemplate(action, this, application);
              } else if(action.startsWith("AddToCollection_")) {
                  addToCollection(getDocument(), J.after(action, "AddToCollection_"), application);
              } else if(action.startsWith("OnDialogClose")) {
            	  onDialogClose();
            } else {
    			// Anything unmatched is handed to the application as a view action string;
    			// failures become Problems.
    			try {
                    application.performViewAction(this, action);
    			} catch(Exception ex) {
    				reply.addProblem(new Problem(ex, application));
    			}
    		}            
		}
	}

	/**
	 * At least one entry must be selected. The selected links are grouped by "datastore_type", and
	 * one frontend listener is created per group. The method name is the command with its first
	 * letter lowercased and spaces turned into underscores; for example, "MultiAction_Send Mail"
	 * becomes "multiAction_Send_Mail". It is invoked with (List, ContextParameters) for each
	 * group.
	 */
	private void performListAction(Application application, String cmd, String fieldName) {
		ValueList selected = getDocument().collectionValue(fieldName).getSelected();
		if(selected.isEmpty()) {
			showMessage(Loc.error("Please select at least one entry"));
		} else {
			ContextParameters context = new ContextParameters(this);
			// The context keeps the command as it was received, before it is turned into a method
			// name.
			context.put("cmd", cmd);
			context.setSourceField(fieldName);
			// listener method name derived from the command
			cmd = cmd.substring(0, 1).toLowerCase() + cmd.substring(1);
			cmd = cmd.replace(' ', '_');
			Map<String, List<Value>> types = new HashMap<String, List<Value>>();
			Map<String, ExtendedActionListener> listeners = new HashMap<String, ExtendedActionListener>();

			for(Value value : selected) {
				try {
				    String datastore = value.documentLinkValue().getDatastore();
				    String type = value.documentLinkValue().getType();
				    String key = datastore + "_" + type;
					List<Value> list = types.get(key);
					if(list==null) {
						list = new ArrayList<Value>();
						types.put(key, list);
					}
					list.add(value);

					ExtendedActionListener listener = listeners.get(key);
					if(listener==null) {
					    Class<ExtendedActionListener> c = application.getActionListenerManager().getListener(application, datastore, type, ActionListenerManager.ListenerType.Frontend);
					    if(c!=null) {
							try {
							    listener = c.newInstance();
							} catch (Exception e) {
							}
						}
					    listeners.put(key, listener);
					}
				} catch(Exception e) {
				}
			}
			
			for(String key : listeners.keySet()) {
				ExtendedActionListener listener = listeners.get(key);
				List<Value> values = types.get(key);
				Class[] classes = new Class[] {List.class, ContextParameters.class};
				Object[] parameters = new Object[] {values, context};
				try {
					Method method = listener.getClass().getMethod(cmd, classes);
					if(method!=null) {
						method.invoke(listener, parameters);
					}
				} catch (NoSuchMethodException ex) {
					// A listener without the specific method still gets the call through a generic
					// "multiAction" method, with the same arguments.
					if(cmd.startsWith("multiAction_")) {
						try {
							Method multiMethod = listener.getClass().getMethod("multiAction", classes);
							if(multiMethod!=null) {
								multiMethod.invoke(listener, parameters);
							}
						} catch(Exception ex1) {
							application.log(ex1);
						}
					} else {
						application.log(ex);						
					}
				} catch(Exception ex) {
					application.log(ex);
				}
			}
		}
	}
	/**
	 * The target is a "Collection" document in the "Default" datastore with the given id. The
	 * collection is saved only when adding the entry changed it, and open views of it are closed.
	 * Any failure ends in a bubble message instead of an exception.
	 */
	private void addToCollection(Document document, String id, Application application) {
		try {
			DocumentLink link = new DocumentLink("Default", "Collection", new Value(id));
			Document collection = application.load(link);
			ValueList list = collection.collectionValue("Entries");
			list.add(new Value(document), (byte)1);
			if(list.hasChanged()) {
				collection.save(true);
				Set<View> views = application.getViewManager().getViewsForDocument(link);
				for(View view : views) {
					view.close();
				}
				application.bubble(Loc.local("Application", "Entry included"));
			} else {
				application.bubble(Phrase.alreadyExists(Loc.name("Entry")));
			}
		} catch (Exception ex) {
			application.bubble(Loc.local("Application", "Could not include entry"));
		}
	}
	
	public void onDialogClose() {
	}
	
	/**
	 * Shows this view only when the request flagged it as a dialog.
	 */
	private void showDetailView(Gui5Ref ref, Map<String, Value> params) {
		Value isDialog = params.get("isDialog");
		if(isDialog!=null && isDialog.booleanValue()) {
			application.show(this);
		}
	}

	/**
	 * An overview contributes the filtered entries of its search result. Other views use the named
	 * collection field (type 7), with its caption taken from the document or, failing that, from
	 * the "Document" captions. The result is saved as a "Collection" in the default datastore and
	 * put on the personal clipboard.
	 */
	private void performListToDock(Gui5Application application, Reply reply, String fieldName) {
        try {
            CollectionDocument document = null;
            if(this instanceof OverviewView) {
                OverviewView overview = (OverviewView)this;
                SearchResult searchResult = overview.getSearchResult();
            	if(searchResult!=null) {
            		document = new CollectionDocument(application, getName(), searchResult.getFilteredEntries());
            	}
            } else if(fieldName!=null) {
                Value list = getFieldValue(fieldName);
                if(list!=null && list.getType()==7) {
                	int index = getDocument().getIndex(fieldName);
                	String caption = index!=-1 ? getDocument().getCaption(index) : application.getCaption("Document", fieldName);
                    document = new CollectionDocument(application, caption, list.collectionValue());                    
                }
            }
            if(document!=null) {
                document.setDatastore(application.getDefaultDatastore());
                document.setType("Collection");
                document.setTemplate(application.getTemplate("Default", "Collection"));
                document.save(true);
                application.getPersonalClipboard().addAndSave(document);
            }
        } catch(Exception ex) {
            application.show(ex);
        }
    }

	private void performDeleteDocuments(Gui5Application application, String fieldName) {
		final String collectionField = fieldName;

 		// The collection field name is kept in a final variable so that the listener below can
 		// reach it after the dialog closes.
 		ValueList toDelete = getDocument().collectionValue(collectionField).getSelected();
 		if(toDelete.size()>0) {
 			ExtendedActionListener afterDelete = new ExtendedActionListener() {

				@Override
                public void actionPerformed(ActionEvent e) throws Exception {
					// Only "OK" changes the list: each entry the dialog reports as deleted is
					// removed from the field, and the view is redrawn.
					if(e.getActionCommand().equals("OK")) {
						DeleteSelectionDialog dialog = (DeleteSelectionDialog) e.getSource();
						ValueList collection = View.this.getDocument().collectionValue(collectionField);
						ValueList deleted =  dialog.getDeleted();
						for(int i=0; i<deleted.size(); i++) {
							collection.remove(deleted.get(i));
						}
						View.this.redisplay();
					}
				}
 				
 			};
 			ArchiveManagerContainer archives = application.getComponentOfType(ArchiveManagerContainer.class);
 			application.show(new DeleteSelectionDialog(application, afterDelete, toDelete, archives));
 		} else {
 			// Without a selection the user is asked to select entries, and no dialog opens.
 			application.bubble(Phrase.pleaseSelect(Loc.name(2, "Entry")));
 		}
 	}

    protected ButtonComponent findButton(String onAction) {
        // look on the current tab first, then on all tabs
        List<ViewComponent> buttons = getAll((byte)2, onAction, null, getCurrentTab());
        if(buttons!=null && !buttons.isEmpty()) {
            return (ButtonComponent)buttons.get(0);
        }
        List<String> tabNames = new ArrayList<String>();
        Tabs tabs = getTabs();
        if(tabs!=null) {
            for(Tab tab : tabs) {
                tabNames.add(tab.getName());
            }
        }
        for(String tabName : tabNames) {
            buttons = getAll((byte)2, onAction, null, tabName);
            if(buttons!=null && !buttons.isEmpty()) {
                return (ButtonComponent)buttons.get(0);
            }
        }
        return null;
    }
	
	private void performAddEntry(Gui5Application application, String field) {
		// The list configuration's new action takes precedence over the field's "NewAction"
		// property. An error returned by the create call is reported as a Problem, not thrown.
		String newAction = null;
		FieldComponent fieldComponent = getFieldComponentImpl(field);
		if(fieldComponent!=null) {
			ListConfig listConfig = fieldComponent.getListConfig();
			if(listConfig!=null) {
				newAction = listConfig.getNewAction();
			}
		}
		if(newAction==null) {
			Value property = getDocument().getProperty(field, "NewAction");
			if(property!=null && !property.isNull()) {
				newAction = property.stringValue();
			}
		}
		LocalizeableObject error = ListUtils.performCreateNewAction(application, getDocument(), getDocument().getIndex(field), newAction);
		if(error!=null) {
			application.getCurrentTransaction().addProblem(new Problem(error.toString(application), Severity.Error));
		}
	}
	
	private void performRemove(Gui5Application application, String fieldName, boolean cut) {
		Document document = getDocument();

		ValueList values = document.collectionValue(fieldName);
		// Selected entries whose linked document no longer loads are removed from the list first.
		// If nothing else was selected, the method stops there.
		ValueList selected = values.getSelected(false);
		if(!document.isEnabled(fieldName)) {
			return;
		}
		if(!selected.isEmpty()) {
			boolean deleteDocuments = false;
			ValueList broken = new ValueList();
			for(Value value : selected) {
				if(application.loadSilent(value.documentLinkValue())==null) {
					broken.add(value);
				}
			}
			for(Value value : broken) {
				values.remove(value);
				selected.remove(value);
			}
			if(selected.isEmpty()) {
				return;
			}
			Value property = document.getProperty(fieldName, "DeleteDocuments");
			if(property!=null) {
				deleteDocuments = property.booleanValue();
			}
			// With "DeleteDocuments" set and not cutting, the documents themselves go to a delete
			// dialog and the list is left unchanged.
			if(!cut && deleteDocuments) {
				application.show(new DeleteSelectionDialog(application, null, selected, ArchiveManagerContainer.getInstance(application)));
			} else {
				ValueList removeSelected = new ValueList();
				if(selected.size()>0) {
					// When cutting, the clipboard is cleared first. Only entries whose clipboard
					// context allows a cut are moved there and removed; the others stay.
					if(cut) {
						Clipboard clipboard = application.getClipboard();
						clipboard.clear();
						for(Value value : selected) {
							ClipboardContext context = new ClipboardContext(value, document, fieldName, false);
							if(context.allowCut()) {
								clipboard.add(value);
								clipboard.setSource(context);
								removeSelected.add(value);
							} // else keep entry
						}
					} else {
						removeSelected.addAll(selected);
					}
					// The remaining list is a copy in which the entries to remove are selected and
					// then dropped, and the field is set to that copy.
					ValueList remaining = new ValueList(values);
					remaining.select(removeSelected, true);
					remaining.removeSelected();
					document.setValue(fieldName, remaining);
				}
				// Under GUI5, commit buffer entries are dropped for every selected link entry.
				if(application.gui5()) {
				    for(Value element : selected) {
				        if(element.getType()==8) {
				            DocumentLink link = element.documentLinkValue();
				            if(link!=null) {
				                application.getCommitBuffer().remove(new Gui5Ref(link), false);
				            }
				        }
				    }
				}
			}
		}
	}

	private void performListOpen(Gui5Application application, String fieldName, Value value, boolean asDialog, String position, Reply reply) {
        // The configured open action comes from the list configuration, or else from the field's
        // OpenAction property.
        if(J.isNull(value)) {
            return;
        }
        String openAction = null;
        FieldComponent fieldComponent = getFieldComponentImpl(fieldName);
        if(fieldComponent!=null) {
            ListConfig listConfig = fieldComponent.getListConfig();
            if(listConfig!=null) {
                openAction = listConfig.getOpenAction();
            }
        }
        if(openAction==null) {
            Value property = getDocument().getProperty(fieldName, FieldProperty.OpenAction);
            if(J.notNull(property)) {
                openAction = property.stringValue();
            }
        }

        Value fieldValue = getFieldValue(fieldName);

        // The opened entry is recorded as the "currently opened" value, or cleared when it is not
        // found in the list.
        if(fieldValue!=null && fieldValue.getType()==7 && !fieldValue.isNull()) {
            CurrentlyOpenedEntry currentlyOpenedEntry = CurrentlyOpenedEntry.getInstance(application);
            ValueList collection = fieldValue.collectionValue();
            int index = collection.find(value);
            if(index==-1) {
                currentlyOpenedEntry.setCurrentlyOpenedValue(null);
            } else {
                currentlyOpenedEntry.setCurrentlyOpenedValue(collection.get(index));
            }
        }
        View current = application.getCurrentView();
        boolean isNoOperation = "NO_OPERATION".equals(openAction);
        boolean isIntroView = current.getRef().equals(IntroView.REF);
        CommitBuffer commitBuffer = application.getCommitBuffer();
        isIntroView = isIntroView && commitBuffer.isParentOf(current.getRef(), getRef());        
        // The configured action runs instead of opening a view when it is "NO_OPERATION", when
        // this view is the current view, or when the current view is the intro view and is a
        // parent of this view in the commit buffer.
        boolean isActionOverwrite = J.notNull(openAction) && (isNoOperation || current==this || isIntroView);
        if(isActionOverwrite) {
            // Perform the configured open action instead of opening a new view
            try {
                application.performViewAction(openAction);
            } catch(Exception ex) {
                application.show(ex);
            }
        } else {
            try {
                // Values starting with "+." stand for new documents and open nothing.
                if(value.toString().startsWith("+.")) {
                    // New document, nothing to open
                } else {
                    DocumentLink link = new DocumentLink(value.toString());
                    Document document = null;
                    // A view already open for the link is reused, and its document is used for the
                    // access check. Access below 2 is refused.
                    Gui5EnabledView view = application.getView(new Gui5Ref(link), false);
                    if(view!=null) {
                        document = view.getDocument();
                    } else {
                        document = application.getDocument(link);
                    }
                    if(document.getAccess()<2) {
                        throw new AccessException(new LocalizedString("Application", "AccessDenied"));
                    }
                    if(asDialog) {
                        application.showDialog(application.createDocumentView(document), true);
                    } else {
                        // The new view is added at the end, and starts on the tab named by the
                        // field's "InitialTab" property when it is set.
                        Reply.ShowOptions context = new Reply.ShowOptions();
                        context.addToEnd = true;
                        Value property = getDocument().getProperty(fieldName, "InitialTab");
                        if(Value.notNull(property)) {
                            context.initialTab = property.stringValue();
                        }
                        if(view==null) {
                            view = application.createDocumentView(document);
                        }
                        application.show(view, reply, context);
                    }
                }
            } catch(Exception ex) {
                application.show(ex);
            }
        }
    }

    protected void performSelectionChange(Gui5Ref ref,String fieldName, Map<String, Value> params, Reply reply) {	    
    }

    protected ListConfig getListConfig(String fieldName) {
	    // Looks up the list configuration through findListConfig, without buttons.
	    FieldComponent fieldComponent = getFieldComponentImpl(fieldName);
		Field field = new DocumentFieldWrapper(getDocumentField(fieldName));
		ListConfig listConfig = findListConfig(fieldComponent, field, getDocument(), fieldName, null);
		return listConfig;
	}
	
	/**
	 * The configuration is taken, in order, from the field component, the field, the field's
	 * "List" property, or a template-based configuration. Its list actions are then filtered by
	 * the ACL and written back into the same configuration object, so a component's configuration
	 * keeps the filtered list.
	 */
	public static ListConfig findListConfig(FieldComponent fieldComponent, Field field, Document currentDocument, String fieldName, Buttons buttons) {
	    ListConfig listConfig = null;
	    if(fieldComponent!=null && fieldComponent.getListConfig()!=null) {
            listConfig = fieldComponent.getListConfig();
        } else {
            listConfig = field.getListConfig();
            if(listConfig==null && currentDocument!=null) {
                Value listProperty = currentDocument.getProperty(fieldName, "List");
                if(J.notNull(listProperty)) {
                    listConfig = ListConfig.parseProperty_List(listProperty);
                }
            }
            if(listConfig==null && currentDocument!=null) {
                listConfig = new TemplateBasedListConfig(currentDocument, fieldName, buttons);
            }
        }
	    if(listConfig!=null && currentDocument!=null) {
	        Application application = currentDocument.getApplication();
	        boolean isCollection = currentDocument instanceof CollectionDocument;
	        List<ListAction> allowedActions = new ArrayList<ListAction>();
	        for(ListAction action : listConfig.getListActions()) {
	            String actionName = "MultiAction_" + action.getName();
	            // An action enabled per list needs its name to appear in the field's "MultiAction"
	            // property and a field-level ACL entry. Other actions, and any action inside a
	            // collection document, need a template-level entry. Both checks use "MultiAction_"
	            // plus the action name.
	            if(action.isEnabledPerList() && !isCollection) {
	                Value property = currentDocument.getProperty(fieldName, "MultiAction");
	                if(property!=null && property.stringValue().contains(action.getName())) {
	                    DocumentFieldActionKey key = new DocumentFieldActionKey(currentDocument.getType(), fieldName, actionName);
	                    if(application.getAcl().enabledOrNull(key, true)) {
                            allowedActions.add(action);
                        }
	                }
	            }
	            if(!action.isEnabledPerList() || isCollection) {
                    DocumentActionKey key = new DocumentActionKey(action.getTargetTemplate(), actionName);
                    if(application.getAcl().enabledOrNull(key, true)) {
                        allowedActions.add(action);
                    }
	            }
	        }
	        listConfig.setListActions(allowedActions);
	    }
		return listConfig;
	}
	
    /**
     * The list comes from the view addressed by ref. An active filter replaces it with its
     * filtered entries. When the system property "bsm.report.UseSelectedEntries" is set, the list
     * is further limited to the selected entries, keeping the list's order.
     */
    private void performReport(Gui5Application application, Gui5Ref ref, Reply reply, String fieldName) {
		try {
			Gui5EnabledView view = application.getView(ref, false);
			if(view!=null) {
				ReportManager reportManager = ReportManager.getInstance(application);
				ValueList collection = view.getFieldValue(fieldName).collectionValue();
				ValueList selected = collection.getSelected();
				if (filteredLists.containsKey(fieldName)){
					SearchResult filter = filteredLists.get(fieldName);
					collection = filter.getFilteredEntries();
				}
				boolean useSelectedEntries = Value.toBoolean(System.getProperty("bsm.report.UseSelectedEntries", "false"));
				if (useSelectedEntries && !selected.isEmpty()) {
					ValueList result = new ValueList();
					for(Value value: collection) {
						if(selected.contains(value)) {
							result.add(value);
						}
					}
					collection = result;
				}
				CollectionDocument documents = new CollectionDocument(application, view.getDocument().getCaption(fieldName), collection);
				View reportSelectionView = reportManager.createReportSelectionView(documents);
				application.show(reportSelectionView);
			}
		} catch (Exception ex) {
			application.show(ex);
		}
	}

	private void performToClipboard(Gui5Application application,Gui5Ref ref, Reply reply) {
		// Adds an open action for this ref to the dock as a favourite.
		application.getDock().addSuperFavorite(ActionString.open(ref));
	}

	/**
	 * On first use for a field, a SearchResult is built over the field's current list and kept.
	 * Later calls filter the same object again. Errors are only logged.
	 */
	private void performFilterListColumn(Gui5Application application,Gui5Ref ref, String fieldName, Map<String, Value> params) {
		try {

			Gui5EnabledView view = application.getView(ref, false);
			ValueList list = view.getFieldValue(fieldName).collectionValue();
			
			SearchResult filter = null;
			if (!filteredLists.containsKey(fieldName)){
                CollectionDocument collection = new CollectionDocument(application, fieldName, list);
                filter = new SearchResult(collection);				
				filteredLists.put(fieldName, filter);				
			}
			filter = filteredLists.get(fieldName);
			filter.filterListColumn(application, params);
		} catch (Exception ex) {
			application.log(ex, "Action: FilterListColumn (Gui5Servlet)");
		}		

	}

	/**
	 * A null pattern removes the filter. A new filter gets the field's captions category unless
	 * "AutoTranslate" is false, limits its search to the grid's columns, and by default searches
	 * only displayed fields. An existing filter is filtered again with that limit always on.
	 */
	private void performFilterList(Gui5Application application,Gui5Ref ref,String field, String filter, Reply reply) {

		Value value = getFieldValue(field);
		SearchResult filteredList = filteredLists.get(field);
		if (filter==null){
			filteredLists.remove(field);
		}else if (filteredList==null){			
			if (value != null) {
				ValueList entries = value.collectionValue();
                CollectionDocument collection = new CollectionDocument(application, "filtered list for "+field, entries);
				filteredList = new SearchResult(collection);
				Value autoTranslate = getFieldProperty(field, "AutoTranslate");
				Value captionsCategory = null;
				if(autoTranslate==null || autoTranslate.booleanValue()) {
					captionsCategory = getFieldProperty(field, "CaptionsCategory");
				}
				if (captionsCategory != null) {
					filteredList.setCaptionsCategory(captionsCategory.stringValue());
				}

				List<String> displayedFields =getGridColumns(field);
				filteredList.setDisplayedFields(displayedFields);
				boolean searchDisplayedFieldsOnly = Value.toBoolean(System.getProperty("bsm.gui5.list.filter.SearchDisplayedFieldsOnly", "1"));
				filteredList.filter(filter, searchDisplayedFieldsOnly, application);

				filteredLists.put(field, filteredList);

			}
		}else{
			filteredList.filter(filter, true, application);
		}
		if (filteredList!=null) {
			// With a null pattern the full entry list is sent; otherwise the filtered entries are
			// sent, as JSON under this view's ref.
			Value list = new Value(filter!=null ? filteredList.getFilteredEntries() : filteredList.getEntries());
			com.cyteto.v20.gui.gui5.protocol.Value jsonValue = JSONMaker.createJSON(this, field, list, reply, getRef(), getGridColumns(field), getGridData(field));
			reply.getValues().addValue(getRef(), jsonValue);
		}
	}

	@Override
    public void resetFilteredList(String field) {
		filteredLists.remove(field);
	}

	private void performCopy(Gui5Application application, Gui5Ref ref,Reply reply) {
		Migration.copy(this, application);
	}

	private void performDuplicate(Gui5Application application, Gui5Ref ref, Reply reply) {
		Migration.createDuplicate(this, application);
	}

	private void performConfirm(Gui5Application application, String fieldName) {
		Migration.confirmValue(this, getDocument(), fieldName);
	}
	
	private void performHistory(Gui5Application application) {
		Migration.showHistory(this, application);
	}

	private void performDeleteHistory(Gui5Application application) {
	    final Document document = getDocument();
	    LocalizedString question = Phrase.reallyDelete(Loc.name("History").toString(application));
        // History is deleted only when the user answers YES.
        BSM.answer(application, question, new AnswerListener() {

            @Override
            public void afterAnswer(BSM.Answer answer) {
                if(answer==BSM.Answer.YES) {
                    Migration.deleteHistory(document);
                }                
            }
	        
	    }, BSM.Answer.YES, BSM.Answer.NO);
	}
	
	private void performEventLog() {
		Migration.eventLog(getDocument());
	}
	
	private void performRunningBallots() {
		Migration.runningBallots(getDocument());
	}
	
	private void performRecalculateFigures(Gui5Application application) {
		Migration.recalculateFigures(application, getDocument(), true, true);
	}
	
	private void performShowFigures(Gui5Application application) {
		Migration.showFigures(getDocument());
	}
	
	private void performAdditionalInformation(Gui5Application application) {
	    Migration.showAdditionalInformation(application, this);
	}
	
	private void performNew(Gui5Application application, String fieldName) {
		Document document = getDocument();
		// The field's "NewAction" property, if set, is passed to the creation handler together
		// with the field's index.
		int index = document.getIndex(fieldName);
		String newAction = null;
		if(document!=null && index!=-1 && document.getProperty(index, "NewAction")!=null) {
			newAction = document.getProperty(index, "NewAction").stringValue();
		}
		Migration.createNew(application, this, document, index, newAction);
	}
	
	private void performMail(Gui5Application application) {
		Migration.mail(application, getDocument());
	}

	private void performForum(Gui5Application application, Gui5Ref ref, Reply reply) {
		try {
			ForumUtils.openForum(this);
		} catch (Exception ex) {
			reply.addProblem(new Problem(ex, application));
		}
	}

	/**
	 * Problems of this view and of its children are cleared, and its pending changes are dropped
	 * from the commit buffer before the document reloads. A datastore error during reload is
	 * ignored, because the view is reopened either way.
	 */
	private void performReload(Gui5Application application, Gui5Ref ref, Reply reply) {
	    clearProblems(reply, ref);
	    application.getCommitBuffer().remove(ref);
	    try {
	    	getDocument().reload();
	    	getDocument().setValidity(null);
	    } catch(DatastoreException ex) {
	    	// ignored, the view is reopened anyway
	    }
	    reopen(application, reply);
	}
	
	private void afterToolbarAction(String action) {
	    Migration.afterToolbarAction(this, action);
	}	
	
	public void clearProblems(Reply reply, Gui5Ref ref) {
	    // Children are taken from the commit buffer, so problems of nested row and sub views are
	    // cleared too.
	    Set<Gui5Ref> children =((Gui5Application)application).getCommitBuffer().getChildren(ref);
	    Gui5Servlet.clearProblems(ref, reply, children);
	}
	
	private void performProperties(Gui5Application application, Gui5Ref ref, Reply reply) {
	    application.show(new DocumentProperties(application, getDocument(), false).getView());
	}

	/**
	 * An IOException from the layout editor becomes a RuntimeException naming this view.
	 */
	private void performEditLayout() {
        try {
            LayoutUtils.editLayout(this);
        } catch(IOException ex) {
            throw new RuntimeException("could not create layout for view '"+this+"'", ex);
        }
	}

	/**
	 * @param isSubView Subviews do not update captions since the parent view has already done this during
	 * save of the hierarchy.
	 */
	@Override
    public boolean performSave(Gui5Application application, Gui5Ref ref, Reply reply, boolean reopen, boolean saveSubViews, boolean isSubView) {
		// The layout id is read before saving so that checkForLayoutChange can compare it
		// afterwards. Dirty field names are also collected up front, before the save clears their
		// changed flags.
		String oldLayoutId = getLayoutId();
		clearProblems(reply, ref);
		boolean success = false;

		List<String> dirtyFields = new ArrayList<String>();
		Iterator<String> i = getFieldNames().iterator();
		while(i.hasNext()) {
		    String fieldName = i.next();
		    if(isDirty(fieldName)) {
		        dirtyFields.add(fieldName);
		    }
		}
	    // Whether this is an insert is fixed before saving. Inserts with reopen=true get a fresh
	    // view; everything else only refreshes its caption.
	    boolean insert = getDocument().getChangeState().notPersistent();
	    boolean reopened = false;
		SaveView saveView = new SaveView(this, reply, ref, isSubView);
		if(Migration.saveView(saveView, saveSubViews)) {
			success = true;
			// After updating an existing document, each field that was dirty is sent back with
			// dirty=false so that the client clears its change marks.
			if(!insert) {
    		    Values values = reply.getValues();
    		    i = dirtyFields.iterator();
    		    while(i.hasNext()) {
                    String fieldName = i.next();
                    Value value = getFieldValue(fieldName);
                    com.cyteto.v20.gui.gui5.protocol.Value jsonValue = new com.cyteto.v20.gui.gui5.protocol.Value();
                    jsonValue.name = fieldName;
                    jsonValue.dirty = false;
                    // String collections with DefaultType STRING are sent without value.
                    Value property = getFieldProperty(fieldName, "DefaultType");
                    // Collections whose "DefaultType" is "STRING" are sent without a value, only
                    // as a cleared dirty flag.
                    boolean bulkloadStringCollection = getDocumentField(fieldName).getType()==7 && property!=null && property.stringValue().equals("STRING");
                    if(!bulkloadStringCollection) {
                        property = getFieldProperty(fieldName, "SubType");
                        jsonValue.value = JSONMaker.value2json(value, property);
                    }
                    values.addValue(ref, jsonValue);                    
                }
			}
			if(insert && reopen) {
			    reopen(application, reply);
			    reopened = true;
			} else {
			    Refs.updateCaption(this);
			}
		} else if(getDocument().needSave()) {
			Gui5Application.updateEditable(this);
		}
        // Layout checks and clipboard back-link handling run only for the top-level view, after a
        // successful save.
        if(!isSubView && success) {
            Migration.checkForLayoutChange(oldLayoutId, this);
            application.getClipboard().checkBackLinks(this);
            application.getClipboard().showMessage(this, application);
        }
        // After a reopen the new view reports its own validity, so it is sent here only when no
        // reopen happened.
        if(!reopened) {
    		DocumentValidity validity = getDocument().getValidity();
            if(validity!=null) {
                Gui5Servlet.replyWithValidity(application, ref, validity, reply);
            }
		}
        if(!isSubView && !insert && showInTimeline()) {
            application.getDock().touch(ActionString.open(ref));
        }
		return success;
	}
	
	private void performDelete(Gui5Application application, Gui5Ref ref, Reply reply) {
		// Handing the archives to the delete flow lets it offer archive choices.
		Migration.delete(this, ArchiveManagerContainer.getInstance(application));
	}

	private void performPrint(Gui5Application application, Gui5Ref ref, Reply reply) {
		// We delegate this view creating job to ViewUtils.
		ViewUtils.printDocument(this);
    }
	
	private void performConfirmDelete(Gui5Application application, Gui5Ref ref, Reply reply) {
	    // The document is deleted into the default archive of its datastore. Errors become
	    // Problems, but the view is closed and removed from the dock in every case.
	    ArchiveManagerContainer archives = ArchiveManagerContainer.getInstance(application);
	    String archiveName = archives.getDefault(getDocument().getDatastoreName()).getName();
        try {
            getDocument().delete(archiveName);
        } catch(DatastoreException ex) {
            reply.addProblem(new Problem(ex, application));
        } catch(AccessException ex) {
            reply.addProblem(new Problem(ex, application));
        } catch(ApplicationException ex) {
            reply.addProblem(new Problem(ex, application));
        }
        ActionString action = ActionString.open(ref);
        application.getDock().remove(action);
	    reply.close(ref);
	}

	@Override
    public void setFieldValue(String fieldName, Value value) {
		// The value is written to the document and then confirmed, which runs the same
		// confirmation path as the "confirm" action.
		getDocument().set(fieldName, value);
		Migration.confirmValue(this, getDocument(), fieldName, true);
	}

	/**
	 * All entries are deselected first, then each selected string found in the list is selected
	 * again. Strings not found are ignored, and unreadable JSON items are logged and skipped.
	 */
	@Override
    public void setSelection(JSONValue value) {
		ValueList entries = getDocument().collectionValue(value.getName());
		if (entries != null) {
		    entries.selectAll(false);
			JSONArray selected = (JSONArray)value.getValue();
			if(selected!=null) {
			    for(int i=0; i<selected.length(); i++) {
			        try {
			            String selectedEntry = selected.getString(i);
    			        int index = entries.find(new Value(selectedEntry));
    			        if(index!=-1) {
    			            entries.select(index, true);
    			        }
			        } catch (JSONException ex) {
			            BsmLogger.log(ex);
			        }
    			}
			}
		}
	}
	
	/**
	 * Accepts either a collection of values or a single value. The selection always starts empty,
	 * so a null value deselects everything.
	 */
	private void setSelection(String field, Value selected) {
		ValueList entries = getDocument().collectionValue(field);
		if (entries != null) {
		    entries.selectAll(false);
		    if(J.notNull(selected)) {
		        if(selected.getType()==7) {
		            for(Value value : selected.collectionValue()) {
        		        int index = entries.find(value);
        		        if(index!=-1) {
                            entries.select(index, true);
        		        }
		            }
		        } else {
                    int index = entries.find(selected);
                    if(index!=-1) {
                        entries.select(index, true);
                    }
		        }
		    }
		}		
	}

	public void setShowInTimeline(Boolean showInTimeline) { this.showInTimeline = showInTimeline; }

    /**
     * UID refs always appear in the timeline. Other views follow the explicit flag, or else
     * whether their document is persistent.
     */
    @Override
	public boolean showInTimeline() {
	    return getRef().isUIDRef() ? true : (showInTimeline!=null ? showInTimeline : getDocument().getChangeState().isPersistent());
	}
	
	@Override
    public boolean showToDock() {
        // An explicit timeline flag shows the view in the dock. Otherwise only persistent
        // documents go there, unless their "ShowToClipboard" property is false.
        if(showInTimeline!=null && showInTimeline) {
            return true;
        }
	    if(getDocument().getChangeState().isPersistent()) {
	        Value property = getDocument().getProperty("ShowToClipboard");
	        return property==null || property.booleanValue();
	    }
	    return false;
	}
	
	@Override
    public void validate() {
	    getDocument().validate();
	}
	
	private boolean showAsList = false;

	@Override
    public boolean getShowAsList() {
        return showAsList;
    }
    
    public void setShowAsList(boolean showAsList) {
        this.showAsList = showAsList;
    }
    private boolean pinned = false;
    
    @Override
    public boolean getPinned() { return pinned; }
    
    private boolean instantPinned = false;
    private Double pinnedWidth;
    private String position;

    @Override
    public boolean getInstantPinned() { return instantPinned; }
    
    @Override
    public Double getPinnedWidth() { return pinnedWidth; }
    
    @Override
    public void setPinned(boolean pinned) { this.pinned = pinned; }

    @Override
    public void setPinned(boolean pinned, boolean instantPinned, Double pinnedWidth) {
        this.pinned = pinned;
        this.instantPinned = instantPinned;
        this.pinnedWidth = pinnedWidth;
    }

    @Override
    public String getPosition() { return position; }

    @Override
    public void setPosition(String position) { this.position = position; }

    public static Gui5Ref createUidRef() {
        Gui5Ref uidRef = new Gui5Ref(uniqueRef.newId());
        return uidRef;
    }

    private boolean allowRedisplay = true;

    public boolean getAllowRedisplay() { return allowRedisplay; }

    public void setAllowRedisplay(boolean allowRedisplay) { this.allowRedisplay = allowRedisplay; }

    @Override
    public Gui5EnabledView createEditRowView(NewDocumentLink newLink, boolean newRow) {
        Document editRowDocument = null;
        String fieldName = newLink.getField();
        if(!newRow) {
            editRowDocument = newLink.checkDocument();
            if(editRowDocument==null) {
                ValueList collection = getDocument().get(fieldName).collectionValue();
                if(newLink.getIndex()<collection.size()) {
                    editRowDocument = collection.get(newLink.getIndex()).documentLinkValue().checkDocument();
                }
            }
        }
        if(editRowDocument==null) {
            editRowDocument = createEditRowDocument(newLink);
        }
        Gui5EnabledView editRowView = createEditRowView(fieldName, editRowDocument);
        editRowView.setParentView(this);
        editRowView.setRef(new Gui5Ref(newLink));
        editRowView.getViewChangeState().setCheckpoint();
        return editRowView;
    }
    
    /**
     * The row view is named after the document type and looks up its listener, unless the system
     * property "bsm.gui5.useActionListenerInRowView" is false or the type is "undefined".
     * Unsaved-data warnings are on unless the document's "WarnUnsavedData" property says
     * otherwise.
     */
    protected Gui5EnabledView createEditRowView(String fieldName, Document editRowDocument) {        
        View view = new View(editRowDocument);
        String type = editRowDocument.getType();
        if(Value.toBoolean(System.getProperty("bsm.gui5.useActionListenerInRowView", "true")) && type!=null && !type.equals("undefined")) {
            view.setName(type);
            view.findActionListener();
        }
        Value warnUnsavedData = editRowDocument.getProperty("WarnUnsavedData");
        view.setWarnUnsavedData(warnUnsavedData==null ? true : warnUnsavedData.booleanValue());
        return view;
    }
    
    /**
     * Creates the document of a new row for the given field.
     * 
     * @param newLink Got the datastore, type and field
     * @return document
     */
    protected Document createEditRowDocument(NewDocumentLink newLink) {
        // A freshly created row is marked unchanged, so an empty new row does not count as unsaved
        // data.
        Document row = getDocument().createNew(newLink.getField());
        if(row.getChangeState()==ChangeState.New) {
            row.setUnchanged();
        }
        return row;
    }
    
    /**
     * The list style of a collection field, taken from the field component if it defines one.
     */
    @Override
    public ListStyle getListStyle(String fieldName) {
        // Only collection fields (type 7) have a list style. A style set on the field component
        // overrides the document field's style.
        Document document = getDocument();
        if(!isSpecialField(fieldName) && document.has(fieldName) && document.getType(fieldName)==7) {
        	ListStyle listStyle = new DocumentBasedField(document, fieldName).getListStyle();
        	FieldComponent fieldComponent = getFieldComponentImpl(fieldName);
        	if(fieldComponent!=null) {
        		ListStyle fieldListStyle = fieldComponent.getListStyle();
            	if(fieldListStyle!=null) {
            		listStyle = fieldListStyle;
            	}
        	}
        	return listStyle;
        }        
        return null;
    }
    
    /**
     * "*" is removed from a copy, so the caller's list is not changed.
     */
    @Override
    public void getValues(Gui5Application application, Gui5Ref ref, List<String> fields, Reply reply) throws JSONException {
    	// drop the field "*" from the requested fields.

    	if(fields.contains("*")) {
    		fields = new ArrayList<String>(fields);
    		fields.remove("*");
    	}
    	
        JSONMaker.formatValuesForGui5(application, this, ref, fields, reply);
    }

    @Override
    public DocumentField getDocumentField(String name) {
        return getDocument().getField(name);
    }

    @Override
    public DocumentTemplate getTemplate(String name) {
        return getDocument().getTemplate();
    }

    @Override
    public DropDownOptions getDropDownOptions(String name) {
        // The "DropDownOptions" property names a class that is created with a (View, String)
        // constructor. If that fails, the error is logged and DefaultDropDownOptions is used.
        Value property = getDocument().getProperty(name, "DropDownOptions");
        if(property!=null && !property.isNull()) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends DropDownOptions> c = (Class<? extends DropDownOptions>)Class.forName(property.stringValue());
                Class<?>[] types = new Class<?>[] { View.class, String.class }; 
                return c.getConstructor(types).newInstance(this, name);
            } catch(Exception ex) {
                BsmLogger.log(ex);
            }
        }
        return new DefaultDropDownOptions(this, name);
    }

    public void tuneFieldComponent(FieldComponent fieldComponent) {
    }

    /**
     * Carries out the user's answer to the unsaved-data prompt. DISCARD and SAVE continue, and any
     * other answer leaves the view as it is. When SAVE leaves unsaved data behind, the reload or
     * close is abandoned.
     */
    private class RequestAnswer implements AnswerListener {

        private View context;
        private String action;

        public RequestAnswer(View context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        public void afterAnswer(BSM.Answer answer) {
            if(answer==BSM.Answer.DISCARD || answer==BSM.Answer.SAVE) {
                if(action.equals("Reload")) {
                	boolean reload = true;
                    Gui5Application gui5Application = (Gui5Application)application;
                    Reply reply = gui5Application.getCurrentTransaction();
                    Map<String, Value> params = new HashMap<String, Value>();
                    if(answer==BSM.Answer.SAVE) {
                        context.performAction(gui5Application, "Save", context.getRef(), "*", params, reply);
                        if(context.hasUnsavedData(true)) {
                        	reload = false;
                        }
                    }
                    if(reload) {
                    	// "force" makes the Reload branch of performAction skip the prompt, so the
                    	// user is not asked twice.
                    	params.put("force", new Value(true));
                    	context.performAction(gui5Application, "Reload", context.getRef(), "*", params, reply);
                    }
                } else if(action.equals("Close")) {
                	boolean close = true;
                    Gui5Application gui5Application = (Gui5Application)application;
                    if(answer==BSM.Answer.SAVE) {
                        Reply reply = gui5Application.getCurrentTransaction();
                        Map<String, Value> params = new HashMap<String, Value>();
                        context.performAction(gui5Application, "Save", context.getRef(), "*", params, reply);
                        if(context.hasUnsavedData(true)) {
                        	close = false;
                        }
                    }
                    if(close) {
                    	// The close goes through Gui5Servlet for this view's ref.
                    	Gui5Servlet.close(gui5Application, context.getRef(), true, true);
                    }
                }
            }
        }
    }
    
    /**
     * The prompt appears only if the application property "WarnUnsavedData" is true and the view
     * has unsaved data. In addition, the action must be Reload with the "RequestReload" system
     * property true, or always must be set. Showing the prompt returns false, so the caller stops
     * and RequestAnswer finishes the action later.
     */
    private boolean request(String action, boolean always, boolean withSave) {
        boolean check = false;
        if(action.equals("Reload")) {
            check = Value.toBoolean(System.getProperty("RequestReload", "false"));
        }
        boolean warnUnsavedData = false;
        if(application.hasSystemProperty("WarnUnsavedData")) {
            warnUnsavedData = application.getSystemProperty("WarnUnsavedData").booleanValue();
        }
        if((check || always) && warnUnsavedData && hasUnsavedData(true)) {
            LocalizedString message = getUnsavedDataMessage();
            // With the "debugUnsaved" system property set to "1", or in a develop build, the list
            // of changed fields is appended to the prompt.
            if(System.getProperty("debugUnsaved", "0").equals("1") || BsmVersion.getDevelop()) {
                message.append("\n\n", Loc.untranslated(debugChanged(true)));
            }
            BSM.Answer[] options = new BSM.Answer[] { BSM.Answer.DISCARD, BSM.Answer.BACK };
            if(withSave) {
            	options = new BSM.Answer[] { BSM.Answer.DISCARD, BSM.Answer.SAVE, BSM.Answer.BACK };
            }
            BSM.answer(application, message, new RequestAnswer(this, action), options);
            return false;
        }
        return true;
    }
    
    public boolean requestReload(boolean always, boolean withSave) {
        return request("Reload", always, withSave);
    }
    
    @Override
    public boolean requestClose(boolean isLogout) {
        // Closing always checks for unsaved data, but never offers SAVE as an option.
        return request("Close", true, false);        
    }
    
    protected LocalizedString getUnsavedDataMessage() {
         return Loc.system("Unsaved data");
    }
    
    private boolean closeOnLogout = true;

    @Override
    public boolean getCloseOnLogout() {
        return closeOnLogout;
    }
    
    @Override
    public void setCloseOnLogout(boolean closeOnLogout) {
        this.closeOnLogout = closeOnLogout;
    }

    private boolean recreatable = false;

    @Override
    public boolean getRecreatable() {
        return recreatable;
    }
    
    @Override
    public void setRecreatable(boolean recreatable) {
        this.recreatable = recreatable;
    }

    private ViewCreator creator;

    public ViewCreator getCreator() { return creator; }

    public void setCreator(ViewCreator closable) { this.creator = closable; }

    private boolean doNotShow = false;

    @Override
    public boolean doNotShow() {
        return doNotShow;
    }

    public void setDoNotShow(boolean doNotShow) { this.doNotShow = doNotShow; }

    @Override
    public Gui5EnabledView createNewInstance(Gui5Ref newRef) throws MalformedDocumentLinkException, DataNotFoundException {
    	// A view rebuilt for a new ref returns this same instance.
    	return this;
    }

	private String cssStyle;

	@Override
	public String getCssStyle() {
		return cssStyle;
	}

	public void setCssStyle(String cssStyle) {
		this.cssStyle = cssStyle;
	}	
	
	/**
	 * If a new view cannot be created, the error is shown and the old instance is used again.
	 */
	protected View createNewInstanceForReopen() {
        try {            
            return application.createDocumentView(getDocument());
        } catch(ApplicationException ex) {
            showError(ex, ex.getLocalizedMessage(application));
            return this;
        }
	}
	
	@Override
	public void reopen(Gui5Application application, Reply reply) {
	    // The old ref is closed in the reply and removed from the global data view and the commit
	    // buffer before the new view is shown. A UID ref also updates its dock entry, since the
	    // new view keeps the same ref.
	    reply.close(getRef());
	    Gui5EnabledView newView = createNewInstanceForReopen();
        OpenViews.afterViewCreation((View)newView, null);
	    CommitBuffer buffer = application.getCommitBuffer();
        buffer.removeChild(GlobalDataView.REF, getRef());
        buffer.remove(getRef());
		if(getRef().isUIDRef()) {
        	application.getDock().update(ActionString.open(getRef()));
        }
        try {
            application.show(newView, reply);
        } catch(ApplicationException ex) {
            reply.addProblem(new Problem(ex, application));
        } catch (JSONException ex) {
            reply.addProblem(new Problem(ex, application));
        }
	}

	private Map<String, List<String>> gridColumnsForFields;

	@Override
	public List<String> getGridColumns(String fieldName) {
		// Column names per list field, used by performFilterList to choose the fields it searches
		// and shows.
		return gridColumnsForFields == null ? null : gridColumnsForFields.get(fieldName);
	}

	@Override
	public void setGridColumns(String fieldName, List<String> gridColumns) {
		if(gridColumnsForFields==null) {
			gridColumnsForFields = new LinkedHashMap<String,List<String>>();
		}
		gridColumnsForFields.put(fieldName, gridColumns);
	}
	
    private Map<Location, ViewComponent> components() {
        // Created on first write, in insertion order, which getForName and getAll follow.
        if(_components==null) {
            _components = new LinkedHashMap<Location, ViewComponent>();
        }
        return _components;
    }
    
    private Map<ComponentName, ViewComponent> componentsByName() {
        if(_componentsByName==null) {
            _componentsByName = new LinkedHashMap<ComponentName, ViewComponent>();
        }
        return _componentsByName;
	}

    public String describe() {
        // Prefers the caption, then the view name, then the ref. A UID ref is prefixed with the
        // class name, and without any of these only the class name is returned.
        if(caption!=null) {
            return caption;
        }
        if(viewName!=null) {
            return viewName;
        }
        if(ref!=null) {
            if(ref.isUIDRef()) {
                return getClass().getSimpleName()+"_"+ref.toString();
            } else {
                return ref.toString();
            }
        } else {
            return getClass().getSimpleName();
        }
    }

    private boolean checkForChanges = true;

    @Override
    public boolean getCheckForChanges() { return checkForChanges; }
    
    @Override
    public void setCheckForChanges(boolean check) { checkForChanges = check; } 
    
    private Map<String, GridData> gridDatas;
    
    @Override
    public GridData getGridData(String fieldName) {
        // Grid data per list field, passed along with the filtered list JSON.
        return gridDatas==null ? null : gridDatas.get(fieldName);
    }

    @Override
    public void setGridData(String fieldName, GridData gridData) {
        if(gridDatas==null) {
            gridDatas = new LinkedHashMap<String,GridData>();
        }
        gridDatas.put(fieldName, gridData);
    }
    
    private String layoutId;
    
    /**
     * Extra HTML snippets per key, kept for the page that renders this view.
     */
    private Map<String,String> htmlIncludes = new HashMap<String,String>();
    
    public String getLayoutId() { return layoutId; }
    
    public void setLayoutId(String layoutId) { this.layoutId = layoutId; }
    
    public void setLogView(LogView logView) { this.logView = logView; }
    
    public ValueList getSelected(String fieldName) {
        // Returns the selected entries of a collection field, or null when the field has no
        // collection.
        ValueList list = getFieldValue(fieldName).collectionValue();
        return list!=null ? list.getSelected() : null;
    }
    
    public void setActionListener(Closure<?> c) {
        setActionListener(new ClosureActionListener(c));
    }
    
    public void addHtmlInclude(String key, String includes) {
        htmlIncludes.put(key, includes);
    }
    
    public Map<String,String> getHtmlIncludes() {
        return htmlIncludes;
    }

    /**
     * Can be overidden for views with SaveAndNew type of buttons
     * @return
     */
    public boolean allowSaveAndClose() {
        // Save-and-close needs a valid document, no non-GUI5 dialog and a top-level view. Warnings
        // block it only when the system property "SaveAndCloseSkipWarnings" is set to false.
        return getDocument().isValid() && getDialog()==null && !isSubView() && 
            (Value.toBoolean(System.getProperty("SaveAndCloseSkipWarnings", "true")) || !getDocument().hasWarnings());
    }
    
    public boolean isSubView() {
        // A view counts as a sub view only when its listener is a SubViewComponent. Row views
        // linked through setParentView alone do not count.
        return viewListener instanceof SubViewComponent;
    }
    
    public Set<String> getClasses() {
        if(classes==null) {
            classes = new HashSet<String>();
        }
        return classes;
    }

    @Override
    public ViewChangeState getViewChangeState() {
        // Created lazily and tied to this view. createEditRowView sets its checkpoint right after
        // creating a row view.
        if(viewChangeState==null) {
            viewChangeState = new ViewChangeState(this);
        }
        return viewChangeState;
    }
    
}
