/*
 * Builds a document view's component tree from a Layout and, for gui5, also fills the view's JSON
 * structures with tabs, fieldsets, rows, labels and fields. install reads document properties,
 * creates the Tabs through createTabs, then visits each tab: it selects the tab, adds toolbar and
 * tab-strip components, and hands the tab's field rows to installClassic (one nested grid) or
 * installWithTables (one table per fieldset, plus JSON). Both variants filter each FieldRow
 * through getVisibleFields and place captions with createLabel; installWithTables places fields
 * with installField, and installClassic does so for rows with several fields. The static
 * autoFocusField and the shared Value objects rowMain and hasFocusFields carry state between these
 * calls. Each tab must be selected before its variant runs, because the variants read the selected
 * tab's name.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.bsm.api.action.CommandType;
import com.cyteto.bsm.api.gui.FieldTooltipPosition;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.gui.Colors;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.Views;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListAction;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.gui5.protocol.FieldSet;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Row;
import com.cyteto.v20.gui.gui5.protocol.Tab;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.EmptyComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.FocusableComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.TabsComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.referencedoc.ReferenceDoc;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the one piece of state is autoFocusField. darkRed, used for required
 * captions, is not declared here, so it comes from the implemented interfaces.
 */
public class ViewFactory implements Colors, Views {

	/**
	 * If autoFocus is true, then the first enabled field is set to focus
	 * unless another field has explicitly the focus property set to true
	 */
	private static FocusableComponent autoFocusField = null;
	
	/**
	 * Installs the layout into the view
	 */
	public static void install( final Layout layout,
			final Document document,
			final View view,
			boolean createJson ) {
		
		// When gui5 is active and the view has no ref, a UidRef is attached so that the later
		// json.getStructures().getView(ref, true) calls have a key; the fatal log entry records
		// the fallback. Outside gui5 the ref may stay null.
		Gui5Ref ref = view.getRef();
		if ( ref==null && view.getApplication().gui5() ) {
			// if view is not referenced, we set the default UID ref here.
			ref = new UidRef();
			view.setRef( (ref) );
			BsmLogger.logger.fatal( "No ref for view, using default UID (" + view.getClass() + ")" );
		}
		
		view.setType( "document" );

		Gui5ViewJson json = null;
		// json stays null unless createJson is set, and a Tab JSON object is only built when both
		// json and tabs exist.
		if ( createJson ) {
			json = view.getGui5Json( true );
		}
		
		// Only documents that have a template and are stored in an XMLDatastore get a structure
		// check, with both flags true, before the layout is read.
		if ( document.getTemplate() != null && document.getDatastore() != null && document.getDatastore() instanceof XMLDatastore ) {
			document.checkStructure( true, true );
		}
		DocumentTemplate template = document.getTemplate();
		// The rest of the method, and getVisibleFields through template.hasValue, use the template
		// without a null check, so a document without one gets a DocumentBasedTemplate built from
		// itself.
		if ( template==null ) {
			template = new DocumentBasedTemplate( document, null, false );
		}
		
		Value gui4Property = document.getProperty( "Gui4" );
		// A Gui4 property with boolean value false lowers the view to GuiLevel.THREE and turns off
		// new tabs. This runs before newTabs is computed, so it also forces the classic tab
		// handling below.
		if ( J.notNull(gui4Property) && (! gui4Property.booleanValue()) ) {
			view.setGuiLevel( GuiLevel.THREE );
			view.setSupportNewTabs( false );
		}

		Value showInTimelineProperty = document.getProperty( "ShowInTimeline" );
		if ( J.notNull(showInTimelineProperty) ) {
			view.setShowInTimeline( showInTimelineProperty.booleanValue() );
		}
		
		// The LayoutType property changes the passed Layout object itself; strings other than
		// MultiColumn and SingleColumn leave its type as it was.
		Value typeProperty = document.getProperty( "LayoutType" );
		if ( J.notNull(typeProperty) ) {
			if ( typeProperty.stringValue().equals( "MultiColumn" ) ) {
				layout.setType( LayoutType.MultiColumn );
			}
			else if ( typeProperty.stringValue().equals( "SingleColumn" ) ) {
				layout.setType( LayoutType.SingleColumn );
			}
		}
		
		// Always false here, so every getColor call from this install takes the theme-colour
		// branch rather than white and shaded stripes.
		boolean alternate = false;
		final Application application = view.getApplication();
		final VisualConfig visual = VisualConfig.getInstance( application );
		// newTabs mode puts the toolbar once into a NORTH table, adds no tab strip and lets
		// rowMain keep growing across tabs. The classic mode repeats toolbar and strip for each
		// tab.
		boolean newTabs = application.gui4() && view.getSupportNewTabs();
		
		Value warnUnsavedData = document.getProperty( "WarnUnsavedData");
		// With no WarnUnsavedData property the view warns by default.
		view.setWarnUnsavedData( warnUnsavedData==null ? true : warnUnsavedData.booleanValue() );
		
		Tabs tabs = null;
		// createTabs can return null when no tab order exists and gui5 is off, so tabs may still
		// be null even if the layout says it has tabs.
		if ( layout.getHasTabs() || application.gui5() ) {
			tabs = createTabs( view, document, template, layout );
			view.setTabsObject( tabs );
		}
		
		boolean withToolbar = layout.getShowStandardToolbar();
		// Captions are marked required only when the ShowRequiredFields system property is true.
		// The JVM property RequiredFieldsBold, default "0", only adds bold on top of that.
		boolean showRequiredFields = application.getSystemProperty( "ShowRequiredFields", Value.create( false ) ).booleanValue();
        boolean showRequiredFieldsBold = Value.toBoolean( System.getProperty( "RequiredFieldsBold", "0" ) );
        
		view.setName( document.getType() );
		view.setCaption( document.getDisplayName() );
		view.setLayoutId( layout.getId() );
		view.findActionListener();
		
		Color theme = visual.getThemeDefault();
		Color dark = visual.getThemeDark();
		Color tabsColor = visual.getTabsBackgroundColor();
		tabsColor = tabsColor==null ? theme : tabsColor;
		if ( view.getOpaque() ) {
			view.setBackgroundColor( Color.white );
		}
		
		// Without tabs the loop runs once with tabs null, and the variants then use the tab name
		// "All".
		int tabCount = tabs==null ? 1 : tabs.getTabCount();

		int startrow = layout.getYOffset();
		// A mutable Value rather than an int, so the variants can advance the outer grid row that
		// install also advances for toolbars and tab strips.
		Value rowMain = new Value( startrow );
		for ( int t=0; t<tabCount; ++t ) {

			if ( tabs!=null ) {
				if ( newTabs ) {
					// In newTabs mode with more than one tab, the tab named "All" gets no content
					// and no JSON tab. The index t is still used for the region name, so grids
					// keep their original tab positions.
					if ( tabs.size()>1 ) {
						if ( tabs.getTab(t).getName().equals( "All" ) ) {
							// skip the All tab
							continue;
						}
					}
				}

				// Must come before the variant call, because installClassic and installWithTables
				// read tabs.getSelectedTabName().
				tabs.select( t );
				
			}
			
			// for gui5, instantiate Tab object
			Tab tabJson = null;
			// For gui5 each visited tab gets a JSON Tab with the tab's caption, registered under
			// the tab's name in the view structure for ref. A non-null tabJson later forces
			// installWithTables.
			if ( json!=null && tabs!=null ) {
				com.cyteto.v20.gui.tabs.Tab viewTab = tabs.getTab( t );
				tabJson = new Tab( viewTab.getCaption() );
				json
					.getStructures()
					.getView( ref, true )
					.addTab( viewTab.getName(), tabJson );
			}
			
			// In classic mode every tab starts again at the layout's Y offset, so each tab's
			// toolbar, strip and grid use the same outer rows.
			if ( !newTabs ) {
				rowMain = new Value( startrow );
			}
			
			if ( newTabs ) {
				// The NORTH toolbar is only added while visiting index 0, so it is added at most
				// once. The component returned by view.add is cast to ToolbarComponent.
				if ( t==0 && withToolbar ) {
					// Add toolbar
					TableComponent northTable = view.addTable( "NorthTable", new Geometry( 3, 1, 0, rowMain.intValue() ) );
					northTable.setRegion( View.Region.NORTH );
					northTable.setWidth( "100%");
					ToolbarComponent toolbar = (ToolbarComponent)view.add( (byte) 5, new Geometry(), northTable );
					toolbar.setBackgroundColor( dark );
					toolbar.setOpaque( true );
					rowMain.setValue( rowMain.intValue()+1 );
				}
			}
			else {
				// Classic mode adds a toolbar spanning three columns for every tab and moves
				// rowMain one row down.
				if ( withToolbar ) {
					ToolbarComponent toolbar = (ToolbarComponent)view.add( (byte) 5, new Geometry( 3, 1, 0, rowMain.intValue() ), (String)null );
					toolbar.setBackgroundColor( dark );
					toolbar.setOpaque( true );
					rowMain.setValue( rowMain.intValue()+1 );
				}
			}

			if ( ! newTabs ) {
				if ( tabs!=null ) {
					// Classic tab strip: one per tab, below the toolbar, coloured with the tabs
					// colour or, when none is configured, the theme default.
					TabsComponent tabsComponent = (TabsComponent)view.add( (byte) 6, new Geometry( 3, 1, 0, rowMain.intValue() ), (String)null );
					tabsComponent.setBackgroundColor( tabsColor );
					tabsComponent.setOpaque( true );
					rowMain.setValue( rowMain.intValue()+1 );
				}
			}
		
			// Each tab's grid is named from its index by BorderView.tabTableName.
			String regionGridName = BorderView.tabTableName( t );
			// installClassic is used only when the layout is not MultiColumn and no JSON tab
			// exists. For example, a SingleColumn layout built with createJson and tabs still goes
			// to installWithTables.
			if ( layout.getType() != LayoutType.MultiColumn && tabJson==null ) {
				installClassic( layout,
						document,
						view,
						template,
						visual,
						tabs,
						newTabs,
						withToolbar,
						application,
						showRequiredFields,
						showRequiredFieldsBold,
						alternate,
						regionGridName,
						rowMain,
						theme,
						dark );
			}
			else {
				installWithTables( layout,
						document,
						view,
						template,
						visual,
						tabs,
						newTabs,
						withToolbar,
						application,
						showRequiredFields,
						showRequiredFieldsBold,
						alternate,
						regionGridName,
						rowMain,
						theme,
						dark,
						tabJson,
						json,
						ref );
			}
		}

		// After the loop the last visited tab is selected, so the layout's initial tab, or tab 0,
		// is selected again.
		if ( tabs!=null ) {
			String initialTab = layout.getInitialTab();
			if ( initialTab!=null ) {
				tabs.select( initialTab );
			}
			else {
				tabs.select( 0 );
			}
		}

		view.setNewDocumentView( layout.isNewDocumentLayout() );
		
	}
	
	
	/**
	 * Sets the list config's group field from the first column marked grouped, and only when the
	 * config has no group field yet. A null config or null columns leaves everything unchanged.
	 * Example: columns a, b(grouped), c(grouped) give group field "b".
	 */
	private static void setListConfigGroupFromListColumns( 
			com.cyteto.v20.gui.cgi.list.ListConfig listConfig, ListColumns listColumns ) {
		if ( listColumns==null || listConfig==null ) {
			return;
		}
		if ( listConfig.getGroupField()!=null ) {
			return;
		}

		Iterator iterator = listColumns.iterator();
		while ( iterator.hasNext() ) {
			ListColumn listColumn = (ListColumn) iterator.next();
			if ( listColumn.isGrouped() ) {
				listConfig.setGroupField( listColumn.getName() );
				return;
			}
		}
	}
	
	/**
	 * Takes properties from the template and overwrites
	 * the values in the given list config.
	 * Attention: mutates the provided list config!
	 */
	private static void overrideListConfigFromTemplate(
			com.cyteto.v20.gui.cgi.list.ListConfig listConfig, 
			Document document, 
			String fieldName ) {
		
		if ( listConfig==null ) {
			return;
		}
		// The field is read without a null check, so fieldName must name a field of the document.
		DocumentField field = document.getField( fieldName );
		
		// set action names
		if ( J.isEmpty( listConfig.getNewAction() ) ) {
			// The three action names are taken from the template field only when the J.isEmpty
			// check on the config's current name passes, so names already set in the config win.
			Value property
					= field.getProperty( "NewAction" );
			if ( J.notNull( property ) ) {
				listConfig.setNewAction( property.stringValue() );
			}
		}
		if ( J.isEmpty( listConfig.getOpenAction() ) ) {
			Value property
					= field.getProperty( "OpenAction" );
			if ( J.notNull( property ) ) {
				listConfig.setOpenAction( property.stringValue() );
			}
		}
		if ( J.isEmpty( listConfig.getFindAction() ) ) {
			Value property
					= field.getProperty( "FindAction" );
			if ( J.notNull( property ) ) {
				listConfig.setFindAction( property.stringValue() );
			}
		}
		
		// set other properties
		Value property;
		// The remaining four properties overwrite the config whenever the template field defines
		// them.
		property
				= field.getProperty( "DeleteDocuments" );
		if ( J.notNull( property ) ) {
			listConfig.setDeleteDocuments( property.booleanValue() );
		}
		
		property
				= field.getProperty( "SortableColumns" );
		if ( J.notNull( property ) ) {
			listConfig.setSortableColumns( property.booleanValue() );
		}
		
		property
				= field.getProperty( "OrderRows" );
		if ( J.notNull( property ) ) {
			listConfig.setOrderRows( property.booleanValue() );
		}
		
		property
				= field.getProperty( "OrderRowsColumn" );
		if ( J.notNull( property ) ) {
			listConfig.setOrderRowsColumn( property.stringValue() );
		}
		
		// add rows actions from template:
		
		List<String> actionNames = new ArrayList<>();
		
		// Row actions already in the config block template row actions with the same name. For
		// example, a config action "Print" keeps the template's "Print" from being added.
		for ( RowAction action : listConfig.getRowActions() ) {
			actionNames.add( action.getName() );
		}
		
		for ( RowAction action : FieldUtils.getRowActions( field ) ) {
			if ( ! actionNames.contains( action.getName() ) ) {
				listConfig.addRowAction( action );
			}
		}
		
		// add list actions from template:
		
		for ( ListAction action : listConfig.getListActions() ) {
			// List action names are appended to the same list as the config's row action names, so
			// a template list action is also skipped when a config row action has its name.
			// Template row actions added above are not in the list.
			actionNames.add( action.getName() );
		}
		
		for ( ListAction action : FieldUtils.getListActions( field, document.getApplication() ) ) {
			if ( ! actionNames.contains( action.getName() ) ) {
				listConfig.addListAction( action );
			}
		}
		
	}
	
	/**
	 * Returns false if a figure is specified and
	 * the figureAvailability is none or report
	 */
	private static boolean figureVisible( Document document, String fieldName ) {
		
		// Only a field that has a Figure property and a FigureAvailability property of NONE or
		// REPORT is hidden. Every other combination, including a missing availability, counts as
		// visible.
		Value figureName = document.getProperty( fieldName, "Figure" );
		if ( figureName!=null && !figureName.isNull() ) {
		
			Value figureAvailabilityName = document.getProperty( fieldName, "FigureAvailability" );
			if ( figureAvailabilityName!=null && !figureAvailabilityName.isNull() ) {
				
				try {
					// An availability name that forName cannot resolve raises
					// ClassNotFoundException, which is handled below by treating the field as
					// visible.
					FigureAvailability figureAvailability = FigureAvailability.forName( figureAvailabilityName.stringValue() );
					
					if ( figureAvailability==FigureAvailability.NONE
							|| figureAvailability==FigureAvailability.REPORT ) {
						
						return false;
					}
				}
				catch ( ClassNotFoundException e ) {
					
					// can't determine the figure, then it's more likely to be visible than invisible
					return true;
				}
				
			}
		}
		
		return true;
	}
	
	/**
	 * @param grid
	 *           The table that contains caption and all actions.
	 */
	private static void createLabel( View view,
			String fieldName,
			int row,
			LocalizedString caption,
			String tooltip,
			boolean fullwidth,
			int allColumns,
			int captionColumns,
			int shade,
			Color shaded1,
			boolean alternate,
			boolean requiredField,
			Style style,
			List<SimpleAction> actions,
			TableComponent grid,
			VisualConfig visualConfig,
			Row rowJson,
			Application application,
			String rawHtml ) {
		
		// The caption cell is captionColumns wide, or allColumns wide for full-width rows, in the
		// given row of grid.
		Geometry geometry = new Geometry( fullwidth ? allColumns : captionColumns, 1, 0, row );
		
		TableComponent table = grid;
		// When the row has actions, a nested LabelTable_<fieldName> takes the caption cell, and
		// the label and a buttons table are placed inside it instead of directly in grid.
		if ( actions.size()>0 ) {
			table = view.addTable( "LabelTable_" + fieldName, geometry, grid );
			getColor( table, shade, shaded1, alternate, !fullwidth, visualConfig );
			geometry = new Geometry( fullwidth ? allColumns : 1, 2, 0, 0 );
		}
		
		ViewComponent c = view.addLabel( geometry, caption, table );
		((LocalizeableComponent)c).setAutoTranslate( false );
		// Colours use captionColumn = !fullwidth, so in theme mode a normal caption gets the dark
		// theme and a full-width caption gets the default theme. Required captions are then
		// recoloured dark red.
		getColor( c, shade, shaded1, alternate, !fullwidth, visualConfig );
		if ( requiredField ) {
			c.setForegroundColor( darkRed );
		}
		
		if ( tooltip!=null ) {
			c.setToolTip( tooltip );
		}
		
		// In gui5 mode the label and its actions also go into the row JSON, so the component tree
		// and the JSON are both built from the same call.
		if ( rowJson!=null ) {
			rowJson.addLabel( caption.toString( application ), tooltip, requiredField, style, rawHtml, actions, view.getRef(), application );
		}
		
		if ( actions.size()>0 ) {
			
			// Full-width captions put the buttons two cells to the right of the label. Otherwise
			// they go on a new line under the label.
			if ( fullwidth ) {
				geometry = geometry.next().next();
			}
			else {
				geometry = geometry.newLine();
			}
			
			String buttonsTable = "ButtonsTable_" + fieldName;
			c = view.addTable( buttonsTable, geometry, table );
			((TableComponent)c).setComponentSpacing( 2 );
			
			getColor( c, shade, shaded1, alternate, !fullwidth, visualConfig );
			
			Geometry buttonGeometry = new Geometry( 1 ,1, 0, 0 );
			for ( SimpleAction action : actions ) {
				
				// Icon file name: no icon gives "perform_b1_lightgray_22.gif", and icon "save"
				// gives "save_b1_lightgray_22.gif".
				String icon = action.getIcon()==null ? "perform_b1_lightgray_22.gif" : action.getIcon() + "_b1_lightgray_22.gif";
				String commandLine = action.getActionCommand();
				
				// Commands that parse as velocitylink are rendered as a velocity component from
				// the parsed command. All others become buttons whose tooltip is the localized
				// caption, or the action name when there is no caption.
				ActionCommand command = ActionCommand.parse( commandLine );
				if ( command.getType() == CommandType.velocitylink ) {
					c = view.addVelocity( buttonGeometry, null, command.getCommand(), buttonsTable );
				}
				else {
					String toolTip = action.getName();
					LocalizedString locStr = action.getCaption();
					if ( locStr != null )
						toolTip = locStr.toString( view.getApplication() );
					c = view.addButton( buttonGeometry, null, icon, toolTip, commandLine, buttonsTable );
				}
				
				getColor( c, shade, shaded1, alternate, !fullwidth, visualConfig );
				
				// Buttons are placed left to right, one cell each, in the ButtonsTable.
				buttonGeometry = buttonGeometry.next();
			}
		}

	}
	
	/**
	 * In alternate mode the background alternates by index: even gives white, odd gives the shaded
	 * colour, so with shade 3 it is shaded. Otherwise caption columns get the dark theme and data
	 * cells the default theme.
	 */
	private static void getColor( ViewComponent c,
			int index,
			Color shaded,
			boolean alternate,
			boolean captionColumn,
			VisualConfig visualConfig ) {
			
			if ( alternate ) {
				if ( (index%2)==0 ) {
					c.setBackgroundColor( Color.white );
				}
				else {
					c.setBackgroundColor( shaded );
				}
			}
			else {
				if ( captionColumn ) {
					c.setBackgroundColor( visualConfig.getThemeDark() );
				}
				else {
					c.setBackgroundColor( visualConfig.getThemeDefault() );
				}
			}
		}
	
	
	public static Tabs createTabs(
			View view,
			Document document,
			DocumentTemplate template,
			Layout layout ) {
		
		Tabs tabs;
		
		// Precedence, lowest first: the layout's tab order, then the document's Tabs property,
		// then the view's own tabs, and finally a gui5 default.
		TabOrder tabOrder = layout.getTabOrder();
		
		// The AllTab setting parsed from the document applies to both the document and the view
		// tab orders.
		AllTab allTab = AllTab.parse( document.getProperty( "AllTab") );
		
        // 1) The tab order is from the document
        // except it is empty in the template
        
        Value documentTabs = document==null ? null : document.getProperty( "Tabs" );
        Value templateTabs = template==null ? null : template.getProperty( "Tabs" );
        // The document's Tabs property is used only when the template has no Tabs property, and
        // only if it parses to a TabOrder.
        if ( J.notNull( documentTabs ) && J.isNull( templateTabs ) ) {
            TabOrder documentTabOrder = TabOrder.fromTabsProperty( documentTabs, allTab );
            if ( documentTabOrder!=null ) {
                tabOrder = documentTabOrder;
            }
        }

        if ( view!=null ) {
            // 2) Tabs defined by the view take precedence
			
            Value viewTabs = view.getViewDefinedTabs();
            if ( J.notNull( viewTabs ) ) {
                TabOrder viewTabOrder = TabOrder.fromTabsProperty( viewTabs, allTab );
                if ( viewTabOrder!=null ) {
                    tabOrder = viewTabOrder;
                }
            }
        }
        
        // 3) In gui5, if no tab order exists at all, a default one is created
        
        Application application = view.getApplication();
        // Only gui5 gets a default order, with the All tab on the right. Without gui5 and without
        // any order, null is returned.
        if ( J.isNull( tabOrder ) && application.gui5() ) {
            tabOrder = new TabOrder( AllTab.RIGHT );
        }
        
        if ( J.notNull( tabOrder ) ) {
        		// The chosen order is stored on the layout before the Tabs object is built from
        		// that layout.
        		layout.setTabOrder( tabOrder );
        		
            tabs = new Tabs( application,
            			view.getDocument(),
            			FieldCredentials.getInstance( application ),
            			layout,
            			view,
            			VisualConfig.getInstance( application ) );
        }
        else {
    			tabs = null;
        }
		
		return tabs;
	}
	
	
	// =========================== Classic variant with nested tables ===================================================================================
	private static void installClassic( final Layout layout,
			final Document document,
			final View view,
			DocumentTemplate template,
			final VisualConfig visual,
			Tabs tabs,
			boolean newTabs,
			boolean withToolbar,
			final Application application,
			boolean showRequiredFields,
			boolean showRequiredFieldsBold,
			boolean alternate,
			String regionGridName,
			Value rowMain,
			Color theme,
			Color dark ) {
		
		// Worked value: allColumns = 1 + 1 + 1 = 3. Captions sit in column 0, single
		// non-full-width fields in column 1, and full-width fields and separators span all three.
		final int captionColumns = 1;
		final int dataColumns = 1;
		int allColumns = captionColumns + 1 + dataColumns;
		
		// One grid per tab at the current outer row. Its background takes the separator line
		// colour, with component spacing 1 and padding from the layout's spacing.
		TableComponent grid = view.addTable( regionGridName, new Geometry( allColumns, 1, 0, rowMain.intValue() ) );
		if ( newTabs ) {
			grid.setRegion( regionGridName );
		}
		
		Color lineColor = visual.getSeparatorLinesColor();
		grid.setBackgroundColor( lineColor );
		grid.setComponentSpacing( 1 );
		grid.setComponentPadding( layout.getSpacing() );

		// The whole tab goes into this one grid, so the outer row advances by exactly one.
		rowMain.setValue( rowMain.intValue()+1 );
		
		int row = 0;
		int shade = 0;
		boolean fullwidth;
		LocalizedString caption = null;
		String lastFieldSet = null;
		
		Value hasFocusFields = new Value( false );
		// Reset for each tab, so the first enabled field of each tab becomes the candidate for
		// auto focus.
		autoFocusField = null;
		boolean autoFocus = false;
		if ( document.getProperty( "AutoFocus" )!=null ) {
			autoFocus = document.getProperty( "AutoFocus" ).booleanValue();
		}
		
		String tabName = tabs==null ? "All" : tabs.getSelectedTabName();
		List<FieldRow> rows = layout.getRows( tabName );
		// A tab without rows returns early and leaves its grid empty; no focus is set.
		if ( rows==null ) {
			return;
		}

		FieldTooltipPosition fieldTooltipMode = visual.getFieldTooltipMode();
		for ( FieldRow fieldRow : rows ) {
			
			// Rows with no visible fields add nothing and do not advance shade, so stripe
			// alternation counts only rendered rows.
			List<Field> visibleFields = getVisibleFields( fieldRow, template, layout, tabName, document );
			if ( visibleFields.size()==0 ) {
				continue;
			}

			Geometry geometry = new Geometry( allColumns, 1, 0, row );

			LabelComponent label = null;
			Separator separator = fieldRow.getSeparatorAbove();
			// A Line separator above adds one <hr> row, and a Space separator adds two line
			// breaks; either takes a full grid row.
			if ( separator!=null ) {
				if ( separator==Separator.Line ) {
					label = view.addLabel( geometry, "<hr>", grid );
				}
				else if ( separator==Separator.Space ) {
					label = view.addLabel( geometry, "<br><br>", grid );
				}
				label.setAutoTranslate( false );
				++row;
			}
			
			String fieldSet = fieldRow.getFieldSet();
			// A fieldset header row is added whenever the fieldset name changes, and an &nbsp; row
			// when a run of fieldset rows ends. Example: fieldsets A, A, none give a header before
			// the first row and a spacer before the third.
			if ( fieldSet!=null ) {
				if ( lastFieldSet==null || ! lastFieldSet.equals( fieldSet ) ) {
					geometry = new Geometry( allColumns, 1, 0, row );
					String name = application.name( fieldSet );
					
					String caption2 = "<div><span class=\"pcl_fieldsetlabel\">" + name + "</span><hr></div>";
					label = view.addLabel( geometry, caption2, grid, true );
					label.setAutoTranslate( false );
					++row;
				}
				lastFieldSet = fieldSet;
			}
			else {
				if ( lastFieldSet!=null ) {
					geometry = new Geometry( allColumns, 1, 0, row );
					label = view.addLabel( geometry, "&nbsp;", grid );
					label.setAutoTranslate( false );
					++row;
				}
				lastFieldSet = null;
			}
			
			// Which buttons will we display for this field group?
			// it is those buttons that allowed for access to the user:
			DocumentActionAccessManager acl = DocumentActionAccessManager.getInstance( application );
			// Only the row's actions that the access manager enables for the template type are
			// shown next to the caption.
			List<SimpleAction> actions = new ArrayList<>();
			for ( SimpleAction action : fieldRow.getActions() ) {
				if ( acl.isEnabled( template.getType(), action.getName() ) ) {
					actions.add( action );
				}
			}
			
			// The first visible field decides the group name, the caption, the label tooltip and
			// the row's required flag.
			Field field0 = visibleFields.get(0);
			String groupName = fieldRow.getName( field0 );
			caption = fieldRow.getCaption( field0 );
			
			String tooltip = null;
			if ( fieldTooltipMode.atLabel() ) {
				tooltip = ReferenceDoc.getTooltip( application.getClientId(), 
						application.getLanguage(),
						document.getType(),
						field0.getName() );
			}
			
			if ( caption==null ) {
				caption = new LocalizedString( null, document.getCaption( field0.getName() ) );
			}
			
			boolean rowRequired = false;
			boolean rowBold = false;
			if ( showRequiredFields ) {
			    rowRequired = fieldRow.getRequired( document, field0 );
			    rowBold = showRequiredFieldsBold && rowRequired;
			}
			Style style = fieldRow.getCaptionStyle();
			// Bold is set on the row's own Style object when it has one, so that object keeps the
			// change.
			if ( rowBold ) {
				// the row may have no caption style in the template
				if ( style == null ) {
					style = new Style();
				}
				style.bold = rowBold;
			}

			// When the first field's group item repeats the row caption, its group-item label is
			// left empty below.
			boolean hideFirstGroupItem = fieldRow.hasDuplicateCaption( field0 );
			
			String rawHtml = fieldRow.getRawHtmlCaption();
			createLabel( view,
					groupName,
					row,
					caption,
					tooltip,
					false,
					allColumns,
					captionColumns,
					shade,
					theme,
					alternate,
					rowRequired,
					style,
					actions,
					grid,
					visual,
					null,
					application,
					rawHtml );
			
			// Single field: a full-width field goes one row below the caption across all columns,
			// so row advances by 2. Otherwise it sits beside the caption in column 1 and row
			// advances by 1.
			if ( visibleFields.size()==1 ) {
				Field field = visibleFields.get( 0 );
				String fieldName = field.getName();
				DocumentField documentField = document.getField( fieldName );
				caption = documentField.getCaption();
				fullwidth = field.getFullWidth();
	
				geometry = fullwidth ?
						new Geometry( allColumns, 1, 0, row+1 ) :
						new Geometry( dataColumns, 1, 1, row );
				
				FieldComponent c = view.addField( geometry, fieldName, grid );
                c.setEnabled( ! field.getReadOnly() );
                c.setRequired( rowRequired );
				getColor( c, shade, theme, alternate, false, visual );
				
				// The layout's width wins; the template's Width property is the fallback.
				String width = field.getWidth();
				if ( width==null ) {
					Value widthProperty = document.getProperty( fieldName, "Width" );
					if ( widthProperty!=null ) {
						width = widthProperty.stringValue();
					}
				}
				if ( width!=null ) {
					c.setWidth( width );
				}
				
				Buttons buttons = null;
				if ( field.getButtons() != null ) {
					buttons = field.getButtons();
				}
				else {
					// With no buttons in the layout, buttons are derived from the template field.
					buttons = new TemplateBasedButtons( documentField ).noApp();
				}
				c.setButtons( buttons );

				ListStyle listStyle = field.getListStyle();
				if ( listStyle != null ) {
					c.setListStyle( listStyle );
				}
				
				com.cyteto.v20.gui.cgi.list.ListConfig listConfig = field.getListConfig();
				// List fields are set to be disabled while the document is not persistent, before
				// template properties are merged in.
				if ( listConfig!=null ) {
					// disable the list field if the document is not persistent
					listConfig.setDisableIfNotPersistent( true );
				}
				
				overrideListConfigFromTemplate(
						listConfig, document, fieldName );
				
				// Without a list config, list columns are read with 10 columns per row.
				int columnsPerRow = listConfig==null ? 10 : listConfig.getColumnsPerRow();
				ListColumns listColumns = field.getListColumns( columnsPerRow );
				c.setListColumns( listColumns );
				// Runs after the columns are known, because the group field comes from the first
				// grouped column.
				setListConfigGroupFromListColumns( listConfig, listColumns );
				
				c.setListConfig( listConfig );

				boolean hasOptions = view.hasOptions( fieldName );
				// Classic layouts build no JSON, so null is passed for the field JSON.
				JSONMaker.setTextColumnsRows( field, c, document, fieldName, null, hasOptions );

				if ( J.notEmpty( field.getAboveCaption() ) ) {
					c.setAboveCaption( new LocalizedString( "Document", field.getAboveCaption() ) );
				}
				
				// Secret is on if either the template property or the layout field says so; the
				// layout cannot switch off a template Secret.
				boolean secret = false;
				if ( documentField.getProperty( "Secret" )!=null ) {
					secret = documentField.getProperty( "Secret" ).booleanValue();
				}
				if ( !secret && field.getSecret() ) {
					secret = true;
				}
				c.setSecret( secret );

				if ( document.getProperty( "EmptyText" )!=null ) {
					c.setEmptyText( document.getProperty( "EmptyText" ).stringValue() );
				}
				
				if ( J.notEmpty( field.getQuery() ) ) {
				    c.setQuery( field.getQuery() );
				}
				if ( J.notEmpty( field.getCollectionName() ) ) {
				    c.setCollection( field.getCollectionName() );
				}
				
				c.setCaptionsCategory( field.getCaptionsCategory() );
				
				// The first enabled field becomes the auto-focus candidate. An enabled field with
				// a true Focus property marks that explicit focus exists, which suppresses auto
				// focus at the end.
				boolean fieldEnabled = document.isEnabled( fieldName );
				if ( fieldEnabled && autoFocus && autoFocusField==null ) {
					autoFocusField = c;
				}
				if ( fieldEnabled && document.getProperty( fieldName, "Focus" )!=null && document.getProperty( fieldName, "Focus" ).booleanValue() ) {
					hasFocusFields.setValue( true );
				}
				
				if ( fullwidth ) {
					row += 2;
				}
				else {
					++row;
				}
			}
			else {
				
				// Several fields go into a nested Table_<groupName> in the data column and are
				// laid out left to right, each preceded by its own label.
				geometry = new Geometry( dataColumns, 1, 1, row );
				String tableName = "Table_" + groupName;
				TableComponent table1 = view.addTable( tableName, new Geometry( dataColumns, 1, 1, row ), grid );
				getColor( table1, shade, theme, alternate, false, visual );
				
				geometry = new Geometry( 1, 1, 0, 0 );
				String sep = "";
				for ( int f=0; f<visibleFields.size(); ++f ) {
					Field field = visibleFields.get(f);
					
					if ( visibleFields.size()>1 ) {
						
						// Default labels are empty for the first field and a single space for the
						// rest; a group item replaces them.
						caption = new LocalizedString( null, sep );
						sep = " ";
						
						// We show the GroupItem label if it is not empty
						// and if it is not the first field in the group item,
						// OR we do not hide the group item if it is first.
						String groupItem = field.getGroupItem();
						// Example: with hideFirstGroupItem true and group items "From", "To", the
						// first label stays empty and the second reads "To &nbsp;".
						if ( J.notEmpty( groupItem ) && ( f!=0 || ! hideFirstGroupItem ) ) {
							caption = new LocalizedString( "Document", groupItem );
						}
						// Non-empty captions are localized at this point and given a trailing
						// &nbsp;, then wrapped again without a category.
						if ( StringUtils.isNotEmpty( caption.getMessage() ) ) {
							caption = new LocalizedString( null, caption.toString( application ) + " &nbsp;" );
						}
						
						label = view.addLabel( geometry, caption, tableName );
						label.setAutoTranslate( false );
						getColor( label, shade, theme, alternate, false, visual );
						
						if ( showRequiredFields ) {
						    if ( field.getRequired( document ) ) {
						            label.setForegroundColor( darkRed );
						    }
						}
						
						geometry = geometry.next();
					}
					
					// Every field except the last gets a 30-wide spacer after it, added inside
					// installField.
					boolean addSpace = f<visibleFields.size()-1;
					geometry = installField( field, 
							view, 
							null, 
							document, 
							theme, 
							geometry, 
							alternate, 
							visual, 
							tableName, 
							autoFocus, 
							hasFocusFields, 
							shade, 
							addSpace,
							null,
							null,
							null,
							null,
							null,
							null,
							null );
					geometry = geometry.next();
	
				}
				
				// A 10-wide spacer closes the nested table's row.
				EmptyComponent space = view.addSpace( geometry, tableName );
				space.setWidth( "10" );
				getColor( space, shade, theme, alternate, false, visual );
				++row;
			}

			separator = fieldRow.getSeparatorBelow();
			if ( separator!=null ) {
				if ( separator==Separator.Line ) {
					// Below a row, a Space separator adds one line break instead of the two used
					// above a row.
					label = view.addLabel( geometry, "<hr>", grid );
				}
				else if ( separator==Separator.Space ) {
					label = view.addLabel( geometry, "<br>", grid );
				}
				label.setAutoTranslate( false );
				++row;
			}
			
			// Advanced once per rendered row; it drives stripe colours in alternate mode.
			++shade;
		}
		
		// Auto focus applies only when no enabled field in this tab asked for focus explicitly.
		if ( ! hasFocusFields.booleanValue() ) {
			if ( autoFocusField!=null ) {
				autoFocusField.setFocus( true );
			}
		}
	}
	
	/**
	 * Multi column variant: each field set is rendered as its own table
	 */
	private static void installWithTables( final Layout layout,
			final Document document,
			final View view,
			DocumentTemplate template,
			final VisualConfig visual,
			Tabs tabs,
			boolean newTabs,
			boolean withToolbar,
			final Application application,
			boolean showRequiredFields,
			boolean showRequiredFieldsBold,
			boolean alternate,
			String regionGridName,
			Value rowMain,
			Color theme,
			Color dark,
			Tab tabJson,
			Gui5ViewJson json,
			Gui5Ref ref ) {
		
		// The outer grid has three columns, and each fieldset table sits in column 0 of its own
		// row.
		final int captionColumns = 1;
		final int allColumns = 3;
		
		TableComponent grid = view.addTable( regionGridName, new Geometry( allColumns, 1, 0, rowMain.intValue() ) );
		if ( newTabs ) {
			grid.setRegion( regionGridName );
		}
		
		grid.setBackgroundColor( visual.getThemeDefault() );
		grid.setComponentSpacing( 3 );
		grid.setComponentPadding( 3 );
		rowMain.setValue( rowMain.intValue()+1 );
		
		int row = 0;
		boolean fullwidth;
		
		ColumnConfigContainer columnConfigContainer = null;
		if ( tabJson!=null ) {
			// Column configuration is looked up only when gui5 JSON is being built.
			columnConfigContainer = application.getComponentOfType( ColumnConfigContainer.class );
		}
		
		Value hasFocusFields = new Value( false );
		autoFocusField = null;
		boolean autoFocus = false;
		if ( document.getProperty( "AutoFocus" )!=null ) {
			autoFocus = document.getProperty( "AutoFocus" ).booleanValue();
		}

		String tabName = tabs==null ? "All" : tabs.getSelectedTabName();
		List<FieldRow> rows = layout.getRows( tabName );
		TableComponent currentTable = null;
		FieldSet fieldSetJson = null;
		String currentFieldSet = null;
		
		int subrow = 0;
		
		// A first pass over the rows collects, per tab_fieldset key, the minimum and maximum
		// visible fields per row, visibility, expansion and whether the fieldset is fixed. The
		// table column counts below depend on it.
		Map<String, FieldsetInfo> fieldSets = getFieldSets(
				rows, 
				template, 
				layout, 
				document, 
				tabName, 
				tabs );
		// Fieldset captions are hidden only when the layout asks for it and the tab has at most
		// one fieldset.
		boolean hideFieldsets = layout.getHideSingleFieldsets();
		if ( fieldSets.size()>1 ) {
			hideFieldsets = false;
		}
			
		boolean gui5 = application.gui5();
		
		if ( rows!=null ) {
			
			boolean singleField = true;
			
			FieldTooltipPosition fieldTooltipMode = visual.getFieldTooltipMode();
			
			Rowspans rowspans = new Rowspans();
			
			for ( int i=0; i<rows.size(); ++i ) {
				
				FieldRow fieldRow = rows.get( i );
				
				List<Field> visibleFields = getVisibleFields( fieldRow, template, layout, tabName, document );
				if ( visibleFields.size()==0 ) {
					continue;
				}

				// first is set only for rows with exactly one visible field; full-width and
				// important-list handling apply only to such rows.
				Field first = visibleFields.size()==1 ? visibleFields.get(0) : null;
				fullwidth = first!=null && first.getFullWidth();
				boolean importantList = gui5 && first!=null && first.getImportantList();
				
				// Rows without a fieldset fall into a default one: the tab name when there is more
				// than one tab, else the document type. Example: tab "Address" among three tabs
				// gives the key "Address_Address".
				String newFieldSet = fieldRow.getFieldSet();
				if ( newFieldSet==null ) {
					if ( tabs!=null && tabs.size()!=1 ) {
						newFieldSet = tabName;
					}
					else {
						newFieldSet = document.getType();
					}
				}
				// A change of fieldset starts a new table. singleField is true when this
				// single-field row is the last row, or the raw fieldset of the next row differs
				// from the current one.
				if ( currentFieldSet==null || ! J.equal( currentFieldSet, newFieldSet ) ) {
					currentTable = null;
					currentFieldSet = newFieldSet;
					
					// Is this a field set that covers one single field row only?
					singleField = first!=null;
					if ( singleField && i+1<rows.size() ) {
						FieldRow nextRow = rows.get( i+1 );
						String nextFieldSet = nextRow.getFieldSet();
						singleField = ! J.equal( currentFieldSet, nextFieldSet );
					}
				
				}
				else {
					// field set is an existing one. so it is no important list at all
					singleField = false;
				}
					
				// getFieldSets used the same defaulting and key, so the lookup finds the entry
				// registered for this row.
				String key = tabName + "_" + currentFieldSet;
				FieldsetInfo fieldset = fieldSets.get( key );
				
				// Rows of invisible fieldsets produce no table, no JSON and no separators.
				if ( fieldset.visible ) {
					
					boolean fieldsetHasSpacers = fieldset.maxFieldsPerRow != fieldset.minFieldsPerRow;
					// Columns: one caption column, three per field (spacer, label, field), and one
					// trailing column, plus one more when row lengths vary. Example: max 2, min 1
					// gives 1 + 6 + 1 + 1 = 9, and max 1, min 1 gives 5.
					int tableColumnCount = 1 + (fieldset.maxFieldsPerRow*3) + 1;
					if ( fieldsetHasSpacers ) {
						++tableColumnCount;
					}

					
					// The 100-wide trailing spacer goes only on the widest rows of a fieldset
					// whose row lengths differ.
					boolean addSpacerInCurrentRow = fieldsetHasSpacers
							&& visibleFields.size() == fieldset.maxFieldsPerRow;
					
					if ( currentTable == null ) {
					
						// An empty fieldset name is replaced by the document type for caption and
						// JSON; the key already built keeps the original name.
						if ( J.isEmpty( currentFieldSet ) ) {
							currentFieldSet = document.getType();
						}
						
						currentTable = view.addTable( key, new Geometry( 1, 1, 0, row ), grid );
						currentTable.setComponentSpacing( 4 );
						currentTable.setComponentPadding( 1 );
						
						String fieldSetCaption = Loc.name( currentFieldSet ).toString( application );
						
						// Unless captions are hidden, the table becomes collapsible. Non-fixed
						// fieldsets get an expand-state id from the template's datastore string,
						// the template type and the key, such as
						// gui.fieldset.expand.<datastore>_<type>_Address_Address.
						if ( ! hideFieldsets ) {
							currentTable.setToggleCaption( fieldSetCaption );
							
							currentTable.setShowCollapsed( ! fieldset.expanded );
							if ( ! fieldset.fixed ) {
								String expandStateId = "gui.fieldset.expand." 
										+ template.getDatastore() + "_" 
										+ template.getType() + "_"
										+ key; // key is tabname + fieldset
								currentTable.setExpandStateId( expandStateId );
							}
						}
						
						++row;
						// Rows inside a fieldset table are counted from 0 again.
						subrow = 0; // if newFieldSet a new inner table is created
						if ( tabJson!=null ) {
							// The JSON fieldset mirrors the table: caption, collapsed state, and
							// stateful when not fixed.
							fieldSetJson = new FieldSet();
							fieldSetJson.caption = fieldSetCaption;
							fieldSetJson.collapsed = ! fieldset.expanded;
							fieldSetJson.stateful = ! fieldset.fixed;
							fieldSetJson.xtype = null;
							tabJson.addFieldSet( currentFieldSet, fieldSetJson );
						}
					}
					
					// separator above fields
					Geometry geometry = new Geometry( 1, 1, 0, subrow );

					LabelComponent label = null;
					Separator separator = fieldRow.getSeparatorAbove();
					// Separators span the full table width computed above.
					if ( separator!=null ) {
						if ( separator==Separator.Line ) {
							label = view.addLabel( geometry.scale( tableColumnCount, 1 ), "<hr>", currentTable );
						}
						else if ( separator==Separator.Space ) {
							label = view.addLabel( geometry.scale( tableColumnCount, 1 ), "<br><br>", currentTable );
						}
						label.setAutoTranslate( false );
						++subrow;
					}

					Row rowJson = null;
					Row rowJsonAbove = null;
					// rowJsonAbove holds captions shown above fields and is linked to rowJson; it
					// is added to the fieldset only if it ends up with such captions.
					if ( fieldSetJson!=null ) {
						rowJson = new Row();
						rowJsonAbove = new Row();
						rowJson.setRowAbove( rowJsonAbove );
					}
						
					// Which buttons will we display for this field group?
					// it is those buttons that are allowed for access to the user.
					// Moreover, the button is avoided if the conditions prohibit it.
					// The allowed buttons are collected from each single field of
					// the row.
					DocumentActionAccessManager acl = DocumentActionAccessManager.getInstance( application );
					// Actions come from every field of the row, not only visible ones. An action
					// whose condition resolves is kept only when it evaluates to True, with
					// messages suppressed. setFieldName changes the action object itself.
					List<SimpleAction> actions = new ArrayList<>();
					for ( Field field : fieldRow ) {
						for ( SimpleAction action : J.iterable( field.getActions() ) ) {
							if ( acl.isEnabled( template.getType(), action.getName() ) ) {

								// Conditions in the template are evaluated:
								Condition condition = null;
								if ( action.getCondition()!=null ) {
									condition = application.getConditionManager().get( application.getClientId(), action.getCondition() );
								}
								if ( condition!=null && condition.evaluate( document, ShowMessage.If.Never ).getResult() != ConditionResult.Type.True ) {
									continue;
								}
								
								// FieldName to show that action with:
								action.setFieldName( field.getName() );
								
								actions.add( action );
							}
						}
					}
					
					Field field0 = visibleFields.get(0);
					String groupName = fieldRow.getName( field0 );
					LocalizedString caption = fieldRow.getCaption( field0 );
					
					String tooltip = null;
					// A caption is derived from the document field when its index is known, and is
					// empty otherwise.
					if ( caption==null ) {
						int index = document.getIndex( field0.getName() );
						if ( index != -1 ) {
							caption = new LocalizedString( null, document.getCaption( index ) );
						}
						else {
							caption = new LocalizedString( null, "" );
						}
					}
					String fieldRowCaption = caption.toString( application );
					
					boolean rowRequired = false;
					boolean rowBold = false;
					if ( showRequiredFields ) {
					    rowRequired = fieldRow.getRequired( document, field0 );
					    rowBold = showRequiredFieldsBold && rowRequired;
					}
					
					boolean hideFirstGroupItem = fieldRow.hasDuplicateCaption( field0 );
					
					// The row caption is hidden for full width fields in gui5
					// or in single field sets, and for important lists
					boolean hideGroupCaption = (fullwidth && (gui5 || singleField)) || importantList;
					// If we are in gui5, and it is full width, and not important list,
					// and not a single field set, then the label is shown above the field
					// (although it is a row caption)
					boolean showFieldRowCaption = gui5 && fullwidth && ! importantList && ! singleField;
					
					// Tooltips are only shown if there is no group item
					// If a group item is present, then the group item label
					// does either have the tooltip, or it is not there
					// at all (if duplicate label)
					boolean showTooltipAtFieldRowCaption = fieldTooltipMode.atLabel() && (J.isEmpty( field0.getGroupItem() ) || hideFirstGroupItem);
					if ( showTooltipAtFieldRowCaption ) {
						tooltip = ReferenceDoc.getTooltip( application.getClientId(), 
								application.getLanguage(),
								document.getType(),
								field0.getName() );
					}
					
					Style fieldRowStyle = null;
					// An earlier caption with a rowspan keeps column 0 blocked. A non-empty row
					// caption is still shown, while an empty one is dropped.
					if ( !hideGroupCaption && rowspans.isBlocked( 0 ) ) {
						// column 0 is blocked by a caption with rowspan,
						// then only an empty row caption is hidden
						hideGroupCaption = fieldRowCaption.isEmpty();
					}
					if ( ! hideGroupCaption ) {
						String rawHtml = fieldRow.getRawHtmlCaption();
						fieldRowStyle = fieldRow.getCaptionStyle();
						if ( fieldRowStyle == null ) {
							fieldRowStyle = new Style();
						}
						if ( rowBold ) {
							fieldRowStyle.bold = rowBold;
						}
						// Passes the full table width and shade 0; with rowJson set, the caption
						// and actions also go into the JSON row.
						createLabel( view,
								groupName,
								subrow,
								caption,
								tooltip,
								fullwidth,
								tableColumnCount,
								captionColumns,
								0,
								theme,
								alternate,
								rowRequired,
								fieldRowStyle,
								actions,
								currentTable,
								visual,
								rowJson,
								application,
								rawHtml );
					}
					
					String tableName = currentTable.getName();
					// Fields start in column 1. A full-width field moves to the next line and
					// takes an extra subrow.
					geometry = new Geometry( 1, 1, 1, subrow );
					
					if ( fullwidth ) {
						geometry = geometry.newLine();
						++subrow;
					}
					
					
					String sep = "";
					
					for ( int f=0; f<visibleFields.size(); ++f ) {
						Field field = visibleFields.get( f );

						// if we show the fieldRowCaption above each field, it is written in the first column
						String aboveCaption = null;
						if ( showFieldRowCaption && f==0 ) {
							aboveCaption = fieldRowCaption;
						}
						
						// The last field fills the rest of the row, and spans over one more column
						// because the spacer before it is dropped. Example: max 3 with two fields
						// gives the last field 3 - 1 = 2, raised to 3.
						int fieldColumns = 1;
						if ( f==visibleFields.size()-1 ) {
							// last field, perhaps we fill up the rest of the row
							fieldColumns = fieldset.maxFieldsPerRow - f;
						}
						if ( fieldColumns>1 ) {
							// if a field spans multiple columns
							// then the col before (that is normally
							// a space separator) is removed:
							++fieldColumns;
						}
						
						caption = new LocalizedString( null, sep );
						boolean showTooltip = false;
						tooltip = null;
						sep = " ";
						
						// We show the GroupItem label if it is not empty
						// and if it is not the first field in the group item,
						// OR we do not hide the group item if it is first.
						String groupItem = field.getGroupItem();
						// A group item becomes the label unless it is the first one and duplicates
						// the row caption. Without a group item, AutoGroup rows use the field's
						// own caption for non-first, non-full-width fields.
						if ( J.notEmpty( groupItem ) ) {
							if ( f!= 0 || ! hideFirstGroupItem ) {
								caption = Captions.parse( groupItem );
								showTooltip = true;
							}
						}
						else {
							// AutoGroup: 
							// the field's own caption is used as label
							if ( f!=0 && ! field.getFullWidth() && fieldRow.getAutoGroup() ) {
								if ( field.getCaption() != null ) {
									caption = field.getCaption();
									showTooltip = true;
								}
							}
						}
						
						// Tooltips go only on labels that came from a group item or from the
						// field's caption.
						if ( showTooltip && fieldTooltipMode.atLabel() ) {
							tooltip = ReferenceDoc.getTooltip( 
									application.getClientId(), 
									application.getLanguage(),
									document.getType(),
									field.getName() );
						}
						
						if ( ! fullwidth ) {

							// Each non-full-width field gets a spacer cell, 10 wide except before
							// the first field, then a right-aligned label, then its field cell.
							EmptyComponent c = view.addSpace( geometry, tableName );
							if ( f>0 ) {
								c.setWidth( "10" );
							}
							
							geometry = geometry.next();
							// A field is marked required here only when required fields are shown;
							// bold also needs RequiredFieldsBold.
							boolean isRequired = showRequiredFields && field.getRequired( document );
							
							Style style = field.getCaptionStyle();
							if ( style == null ) {
								style = new Style();
							}
							if ( showRequiredFieldsBold && isRequired ) {
								style.bold = true;
							}
							
							label = view.addLabel( geometry, caption, tableName );
							label.setAutoTranslate( false );
							label.setHAlign( HAlign.RIGHT );
							
							getColor( label, 0, theme, alternate, false, visual );

							if ( isRequired ) {
								label.setForegroundColor( darkRed );
							}
							
							
							if ( tooltip!=null ) {
								label.setToolTip( tooltip );
							}
							
							// Rowspan bookkeeping for JSON labels. In a blocked column an empty
							// label is dropped and the span counts down; otherwise a rowspan from
							// the row caption style (first field) or the label style blocks that
							// column. Example: rowspan 3 on column 1 blocks it for the next two
							// rows.
							if ( rowJson!=null ) {
								String text = caption.toString( application );
								boolean addLabel = true;
								if ( rowspans.isBlocked( f ) ) {
									addLabel = ! text.isEmpty();
									rowspans.nextRow( f );
								}
								else {
									if ( f==0 && fieldRowStyle!=null && fieldRowStyle.hasRowspan() ) {
										rowspans.block( 0, fieldRowStyle.rowspan );
									}
									else if ( style.hasRowspan() ) {
										rowspans.block( f, style.rowspan );
									}
								}
								if ( addLabel ) {
									String rawHtml = field.getRawHtmlCaption();
									rowJson.addLabel( text, tooltip, isRequired, style, rawHtml );
								}
							}
							
							if ( fullwidth ) {
								geometry = geometry.newLine();
								geometry = geometry.resize( tableColumnCount, 1 );
							}
							else {
								geometry = geometry.next();
								if ( gui5 ) {
									geometry = geometry.resize( fieldColumns, 1 );
								}
								else {
									geometry = geometry.resize( fieldColumns * 3 - 1, 1 );
								}
							}
						
						}

						// Always false here, so installField adds no trailing spacer in this
						// variant.
						boolean addSpace = false;
						// if true, a spacer is added to the right side of the field

						
						Geometry fieldGeometry = geometry;
						if ( fullwidth ) {
							fieldGeometry = fieldGeometry.scale( tableColumnCount, 1 );
						}

						// With JSON, space fields only add a JSON spacer and label fields add
						// nothing; without JSON, both are installed as fields.
						if ( field.isSpace() && rowJson!=null ) {
							rowJson.addSpacer();
						}
						else if ( field.isLabel() && rowJson!=null ) {
							// labels are not rendered in the row json
						}
						else {
							geometry = installField( field, 
									view, 
									tabJson, 
									document, 
									theme, 
									fieldGeometry, 
									alternate, 
									visual, 
									tableName,
									autoFocus,
									hasFocusFields,
									0, // shade
									addSpace,
									aboveCaption,
									rowJson, 
									template, 
									columnConfigContainer, 
									json,
									ref,
									actions);
						}
						// Resets the span to one cell before moving on, so a wide last field does
						// not widen what follows.
						geometry = geometry.resize( 1, 1 );
						geometry = geometry.next();
		
					} // for visibleFields
					
					if ( visibleFields.size()>1 ) {
						
						if ( addSpacerInCurrentRow ) {
							
							EmptyComponent c = view.addSpace( geometry, tableName );
							c.setWidth( "100" );
							getColor( c, 0, theme, alternate, false, visual );
						}
					}
					
					// Empty rows are left out; any row of above-captions is added before its row.
					if ( rowJson != null && ! rowJson.isEmpty() ) {
						if ( rowJsonAbove.hasCaptionsAbove() ) {
							fieldSetJson.addRow( rowJsonAbove );
						}
						fieldSetJson.addRow( rowJson );
					}
					// Moves past the field row before a separator below is placed.
					++subrow;
					
					// separator below fields
					separator = fieldRow.getSeparatorBelow();
					if ( separator!=null ) {
						if ( separator==Separator.Line ) {
							label = view.addLabel( geometry.scale( tableColumnCount, 1 ), "<hr>", currentTable );
						}
						else if ( separator==Separator.Space ) {
							label = view.addLabel( geometry.scale( tableColumnCount, 1 ), "<br>", currentTable );
						}
						label.setAutoTranslate( false );
						++subrow;
					}
				
				} // if fieldset visible
				
			} // for rows
			
			if ( ! hasFocusFields.booleanValue() ) {
				if ( autoFocusField!=null ) {
					autoFocusField.setFocus( true );
				}
			}
		}
		
		// cleanup of fieldsets without fields
		if ( json != null ) {
			// Runs after each tab over every Tab registered in the view so far, removing fieldsets
			// that received no rows.
			for ( Object obj : json.getStructures().getView( ref, true ).values() ) {
				if ( obj instanceof Tab ) {
					Tab tab = (Tab) obj;
					tab.removeEmptyFieldSets();
				}
			}
		}
	}
	
	
	/** Returns all those fields that are included in the tab and visible - plus spaces and labels. */
	private static List<Field> getVisibleFields( final FieldRow fieldRow,
			final DocumentTemplate template,
			final Layout layout,
			final String tabName,
			final Document document ) {
		
		// Space and label entries are always kept. A name unknown to the template is logged and
		// dropped; other fields must be included in the tab, visible in the document and not
		// hidden by figure availability. Row order is preserved.
		List<Field> visibleFields = new ArrayList<>();
		for ( Field field : fieldRow ) {
			String fieldName = field.getName();
			if ( field.isSpace() || field.isLabel() ) {
				visibleFields.add( field );
			}
			else if ( ! template.hasValue( fieldName ) ) {
				BSM.info( "Field '" + fieldName + "' is used in layout, but does not exist in document type '" + template.getType() + "'" );
			}
			else if ( layout.isIncluded( tabName, fieldName )
					&& document.isVisible( fieldName )
					&& figureVisible( document, fieldName ) ) {
				visibleFields.add( field );
			}
		}
		return visibleFields;
	}
	
	/**
	 * Running statistics for one fieldset key. The minimum starts at Integer.MAX_VALUE so the
	 * first row sets it, and the maximum starts at 1, so a fieldset never counts fewer than one
	 * column of fields.
	 */
	static class FieldsetInfo {
		// can be updated while running over the fields

		// changed within a fieldset
		int maxFieldsPerRow = 1;
		int minFieldsPerRow = Integer.MAX_VALUE;
		
		// Visibility can only be defined on fieldset level
		// so it is determined at the first row of the fieldset
		boolean visible = true;
		
		boolean expanded = true;
		
		boolean fixed = false;
	}
	
	/**
	 * Keys are tabName_fieldset, as in installWithTables. Visibility, expansion and fixed state
	 * are computed once, at the first row of a key, so two separate runs of the same fieldset name
	 * share one entry.
	 */
	private static Map<String, FieldsetInfo> getFieldSets( 
			List<FieldRow> rows,
			final DocumentTemplate template,
			final Layout layout,
			Document document,
			String tabName, 
			Tabs tabs ) {
		
		String currentFieldSet = null;
		Map<String, FieldsetInfo> fieldSets = new HashMap<>();
		
		if ( rows!=null ) {
			for ( FieldRow fieldRow : rows ) {
				List<Field> visibleFields = getVisibleFields( fieldRow, template, layout, tabName, document );
				if ( visibleFields.size() > 0 ) {
					String newFieldSet = fieldRow.getFieldSet();
					if ( newFieldSet == null ) {
						if ( tabs != null && tabs.size() != 1 ) {
							newFieldSet = tabName;
						}
						else {
							newFieldSet = document.getType();
						}
					}
					if ( currentFieldSet == null || ! J.equal( currentFieldSet, newFieldSet ) ) {
						currentFieldSet = newFieldSet;
					}
					String key = tabName + "_" + currentFieldSet;
					FieldsetInfo fieldset = fieldSets.get( key );
					if ( fieldset == null ) {
						fieldset = new FieldsetInfo();
						fieldset.visible = isFieldsetVisible( currentFieldSet, tabName, document, layout, document.getApplication() );
						fieldset.expanded = isFieldsetExpanded( currentFieldSet, tabName, document, layout, document.getApplication() );
						fieldset.fixed = layout.getFieldSetFixed( currentFieldSet );
						fieldSets.put( key, fieldset );
					}
					
					if ( visibleFields.size() > fieldset.maxFieldsPerRow ) {
						fieldset.maxFieldsPerRow = visibleFields.size();
					}
					
					if ( visibleFields.size() < fieldset.minFieldsPerRow ) {
						fieldset.minFieldsPerRow = visibleFields.size();
					}
				}
			}
		}
		
		return fieldSets;
	}

	/**
	 * A fieldset is visible unless its fieldset condition
	 * (from the layout or the document) evaluates to false.
	 */
	private static boolean isFieldsetVisible( String name, String tab, Document document, Layout layout, Application application ) {
		
		// The lookup order is a layout condition for all tabs, then a tab-specific layout
		// condition, then the document properties FieldsetCondition_<name> and
		// FieldsetCondition_<tab>_<name>.
		String fieldsetCondition = layout.getFieldsetCondition( null, name );
		if ( fieldsetCondition==null ) {
			fieldsetCondition = layout.getFieldsetCondition( tab, name );
		}

		if ( fieldsetCondition==null ) {
			Value property = document.getProperty( "FieldsetCondition_" + name );
			if ( property==null ) {
				property = document.getProperty( "FieldsetCondition_" + tab + "_" + name );
			}
			
			if ( property!=null ) {
				fieldsetCondition = property.toString();
			}
		}
		
		// a fieldset is by default visible
		if ( fieldsetCondition != null ) {
			// Only a condition that resolves and evaluates to False hides the fieldset. An unknown
			// name or any other result leaves it visible.
			Condition condition = application.getConditionManager().get( application.getClientId(), fieldsetCondition );
			if ( condition != null ) {
				ConditionResult.Type result = condition.evaluate( document, ShowMessage.If.Never ).getResult();
				if ( result == ConditionResult.Type.True ) {
					return true;
				}
				if ( result == ConditionResult.Type.False ) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Same lookup order as isFieldsetVisible, with the state condition names. A True or False
	 * result decides; otherwise the layout's own expanded flag is used.
	 */
	private static boolean isFieldsetExpanded( String name, String tab, Document document, Layout layout, Application application ) {
		
		String stateCondition = layout.getFieldsetStateCondition( null, name );
		if ( stateCondition == null ) {
			stateCondition = layout.getFieldsetStateCondition( tab, name );
		}

		if ( stateCondition == null ) {
			Value property = document.getProperty( "FieldsetStateCondition_" + name );
			if ( property == null ) {
				property = document.getProperty( "FieldsetStateCondition_" + tab + "_" + name );
			}
			
			if ( property != null ) {
				stateCondition = property.toString();
			}
		}
		
		if ( stateCondition != null ) {
			Condition condition = application.getConditionManager().get( application.getClientId(), stateCondition );
			if ( condition != null ) {
				ConditionResult.Type result = condition.evaluate( document, ShowMessage.If.Never ).getResult();
				if ( result == ConditionResult.Type.True ) {
					return true;
				}
				if ( result == ConditionResult.Type.False ) {
					return false;
				}
			}
		}
		
		return layout.getFieldSetExpanded( name );
	}

	/**
	 * Adds one field component to tableName, with its buttons, list settings, secret flag and
	 * focus bookkeeping, and for gui5 its JSON field. Returns the last cell used: the field, or
	 * the spacer after it when addSpace is set.
	 */
	private static Geometry installField( Field field, 
			View view, 
			Tab tab,
			Document document, 
			Color theme, 
			Geometry geometry, 
			boolean alternate, 
			VisualConfig visual, 
			String tableName, 
			boolean autoFocus, 
			Value hasFocusFields, 
			int shade, 
			boolean addSpace, 
			String aboveCaption,
			Row rowJson, 
			DocumentTemplate template, 
			ColumnConfigContainer columnConfigContainer, 
			Gui5ViewJson json,
			Gui5Ref ref,
			List<SimpleAction> actions ) {
		
		String fieldName = field.getName();
		FieldComponent c = view.addField( geometry, fieldName, tableName );
		c.setEnabled( ! field.getReadOnly() );
		// Unlike the labels, the component's required flag is set whether or not required fields
		// are shown.
		c.setRequired( field.getRequired( document ) );
		getColor( c, 0, theme, alternate, false, visual );
		
		String width = field.getWidth();
		if ( width==null ) {
			Value widthProperty = document.getProperty( fieldName, "Width" );
			if ( widthProperty!=null ) {
				width = widthProperty.stringValue();
			}
		}
		if ( width!=null ) {
			c.setWidth( width );
		}
		
		Buttons buttons = null;
		if ( field.getButtons() != null ) {
			buttons = field.getButtons();
		}
		else {
			// With no buttons in the layout, buttons are derived from the document's template
			// field.
			buttons = new TemplateBasedButtons( document.getField( fieldName ) ).noApp();
		}
		c.setButtons( buttons );

		ListStyle listStyle = field.getListStyle();
		if ( listStyle != null ) {
			c.setListStyle( listStyle );
		}
		
		com.cyteto.v20.gui.cgi.list.ListConfig listConfig = field.getListConfig();
		if ( listConfig!=null ) {
			listConfig.setDisableIfNotPersistent( true );
		}
		
		overrideListConfigFromTemplate(
				listConfig, document, fieldName );
		
		int columnsPerRow = listConfig==null ? 10 : listConfig.getColumnsPerRow();
		ListColumns listColumns = field.getListColumns( columnsPerRow );
		c.setListColumns( listColumns );
		setListConfigGroupFromListColumns( listConfig, listColumns );
		
		c.setListConfig( listConfig );
		
		boolean secret = false;
		// Secret comes from the document's per-field property or from the layout field; either one
		// switches it on.
		if ( document.getProperty( fieldName, "Secret" )!=null ) {
			secret = document.getProperty( fieldName, "Secret" ).booleanValue();
		}
		if ( ! secret && field.getSecret() ) {
			secret = true;
		}
		c.setSecret( secret );

		if ( document.getProperty( "EmptyText" )!=null ) {
			c.setEmptyText( document.getProperty( "EmptyText" ).stringValue() );
		}
		
		if ( J.notEmpty( field.getQuery() ) ) {
		    c.setQuery( field.getQuery() );
		}
		if ( J.notEmpty( field.getCollectionName() ) ) {
		    c.setCollection( field.getCollectionName() );
		}
		
		c.setCaptionsCategory( field.getCaptionsCategory() );
		
		boolean fieldEnabled = document.isEnabled( fieldName );
		// The first enabled field sets the static auto-focus candidate. An enabled field with a
		// true Focus property sets the caller's flag so auto focus is skipped.
		if ( fieldEnabled && autoFocus && autoFocusField==null ) {
			autoFocusField = c;
		}
		if ( fieldEnabled && document.getProperty( fieldName, "Focus" )!=null && document.getProperty( fieldName, "Focus" ).booleanValue() ) {
			hasFocusFields.setValue( true );
		}
		
		// Must come before the JSON block, which reads the component's above caption.
		if ( J.notEmpty( field.getAboveCaption() ) ) {
			c.setAboveCaption( new LocalizedString( "Document", field.getAboveCaption() ) );
		}
		
		if ( addSpace ) {
			geometry = geometry.next();
			EmptyComponent space = view.addSpace( geometry, tableName );
			space.setWidth( "30" );
			getColor( space, shade, theme, alternate, false, visual );
		}
		
		com.cyteto.v20.gui.gui5.protocol.Field fieldJson = null;
		if ( rowJson!=null ) {
			// The component is tuned before makeField so that the JSON reflects the tuned
			// component.
			view.tuneFieldComponent( c );
			fieldJson = JSONMaker.makeField( view, field, c, json, columnConfigContainer );
			
			Application application = view.getApplication();
			boolean importantList = application.gui5() && field.getImportantList();
			
			// Important list fields in gui5 are added straight to the tab rather than to the row.
			// Fields shown as overview are added to neither.
			if ( tab!=null && Xtype.isList( fieldJson.getXtype() ) && importantList ) {
				
				// important lists are added to the tab directly
				tab.addList( fieldJson );
				
			}
			else if ( ! field.getShowAsOverview() ) {
				// The field's own above caption wins over the row caption passed in for the first
				// full-width field.
				String aboveCaption2 = null;
				if ( c.getAboveCaption() != null ) {
					aboveCaption2 = c.getAboveCaption().toString( application );
				}
				else {
					aboveCaption2 = aboveCaption;
				}
				
				Style aboveStyle = field.getAboveCaptionStyle();

				String aboveTooltip = null;
				if ( visual.getFieldTooltipMode().atLabel() ) {
					aboveTooltip = ReferenceDoc.getTooltip( application.getClientId(), 
							application.getLanguage(),
							document.getType(),
							fieldName );
				}

				rowJson.addField( fieldJson, aboveCaption2, aboveTooltip, aboveStyle, actions, ref, fieldName, application );
			}
		}
		
		boolean hasOptions = view.hasOptions( fieldName );
		// Runs last, with the JSON field when one was built, so text columns and rows apply to the
		// component and the JSON alike.
		JSONMaker.setTextColumnsRows( field, c, document, fieldName, fieldJson, hasOptions );
		
		return geometry;
	}
	
	/**
	 * Tracks, per column, how many rows an earlier caption's rowspan still covers, counting the
	 * current row.
	 */
	static class Rowspans {
		
		private Map<Integer, Integer> columnRowspans = new HashMap<>();
		
		/**
		 * A column is blocked only while more than one row of the span is left.
		 */
		public boolean isBlocked( int column ) {
			Integer rowspan = columnRowspans.get( column );
			return rowspan != null && rowspan > 1;
		}
		
		/**
		 * Replaces any count already stored for the column.
		 */
		public void block( int column, int rowspan ) {
			columnRowspans.put( column, rowspan );
		}
		
		/**
		 * Counts down by one but stops at 1. Example: 3 becomes 2, then 1, and from then on
		 * isBlocked returns false.
		 */
		public void nextRow( int column ) {
			Integer rowspan = columnRowspans.get( column );
			if ( rowspan != null && rowspan > 1 ) {
				columnRowspans.put( column, rowspan - 1 );
			}
		}
		
	}
}
