/*
 * Holds the user interface's look-and-feel settings as one application component: colours, sizes,
 * login-page images, toolbar and menu options, dock areas and HTML editor options. The public
 * constructor hands the system properties to a private constructor. That constructor starts from
 * the field initializers and overrides each field whose property key is present. The public
 * constructor then applies the application's theme, which can overwrite the theme colours just
 * read. Most settings are plain getter and setter pairs; some getters turn unset values into fixed
 * strings or defaults. Static getters read login-page settings straight from SystemProperties,
 * using the same keys and defaults, without an instance.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.gui.FieldTooltipPosition;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ExtUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer2.FlyerFieldButtons;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.util.CollectionUtils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class VisualConfig implements ApplicationComponent {

	/**
	 * Default colours are java.awt.Color values built from 24-bit RGB integers, so they are
	 * opaque; the fields below start from these constants and the properties may replace them.
	 */
	public static final Color DEFAULT_BACKGROUND_COLOR			= new Color( 0x0d3c70 );

	public static final Color DEFAULT_WINDOWS_COLOR			= new Color( 0x0d3c70 );

	public static final Color DEFAULT_INACTIVE_WINDOWS_COLOR			= new Color( 0xaaaaaa );

	public static final Color DEFAULT_TABS_COLOR			= new Color( 0xdddde0 );

	public static final Color THEME_DEFAULT					= new Color( 0xf5f5f5 );

	public static final Color THEME_DARK					= new Color( 0xdddde0 );

	public static final Color THEME_BRIGHT_WARM				= new Color( 0xf8f8f8 );

	public static final Color DEFAULT_SEPARATOR_LINES_COLOR		= new Color( 0xe8e8e8 );

	public static final Color DEFAULT_CONTROL_BORDER_COLOR		= new Color( 0x8c99a2 );

	public static final Color DEFAULT_LIST_HEADER_COLOR		= new Color( 0xcccce0 );

	public static final Color DEFAULT_SELECTED_COLOR			= new Color( 0xcccce0 );

	public static final Color DEFAULT_LOCKED_COLOR			= new Color( 0xeeeeee );

	public static final Color DEFAULT_LINKS_COLOR				= new Color( 0x3cd6 );

	public static final Color DEFAULT_ERROR_COLOR				= new Color( 0xff0000 );

	public static final Color DEFAULT_WARNING_COLOR			= new Color( 0xffbf00 );

	public static final Color DEFAULT_INFO_COLOR				= new Color( 0x3f8e3f );

	public static final Color DEFAULT_PAGE_BACKGROUND_COLOR		= new Color( 0xeeeeee );

	public static final Color DEFAULT_GUI5_SELECTED_COLOR	    = new Color( 0xe0e0e0 );

	public static final Color THEME_GRAY      				        = new Color( 0xaaddaa );

	public static final int DEFAULT_DEFAULT_FONT_SIZE			= 10;

	public static final int DEFAULT_DEFAULT_COMPONENT_SPACING	= 5;

	public static final boolean DEFAULT_ENABLE_AUTO_COMMIT	= true;

	public static final boolean DEFAULT_ENABLE_DRAG_DROP	= false;

	public static final String DEFAULT_LOGIN_IMAGE	= "intro4.jpg";

	/**
	 * A null login background means no background image is configured; both the static and the
	 * instance getter then return null.
	 */
	public static final String DEFAULT_LOGIN_BACKGROUND	= null;

	public static final String DEFAULT_LOGIN_BACKGROUND_FULL	= null;

	public static final boolean DEFAULT_LOGIN_BACKGROUND_REPEAT = false;

	public static final boolean DEFAULT_LOGIN_BACKGROUND_OVERLAY = false;

	public static final String DEFAULT_LOGIN_FORM_POSITION = "Left";

	public static final boolean DEFAULT_ACCENT_COLOR_AS_BACKGROUND = false;

	public static final String DEFAULT_STARTVIEW_BACKGROUND = "bsm-resources/gui5/images/start-view-shade.jpg";

	public static final String DEFAULT_LOGO_IMAGE	= "logo_100.gif";

	public static final int DEFAULT_SELECTION_WIDTH = 200;

	public static final int DEFAULT_DROP_DOWN_WIDTH	= 300;

	public static final boolean DEFAULT_COLLECTION_MENUS_DROP_DOWN = true;

	public static final boolean DEFAULT_STANDARD_MENUS_DROP_DOWN = true;

	public static final boolean DEFAULT_OPEN_SINGLE_SEARCH_RESULT = true;

	public static final boolean DEFAULT_CHARACTER_COUNTER = true;


	/**
	 * Both arguments must be non-null: the property set comes from systemProperties and the theme
	 * name from application.
	 */
	public VisualConfig(
		SystemProperties systemProperties,
		Application application
	) {
		this ( systemProperties.getProperties(), application );
		// Must run after the properties are read, because the UseExtJSTheme key decides whether
		// applyTheme replaces the theme colours and the separator line colour.
		applyTheme ( application.getTheme() );
	}


	/**
	 * Java runs every instance field initializer before this body, even those declared further
	 * down the class, so each setter here overrides an already set default and any absent key
	 * keeps it. Colour keys are parsed with Integer.valueOf as signed decimal integers, not hex:
	 * "16711680" gives the colour 0xff0000, while "#ff0000" or "0xff0000" throws
	 * NumberFormatException, which escapes the constructor.
	 */
	private VisualConfig( Properties properties, Application application ) {

		if ( properties.getProperty( "Background" ) != null ) {
			setBackgroundColor( new Color( Integer.valueOf( properties.getProperty( "Background" ) ).intValue() ) );
		}
		if ( properties.getProperty( "ListHeader" ) != null ) {
			setListHeaderColor( new Color( Integer.valueOf( properties.getProperty( "ListHeader" ) ).intValue() ) );
		}
		if ( properties.getProperty( "SeparatorLines" ) != null ) {
			setSeparatorLinesColor( new Color( Integer.valueOf( properties.getProperty( "SeparatorLines" ) ).intValue() ) );
		}
		if ( properties.getProperty( "ControlBorder" ) != null ) {
			setControlBorderColor( new Color( Integer.valueOf( properties.getProperty( "ControlBorder" ) ).intValue() ) );
		}
		if ( properties.getProperty( "Selected" ) != null ) {
			setSelectedColor( new Color( Integer.valueOf( properties.getProperty( "Selected" ) ).intValue() ) );
		}
		// ValidationFailure feeds both the error colour and the over-utilisation colour;
		// WarningColor and InfoColor likewise feed the full and normal utilisation colours.
		if ( properties.getProperty( "ValidationFailure" ) != null ) {
			setErrorColor( new Color( Integer.valueOf( properties.getProperty( "ValidationFailure" ) ).intValue() ) );
			setUtilizationOverColor( new Color( Integer.valueOf( properties.getProperty( "ValidationFailure" ) ).intValue() ) );
		}
		if ( properties.getProperty( "WarningColor" ) != null ) {
			setWarningColor( new Color( Integer.valueOf( properties.getProperty( "WarningColor" ) ).intValue() ) );
			setUtilizationFullColor( new Color( Integer.valueOf( properties.getProperty( "WarningColor" ) ).intValue() ) );
		}
		if ( properties.getProperty( "InfoColor" ) != null ) {
			setInfoColor( new Color( Integer.valueOf( properties.getProperty( "InfoColor" ) ).intValue() ) );
			setUtilizationNormalColor( new Color( Integer.valueOf( properties.getProperty( "InfoColor" ) ).intValue() ) );
		}
		// Read after the shared keys above, so a dedicated Utilization key wins over the colour
		// copied from ValidationFailure, WarningColor or InfoColor.
		if ( properties.getProperty( "UtilizationOver" ) != null ) {
			setUtilizationOverColor( new Color( Integer.valueOf( properties.getProperty( "UtilizationOver" ) ).intValue() ) );
		}
		if ( properties.getProperty( "UtilizationFull" ) != null ) {
			setUtilizationFullColor( new Color( Integer.valueOf( properties.getProperty( "UtilizationFull" ) ).intValue() ) );
		}
		if ( properties.getProperty( "UtilizationNormal" ) != null ) {
			setUtilizationNormalColor( new Color( Integer.valueOf( properties.getProperty( "UtilizationNormal" ) ).intValue() ) );
		}
		if ( properties.getProperty( "UtilizationAdditional" ) != null ) {
			setUtilizationAdditionalColor( new Color( Integer.valueOf( properties.getProperty( "UtilizationAdditional" ) ).intValue() ) );
		}
		if ( properties.getProperty( "WarningColor" ) != null ) {
			setWarningColor( new Color( Integer.valueOf( properties.getProperty( "WarningColor" ) ).intValue() ) );
		}
		if ( properties.getProperty( "InfoColor" ) != null ) {
			setInfoColor( new Color( Integer.valueOf( properties.getProperty( "InfoColor" ) ).intValue() ) );
		}
		if ( properties.getProperty( "Windows" ) != null ) {
			setWindowsColor( new Color( Integer.valueOf( properties.getProperty( "Windows" ) ).intValue() ) );
		}
		if ( properties.getProperty( "InactiveWindows" ) != null ) {
			setInactiveWindowsColor( new Color( Integer.valueOf( properties.getProperty( "InactiveWindows" ) ).intValue() ) );
		}
		if ( properties.getProperty( "PageBackground" ) != null ) {
			setPageBackgroundColor( new Color( Integer.valueOf( properties.getProperty( "PageBackground" ) ).intValue() ) );
		}
		if ( properties.getProperty( "Tabs" ) != null ) {
			setTabsBackgroundColor( new Color( Integer.valueOf( properties.getProperty( "Tabs" ) ).intValue() ) );
		}
		if ( properties.getProperty( "DefaultFontSize" ) != null ) {
			setDefaultFontSize( Integer.valueOf( properties.getProperty( "DefaultFontSize" ) ).intValue() );
		}
		if ( properties.getProperty( "DefaultComponentSpacing" ) != null ) {
			setDefaultComponentSpacing( Integer.valueOf( properties.getProperty( "DefaultComponentSpacing" ) ).intValue() );
		}
		if ( properties.getProperty( "Links" ) != null ) {
			setLinksColor( new Color( Integer.valueOf( properties.getProperty( "Links" ) ).intValue() ) );
		}
		if ( properties.getProperty( "EnableAutoCommit" ) != null ) {
			// Flags here go through Value rather than Boolean.parseBoolean, so the accepted
			// spellings are whatever the Value class accepts.
			setEnableAutoCommit( new Value( properties.getProperty( "EnableAutoCommit" ) ).booleanValue() );
		}
		if ( properties.getProperty( "EnableDragDrop" ) != null ) {
			setEnableDragDrop( new Value( properties.getProperty( "EnableDragDrop" ) ).booleanValue() );
		}
		if ( properties.getProperty( "LoginImage" ) != null ) {
			setLoginImage( properties.getProperty( "LoginImage" ) );
		}
		if ( properties.getProperty( "LoginBackground" ) != null ) {
			setLoginBackground( properties.getProperty( "LoginBackground" ) );
		}
		if ( properties.getProperty( "LoginBackgroundFull" ) != null ) {
			setLoginBackgroundFull( properties.getProperty( "LoginBackgroundFull" ) );
		}
		if ( properties.getProperty( "BackgroundRepeat" ) != null ) {
			// The key is BackgroundRepeat, not LoginBackgroundRepeat; the static
			// getLoginBackgroundRepeat reads the same key, as does getLoginBackgroundOverlay with
			// BackgroundOverlay.
			setLoginBackgroundRepeat( Value.toBoolean( properties.getProperty( "BackgroundRepeat" ) ) );
		}
		if ( properties.getProperty( "BackgroundOverlay" ) != null ) {
			setLoginBackgroundOverlay( Value.toBoolean( properties.getProperty( "BackgroundOverlay" ) ) );
		}
		if ( properties.getProperty( "LoginFormPosition" ) != null ) {
			setLoginFormPosition( properties.getProperty( "LoginFormPosition" ) );
		}
		if ( properties.getProperty( "AccentColorAsBackground" ) != null ) {
			setAccentColorAsBackground( Value.toBoolean( properties.getProperty( "AccentColorAsBackground" ) ) );
		}
		if ( properties.getProperty( "ShowAccentBorder" ) != null ) {
			setShowAccentBorder( Value.toBoolean( properties.getProperty( "ShowAccentBorder" ) ) );
		}
		if ( properties.getProperty( "StartViewBackgroundImage" ) != null ) {
			setStartViewBackground( properties.getProperty( "StartViewBackgroundImage" ) );
		}
		if ( properties.getProperty( "StartViewBackgroundCover" ) != null ) {
			setStartViewBackgroundCover( Value.toBoolean( properties.getProperty( "StartViewBackgroundCover" ) ) );
		}
		if ( properties.getProperty( "Logo" ) != null ) {
			setLogoImage( properties.getProperty( "Logo" ) );
		}
		if ( properties.getProperty( "DefaultSelectionWidth" ) != null ) {
			// Widths are parsed through Value.intValue rather than Integer.valueOf, so their
			// accepted formats follow the Value class.
			setDefaultSelectionWidth( new Value( properties.getProperty( "DefaultSelectionWidth" ) ).intValue() );
		}
		if ( properties.getProperty( "DefaultDropDownWidth" ) != null ) {
			setDefaultDropDownWidth( new Value( properties.getProperty( "DefaultDropDownWidth" ) ).intValue() );
		}
		if ( properties.getProperty( "CollectionMenusDropDown" ) != null ) {
			setCollectionMenusDropDown( new Value( properties.getProperty( "CollectionMenusDropDown" ) ).booleanValue() );
		}
		if ( properties.getProperty( "StandardMenusDropDown" ) != null ) {
			setStandardMenusDropDown( new Value( properties.getProperty( "StandardMenusDropDown" ) ).booleanValue() );
		}
		if ( properties.getProperty( "OpenSingleSearchResult" ) != null ) {
			setOpenSingleSearchResult( new Value( properties.getProperty( "OpenSingleSearchResult" ) ).booleanValue() );
		}


		// Quick buttons come from keys such as ToolbarQuickButtons.1, ToolbarQuickButtons.2 and
		// ToolbarQuickButtons.10. The TreeMap orders them by the number after the dot, so .10
		// comes after .2 rather than between .1 and .2 as string order would put it.
		ValueList toolbarQuickButtons = new ValueList();
		Map<Integer, Value> sortedButtons = new TreeMap<> ();
		Iterator<String> buttonKeys = CollectionUtils.getEntriesStartingWith(
				properties.keySet(),
				"ToolbarQuickButtons."
		).iterator();
		while ( buttonKeys.hasNext() ) {
			String key = buttonKeys.next();
			String value = properties.getProperty( key );
			// Everything after the first dot must be a decimal integer, or parseInt throws and
			// construction fails. Keys .2 and .02 parse to the same position, and the one visited
			// later replaces the other.
			Integer position = Integer.parseInt( key.substring( key.indexOf('.') + 1 ) );
			sortedButtons.put( position,
					new Value( value ) );
		}
		toolbarQuickButtons.addAll( sortedButtons.values() );
		// No matching keys means an empty list, which falls back to the ten default buttons
		// instead of an empty toolbar.
		if ( toolbarQuickButtons.size() == 0 ) {
			// create default
			addDefaultQuickButtons ( toolbarQuickButtons );
		}
		// The setter copies these entries into the instance's own list rather than keeping this
		// local one.
		setToolbarQuickButtons( toolbarQuickButtons );

		if ( properties.getProperty( "CharacterCounter" ) != null ) {
			setCharacterCounter(
					new Value( properties.getProperty( "CharacterCounter" ) ).booleanValue() );
		}

		if ( properties.getProperty( "UseExtJSTheme" ) != null ) {
			setUseExtJSTheme(
					new Value( properties.getProperty( "UseExtJSTheme" ) ).booleanValue() );
		}
		
		if ( properties.getProperty( "HideReportRowsWhereAllCellsAccessDenied" ) != null ) {
			setHideReportRowsWhereAllCellsAccessDenied(
					new Value( properties.getProperty( "HideReportRowsWhereAllCellsAccessDenied" ) ).booleanValue() );
		}

		// The property holds an enum constant name. valueOf is case-sensitive and throws on
		// unknown names; that exception is only logged, so the field keeps its Folder initializer.
		String property = properties.getProperty( "FlyerFieldButtons" );
		if ( J.notEmpty( property ) ) {
			try {
				setFlyerFieldButtons(
						FlyerFieldButtons.valueOf( property ) );
			} catch ( Exception ex ) {
				BsmLogger.log( ex );
			}
		} else {
			// Taken when the property is absent or the check above fails; it sets Folder
			// explicitly, the same value as the field initializer.
			setFlyerFieldButtons(
					FlyerFieldButtons.Folder );
		}
		
		if ( properties.getProperty( "gui5.Selected" ) != null ) {
			// parseInt, like the valueOf calls above, reads a decimal integer, so the value must
			// be the RGB number written in decimal.
			setGui5SelectedColor( new Color( Integer.parseInt( properties.getProperty( "gui5.Selected" ) ) ) );
		}

		// Each display flag keeps its field initializer when its key is absent; for example
		// ShowDate stays true and ShowUserName stays false.
		if ( properties.getProperty( "ShowDate" ) != null ) {
			setShowDate ( new Value( properties.getProperty( "ShowDate" ) ).booleanValue() );
		}
		if ( properties.getProperty( "ShowUserMenu" ) != null ) {
			setShowUserMenu ( new Value( properties.getProperty( "ShowUserMenu" ) ).booleanValue() );
		}
		if ( properties.getProperty( "ShowUserName" ) != null ) {
			setShowUserName ( new Value( properties.getProperty( "ShowUserName" ) ).booleanValue() );
		}
		if ( properties.getProperty( "ShowClient" ) != null ) {
			setShowClient ( new Value( properties.getProperty( "ShowClient" ) ).booleanValue() );
		}
		if ( properties.getProperty( "SimpleActionBar" ) != null ) {
			setSimpleActionBar ( new Value( properties.getProperty( "SimpleActionBar" ) ).booleanValue() );
		}
		if ( properties.getProperty( "SaveAndCloseSkipWarnings" ) != null ) {
			setSaveAndCloseSkipWarnings ( new Value( properties.getProperty( "SaveAndCloseSkipWarnings" ) ).booleanValue() );
		}
		if ( properties.getProperty( "UseHome" ) != null ) {
			setUseHome ( Value.toBoolean( properties.getProperty( "UseHome" ) ) );
		}
		if ( properties.getProperty( "UseTimeScroll" ) != null ) {
			setUseTimeScrolling ( Value.toBoolean( properties.getProperty( "UseTimeScroll" ) ) );
		}
		if ( properties.getProperty( "HidePortalIcons" ) != null ) {
			setHidePortalIcons ( Value.toBoolean( properties.getProperty( "HidePortalIcons" ) ) );
		}

		// Every key starting with DashboardColors. contributes its value as a CSS colour string.
		// Empty values are skipped, and values that already start with '#' are kept unchanged.
		ValueList dashboardColors = new ValueList();
		Collection<String> dashboardColorEntries = CollectionUtils.getEntriesStartingWith(properties.keySet(), "DashboardColors.");
		for (String key : dashboardColorEntries) {
			String color = properties.getProperty(key);
			int first = color.indexOf(0);
			if (!color.isEmpty()) {
				if (!(color.charAt(0) == '#' || Character.digit(first, 16) != -1)) {
					color = "#" + color;
				}
				dashboardColors.add(new Value(color));
			}
		}
		// The collected list is reversed before it is stored, so its order is the reverse of the
		// order in which the keys were visited; unlike the quick buttons, no numeric sort is
		// applied.
		dashboardColors.reverse();
		setDashboardColors(dashboardColors);

		if ( properties.getProperty( "TopbarBackground" ) != null ) {
			// Stored as a Color and turned back into a hex string by getTopbarBackgroundColor;
			// Value.toInt decides which number formats are accepted here.
			Color color = new Color(Value.toInt(properties.getProperty( "TopbarBackground" )));
			setTopbarBackgroundColor(color);
		}

		if ( properties.getProperty( "DockbarBackgroundColor" ) != null ) {
			Color color = new Color(Value.toInt(properties.getProperty( "DockbarBackgroundColor" )));
			setDockbarBackgroundColor(color);
		}

		// A missing key defaults to "true", matching the field initializer. The setter is called
		// unconditionally, so the field always reflects the properties after construction.
		boolean dockbarAccentColorAsBorder = Value.toBoolean(properties.getProperty("DockbarAccentColorAsBorder", "true"));
		setDockbarAccentBorder(dockbarAccentColorAsBorder);


		boolean dockbarBackgroundGradient = Value.toBoolean(properties.getProperty("DockbarBackgroundGradient", "true"));
		setDockbarBackgroundGradient(dockbarBackgroundGradient);


		// A missing DockbarColorAuto defaults to "false". The constructor always overwrites the
		// field, so the effective default is false even though the field is initialised to true.
		boolean dockbarColorAuto = Value.toBoolean(properties.getProperty("DockbarColorAuto", "false"));
		setDockbarColorAuto(dockbarColorAuto);
		if ( properties.getProperty( "DockbarColor" ) != null ) {
			Color color = new Color(Value.toInt(properties.getProperty( "DockbarColor" )));
			setDockbarColorLight(color);
		}
		if ( properties.getProperty( "DockbarColorDark" ) != null ) {
			Color color = new Color(Value.toInt(properties.getProperty( "DockbarColorDark" )));
			setDockbarColorDark(color);
		}

		// No default string is given, so a missing AreaGradients key hands null to
		// Value.toBoolean. Whatever that returns always replaces the field's true initializer.
		boolean areaGradients = Value.toBoolean(properties.getProperty("AreaGradients"));
		setAreaGradients(areaGradients);

		// Every key starting with DockAreas holds a document link. The linked document is loaded
		// through the application, and its Color and DockType are stored under its Name. Two areas
		// with the same name leave only the one loaded last.
		Collection<String> dockAreaEntries = CollectionUtils.getEntriesStartingWith(properties.keySet(), "DockAreas");
		for (String dockArea : dockAreaEntries) {
			String raw = properties.getProperty(dockArea);
			try {
				DocumentLink link = new DocumentLink(raw);
				Document document = application.load(link);
				String areaName = document.stringValue("Name");
				Color color = document.colorValue("Color");
				setAreaColor(areaName, color);
				String dockType = document.stringValue("DockType");
				setAreaDockType(areaName, dockType);
			} catch (DataNotFoundException ex) {
				String msg = "Could not load area.";
				msg += " Visual_Default (DockAreas) might contain dead link (" + raw + ").";
				application.log(msg);
			} catch (MalformedDocumentLinkException ex) {
				// malformed entries are ignored
			}
		}

		// HTML editor settings are kept as raw strings, apart from the boolean flags;
		// HtmlEditorFontSizes is normalised by setHtmlEditorFontSize.
		if ( properties.getProperty( "HtmlEditor" ) != null ) {
			String value = properties.getProperty( "HtmlEditor" );
			setHtmlEditor( value );
		}

		if ( properties.getProperty( "HtmlEditorFontSizes" ) != null ) {
			String value = properties.getProperty( "HtmlEditorFontSizes" );
			setHtmlEditorFontSize( value );
		}
		if ( properties.getProperty( "HtmlEditorCodeEditor" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "HtmlEditorCodeEditor" ) );
			setHtmlEditorCodeEditor( value );
		}
		if ( properties.getProperty( "HtmlEditorDefaultTypeface" ) != null ) {
			String value = properties.getProperty( "HtmlEditorDefaultTypeface" );
			setHtmlEditorDefaultTypeface( value );
		}
		if ( properties.getProperty( "HtmlEditorDefaultFontSize" ) != null ) {
			String value = properties.getProperty( "HtmlEditorDefaultFontSize" );
			setHtmlEditorDefaultFontSize( value );
		}
		if ( properties.getProperty( "HtmlEditorDefaultJustify" ) != null ) {
			String value = properties.getProperty( "HtmlEditorDefaultJustify" );
			setHtmlEditorDefaultJustify( value );
		}
		if ( properties.getProperty( "HtmlEditorToolbarTypeface" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "HtmlEditorToolbarTypeface" ) );
			setHtmlEditorToolbarTypeface( value );
		}
		if ( properties.getProperty( "HtmlEditorApplyToPrint" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "HtmlEditorApplyToPrint" ) );
			setHtmlEditorApplyToPrint( value );
		}
		if ( properties.getProperty( "HtmlEditorFilterTypeface" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "HtmlEditorFilterTypeface" ) );
			setHtmlEditorFilterTypeface( value );
		}

		if ( properties.getProperty( "TextAreaFullWidth" ) != null ) {
			setTextAreaFullWidth( Value.toBoolean( properties.getProperty( "TextAreaFullWidth" ) ) );
		}
		if ( properties.getProperty( "UseCustomLogo" ) != null ) {
			setUseCustomLogo( Value.toBoolean( properties.getProperty( "UseCustomLogo" ) ) );
		}

		// This key is compared with equals instead of going through Value, so only the exact
		// lowercase string true enables the dirty-field image; anything else keeps "none".
		if ( properties.getProperty( "bsm.gui5.markChangedFields", "false" ).equals( "true" ) )
			setGui5FieldDirtyImage( "url('/projectile/extjs4/resources/themes/images/default/grid/dirty.gif')" );

		if ( properties.getProperty( "StartViewTiles" ) != null ) {
			setStartViewTiles( Value.toBoolean( properties.getProperty( "StartViewTiles" ) ) );
		}

		if ( properties.getProperty( "HomeButtonDisplay" ) != null ) {
			setHomeButtonDisplay(properties.getProperty( "HomeButtonDisplay" ) );
		}

		if ( properties.getProperty( "TopbarButtonText" ) != null ) {
			setTopbarButtonText(Value.toBoolean( properties.getProperty( "TopbarButtonText" ) ));
		}

		if ( properties.getProperty( "ActionBarButtonDisplay" ) != null ) {
			setActionBarButtonDisplay(properties.getProperty( "ActionBarButtonDisplay" ) );
		}

		if ( properties.getProperty( "TreeFieldIconDepth" ) != null ) {
			int value = Value.toInt( properties.getProperty( "TreeFieldIconDepth" ) );
			setTreeFieldIconDepth( value );
		}

		if ( properties.getProperty( "TreeFieldGroupIconDepth" ) != null ) {
			int value = Value.toInt( properties.getProperty( "TreeFieldGroupIconDepth" ) );
			setTreeFieldGroupIconDepth( value );
		}

		if ( properties.getProperty( "HideDocumentIcons" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "HideDocumentIcons" ) );
			setHideDocumentIcons( value );
		}

		if ( properties.getProperty( "UseMonochromeIcons" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "UseMonochromeIcons" ) );
			setUseMonochromeIcons( value );
		}

		if ( properties.getProperty( "UseMonochromeFallbackIcon" ) != null ) {
			boolean value = Value.toBoolean( properties.getProperty( "UseMonochromeFallbackIcon" ) );
			setUseMonochromeFallbackIcon( value );
		}
		if ( properties.getProperty( "MenuRowSpacing" ) != null ) {
			String value = properties.getProperty( "MenuRowSpacing" );
			setMenuRowSpacing( value );
		}
		if ( properties.getProperty( "MenuFontSize" ) != null ) {
			String value = properties.getProperty( "MenuFontSize" );
			setMenuFontSize( value );
		}
		if ( properties.getProperty( "MenuUnderlineSize" ) != null ) {
			String value = properties.getProperty( "MenuUnderlineSize" );
			setMenuUnderlineSize( value );
		}
		if ( properties.getProperty( "MenuFloatExpanderRight" ) != null ) {
			String value = properties.getProperty( "MenuFloatExpanderRight" );
			setMenuFloatExpanderRight( Value.toBoolean( value ) );
		}
		if ( properties.getProperty( "EnableTileBackground" ) != null ) {
			String value = properties.getProperty( "EnableTileBackground" );
			setEnableTileBackground( Value.toBoolean( value ) );
		}
		if ( properties.getProperty( "EnableTileColor" ) != null ) {
			String value = properties.getProperty( "EnableTileColor" );
			setEnableTileColor( Value.toBoolean( value ) );
		}
		if ( properties.getProperty( "EnableTileHeader" ) != null ) {
			String value = properties.getProperty( "EnableTileHeader" );
			setEnableTileHeader( Value.toBoolean( value ) );
		}
		if ( properties.getProperty( "TileBorderSize" ) != null ) {
			String value = properties.getProperty( "TileBorderSize" );
			setTileBorderSize( value );
		}

		// valueOf is case-sensitive; an unknown name leaves the AtField initializer in place.
		if ( properties.getProperty( "TooltipPosition" ) != null ) {
			try {
				setFieldTooltipMode( FieldTooltipPosition.valueOf( properties.getProperty( "TooltipPosition" ) ) );
			} catch (Exception ex) {
				// unknown value; keep the default tooltip position
			}
		}
	}


	private Color backgroundColor = DEFAULT_BACKGROUND_COLOR;

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor( Color backgroundColor ) {
		this.backgroundColor = backgroundColor;
	}


	private Color listHeaderColor = DEFAULT_LIST_HEADER_COLOR;

	public Color getListHeaderColor() {
		return listHeaderColor;
	}

	public void setListHeaderColor( Color listHeaderColor ) {
		this.listHeaderColor = listHeaderColor;
	}

	/**
	 * The Shaded1, Shaded2 and Shaded3 accessors are aliases for themeDefault, themeDark and
	 * themeBrightWarm. A write through either name shows up through the other, and applyTheme
	 * overwrites all of them.
	 */
	@Deprecated
	public Color getShaded1Color() {
		return themeDefault;
	}

	@Deprecated
	public void setShaded1Color(Color shaded1Color) {
		this.themeDefault = shaded1Color;
	}

	@Deprecated
	public Color getShaded2Color() {
		return themeDark;
	}

	@Deprecated
	public void setShaded2Color(Color shaded2Color) {
		this.themeDark = shaded2Color;
	}

	@Deprecated
	public Color getShaded3Color() {
		return themeBrightWarm;
	}

	@Deprecated
	public void setShaded3Color(Color shaded3Color) {
		this.themeBrightWarm = shaded3Color;
	}

	private Color themeDefault = THEME_DEFAULT;

	public Color getThemeDefault() {
		return themeDefault;
	}

	public void setThemeDefault( Color themeDefault ) {
		this.themeDefault = themeDefault;
	}


	private Color themeDark = THEME_DARK;

	public Color getThemeDark() {
		return themeDark;
	}

	public void setThemeDark( Color themeDark ) {
		this.themeDark = themeDark;
	}

	private Color themeBrightWarm = THEME_BRIGHT_WARM;

	public Color getThemeBrightWarm() {
		return themeBrightWarm;
	}

	public void setThemeBrightWarm( Color themeBrightWarm ) {
		this.themeBrightWarm = themeBrightWarm;
	}


	private Color separatorLinesColor = DEFAULT_SEPARATOR_LINES_COLOR;

	public Color getSeparatorLinesColor() {
		return separatorLinesColor;
	}

	public void setSeparatorLinesColor( Color separatorLinesColor ) {
		this.separatorLinesColor = separatorLinesColor;
	}


	private Color controlBorderColor = DEFAULT_CONTROL_BORDER_COLOR;

	public Color getControlBorderColor() {
		return controlBorderColor;
	}

	public void setControlBorderColor( Color controlBorderColor ) {
		this.controlBorderColor = controlBorderColor;
	}


	private Color errorColor = DEFAULT_ERROR_COLOR;

	public Color getErrorColor() {
		return errorColor;
	}

	public void setErrorColor( Color errorColor ) {
		this.errorColor = errorColor;
	}



	private Color warningColor = DEFAULT_WARNING_COLOR;

	public Color getWarningColor() {
		return warningColor;
	}

	public void setWarningColor( Color warningColor ) {
		this.warningColor = warningColor;
	}



	private Color infoColor = DEFAULT_INFO_COLOR;

	public Color getInfoColor() {
		return infoColor;
	}

	public void setInfoColor( Color infoColor ) {
		this.infoColor = infoColor;
	}


	/**
	 * Normal, full and over utilisation start from the info, warning and error defaults. The
	 * constructor replaces them from the shared keys or from their own Utilization keys.
	 */
	private Color utilizationNormalColor = DEFAULT_INFO_COLOR;

	public Color getUtilizationNormalColor() {
		return utilizationNormalColor;
	}

	public void setUtilizationNormalColor( Color utilizationNormalColor ) {
		this.utilizationNormalColor = utilizationNormalColor;
	}


	private Color utilizationFullColor = DEFAULT_WARNING_COLOR;

	public Color getUtilizationFullColor() {
		return utilizationFullColor;
	}

	public void setUtilizationFullColor( Color utilizationFullColor ) {
		this.utilizationFullColor = utilizationFullColor;
	}


	private Color utilizationOverColor = DEFAULT_ERROR_COLOR;

	public Color getUtilizationOverColor() {
		return utilizationOverColor;
	}

	public void setUtilizationOverColor( Color utilizationOverColor ) {
		this.utilizationOverColor = utilizationOverColor;
	}


	/**
	 * This colour has no shared key; only UtilizationAdditional changes it.
	 */
	private Color utilizationAdditionalColor = DEFAULT_INFO_COLOR;

	public Color getUtilizationAdditionalColor() {
		return utilizationAdditionalColor;
	}

	public void setUtilizationAdditionalColor( Color utilizationAdditionalColor ) {
		this.utilizationAdditionalColor = utilizationAdditionalColor;
	}


	private Color windowsColor = DEFAULT_WINDOWS_COLOR;

	public Color getWindowsColor() {
		return windowsColor;
	}

	public void setWindowsColor( Color windowsColor ) {
		this.windowsColor = windowsColor;
	}

	private Color inactiveWindowsColor = DEFAULT_INACTIVE_WINDOWS_COLOR;

	public Color getInactiveWindowsColor() {
		return inactiveWindowsColor;
	}

	public void setInactiveWindowsColor( Color inactiveWindowsColor ) {
		this.inactiveWindowsColor = inactiveWindowsColor;
	}


	private Color selectedColor = DEFAULT_SELECTED_COLOR;

	public Color getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor( Color selectedColor ) {
		this.selectedColor = selectedColor;
	}

	private Color gui5SelectedColor = DEFAULT_GUI5_SELECTED_COLOR;

	public Color getGui5SelectedColor() {
		return gui5SelectedColor;
	}

	public void setGui5SelectedColor( Color gui5SelectedColor ) {
		this.gui5SelectedColor = gui5SelectedColor;
	}


	private Color pageBackgroundColor = DEFAULT_SELECTED_COLOR;

	public Color getPageBackgroundColor() {
		return pageBackgroundColor;
	}

	public void setPageBackgroundColor( Color pageBackgroundColor ) {
		this.pageBackgroundColor = pageBackgroundColor;
	}

	private Color tabsBackgroundColor = new Color( 0xffffff );

	public Color getTabsBackgroundColor() {
		return tabsBackgroundColor;
	}

	public void setTabsBackgroundColor( Color tabsBackgroundColor ) {
		this.tabsBackgroundColor = tabsBackgroundColor;
	}


	private int defaultFontSize = DEFAULT_DEFAULT_FONT_SIZE;

	public int getDefaultFontSize() {
		return defaultFontSize;
	}

	public void setDefaultFontSize( int defaultFontSize ) {
		this.defaultFontSize = defaultFontSize;
	}


	private int defaultComponentSpacing = DEFAULT_DEFAULT_COMPONENT_SPACING;

	public int getDefaultComponentSpacing() {
		return defaultComponentSpacing;
	}

	public void setDefaultComponentSpacing( int defaultComponentSpacing ) {
		this.defaultComponentSpacing = defaultComponentSpacing;
	}



	private Color linksColor = DEFAULT_LINKS_COLOR;

	public Color getLinksColor() {
		return linksColor;
	}

	public void setLinksColor( Color linksColor ) {
		this.linksColor = linksColor;
	}


	private boolean enableAutoCommit = DEFAULT_ENABLE_AUTO_COMMIT;

	public boolean getEnableAutoCommit() {
		return enableAutoCommit;
	}

	public void setEnableAutoCommit( boolean enableAutoCommit ) {
		this.enableAutoCommit = enableAutoCommit;
	}


	private boolean enableDragDrop = DEFAULT_ENABLE_DRAG_DROP;

	public boolean getEnableDragDrop() {
		return enableDragDrop;
	}

	public void setEnableDragDrop( boolean enableDragDrop ) {
		this.enableDragDrop = enableDragDrop;
	}

	private String loginImage = DEFAULT_LOGIN_IMAGE;

	public String getLoginImage() {
		return loginImage;
	}


	/**
	 * Returns name of the image to display on the login page
	 */
	public static String getLoginImage( SystemProperties systemProperties ) {

		// Needs no VisualConfig instance; the key and the default match the constructor's
		// LoginImage handling.
		if ( systemProperties.getProperties().getProperty( "LoginImage" ) != null ) {
			return systemProperties.getProperties().getProperty( "LoginImage" );
		}
		return DEFAULT_LOGIN_IMAGE;

	}

	public static String getLoginBanner( SystemProperties systemProperties ) {

		// LoginBanner has no instance field; an absent key gives an empty string, not null.
		if ( systemProperties.getProperties().getProperty( "LoginBanner" ) != null ) {
			return systemProperties.getProperties().getProperty( "LoginBanner" );
		}
		return "";

	}


	public static String getLoginBackground( SystemProperties systemProperties ) {

		// An absent key gives null, because DEFAULT_LOGIN_BACKGROUND is null; the same holds for
		// LoginBackgroundFull below.
		if ( systemProperties.getProperties().getProperty( "LoginBackground" ) != null ) {
			return systemProperties.getProperties().getProperty( "LoginBackground" );
		}
		return DEFAULT_LOGIN_BACKGROUND;

	}

	public static String getLoginBackgroundFull( SystemProperties systemProperties ) {

		if ( systemProperties.getProperties().getProperty( "LoginBackgroundFull" ) != null ) {
			return systemProperties.getProperties().getProperty( "LoginBackgroundFull" );
		}
		return DEFAULT_LOGIN_BACKGROUND_FULL;

	}

	public static boolean getLoginBackgroundRepeat( SystemProperties systemProperties ) {

		if ( systemProperties.getProperties().getProperty( "BackgroundRepeat" ) != null ) {
			// Reads the same BackgroundRepeat key as the constructor and returns false when it is
			// absent.
			return Value.toBoolean( systemProperties.getProperties().getProperty( "BackgroundRepeat" ) );
		}
		return false;

	}
	public static List<String> getLoginSwitchingBackgrounds(SystemProperties systemProperties) {
		// Collects every entry of the custom login directory as a path relative to the web root: a
		// file a.jpg becomes images/custom/login/a.jpg. The directory is resolved through
		// Fullname.fullname from a path below the bundled Tomcat webapps folder. File.list gives
		// no guaranteed order and also returns subdirectory names.
		List<String> backgrounds = new ArrayList<>();

		String backgroundsPath = "images/custom/login/";
		File backgroundsDirectory = Fullname.fullname(new File("thirdparty/tomcat/webapps/projectile/" + backgroundsPath));
		if (backgroundsDirectory.exists()) {
			for (String background : backgroundsDirectory.list()) {
				backgrounds.add(backgroundsPath + background);
			}
		}
		// A missing or empty directory yields a one-entry list holding the built-in login
		// background, so the result is never empty.
		if (backgrounds.isEmpty()) {
			backgrounds.add("images/background-login6.jpg");
		}
		return backgrounds;
	}

	public static boolean getLoginBackgroundOverlay( SystemProperties systemProperties ) {

		if ( systemProperties.getProperties().getProperty( "BackgroundOverlay" ) != null ) {
			return Value.toBoolean( systemProperties.getProperties().getProperty( "BackgroundOverlay" ) );
		}
		return false;

	}

	public void setLoginImage( String loginImage ) {
		this.loginImage = loginImage;
	}

	private String loginBackground = DEFAULT_LOGIN_BACKGROUND;

	public String getLoginBackground() {
		return loginBackground;
	}

	public void setLoginBackground( String loginBackground ) {
		this.loginBackground = loginBackground;
	}

	private String loginBackgroundFull = DEFAULT_LOGIN_BACKGROUND_FULL;

	public String getLoginBackgroundFull() {
		return loginBackgroundFull;
	}

	public void setLoginBackgroundFull( String loginBackgroundFull ) {
		this.loginBackgroundFull = loginBackgroundFull;
	}

	private boolean loginBackgroundRepeat = DEFAULT_LOGIN_BACKGROUND_REPEAT;

	public boolean getLoginBackgroundRepeat() {
		return loginBackgroundRepeat;
	}

	public void setLoginBackgroundRepeat( boolean loginBackgroundRepeat ) {
		this.loginBackgroundRepeat = loginBackgroundRepeat;
	}

	private boolean loginBackgroundOverlay = DEFAULT_LOGIN_BACKGROUND_OVERLAY;

	public boolean getLoginBackgroundOverlay() {
		return loginBackgroundOverlay;
	}

	public void setLoginBackgroundOverlay( boolean loginBackgroundOverlay ) {
		this.loginBackgroundOverlay = loginBackgroundOverlay;
	}


	private String loginFormPosition = DEFAULT_LOGIN_FORM_POSITION;

	public String getLoginFormPosition() {
		return loginFormPosition;
	}


	/**
	 * Returns the position of the form on the login page
	 */
	public static String getLoginFormPosition( SystemProperties systemProperties ) {

		// An absent key gives Left, the same default as the instance field.
		if ( systemProperties.getProperties().getProperty( "LoginFormPosition" ) != null ) {
			return systemProperties.getProperties().getProperty( "LoginFormPosition" );
		}
		return DEFAULT_LOGIN_FORM_POSITION;

	}


	public void setLoginFormPosition( String loginFormPosition ) {
		this.loginFormPosition = loginFormPosition;
	}
	
	
	public static boolean getAccentColorAsBackground( SystemProperties systemProperties ) {
		
		// An absent key gives false, matching DEFAULT_ACCENT_COLOR_AS_BACKGROUND.
		if ( systemProperties.getProperties().getProperty( "AccentColorAsBackground" ) != null ) {
			return Value.toBoolean( systemProperties.getProperties().getProperty( "AccentColorAsBackground" ) );
		}
		return false;
		
	}
	
	
	private boolean accentColorAsBackground = DEFAULT_ACCENT_COLOR_AS_BACKGROUND;
	
	public boolean getAccentColorAsBackground() {
		return accentColorAsBackground;
	}
	
	public void setAccentColorAsBackground( boolean accentColorAsBackground ) {
		this.accentColorAsBackground = accentColorAsBackground;
	}
	
	
	private boolean showAccentBorder = false;
	
	public boolean getShowAccentBorder() {
		return showAccentBorder;
	}
	
	public void setShowAccentBorder( boolean showAccentBorder ) {
		this.showAccentBorder = showAccentBorder;
	}

	private boolean topbarButtonText = false;

	public boolean getTopbarButtonText() {
		return topbarButtonText;
	}

	public void setTopbarButtonText( boolean topbarButtonText ) {
		this.topbarButtonText = topbarButtonText;
	}


	private String startViewBackground = DEFAULT_STARTVIEW_BACKGROUND;

	public String getStartViewBackground() {
		return startViewBackground;
	}

	public void setStartViewBackground( String startViewBackground ) {
		this.startViewBackground = startViewBackground;
	}


	private boolean startViewBackgroundCover = false;

	public boolean getStartViewBackgroundCover() {
		return startViewBackgroundCover;
	}

	public void setStartViewBackgroundCover( boolean startViewBackgroundCover ) {
		this.startViewBackgroundCover = startViewBackgroundCover;
	}


	private String logoImage = DEFAULT_LOGO_IMAGE;

	public String getLogoImage() {
		return logoImage;
	}

	public void setLogoImage( String logoImage ) {
		this.logoImage = logoImage;
	}


	private int defaultSelectionWidth = DEFAULT_SELECTION_WIDTH;

	public int getDefaultSelectionWidth() {
		return defaultSelectionWidth;
	}

	public void setDefaultSelectionWidth( int defaultSelectionWidth ) {
		this.defaultSelectionWidth = defaultSelectionWidth;
	}


	private int defaultDropDownWidth = DEFAULT_DROP_DOWN_WIDTH;

	public int getDefaultDropDownWidth() {
		return defaultDropDownWidth;
	}

	public void setDefaultDropDownWidth( int defaultDropDownWidth ) {
		this.defaultDropDownWidth = defaultDropDownWidth;
	}


	private boolean collectionMenusDropDown = DEFAULT_COLLECTION_MENUS_DROP_DOWN;

	public boolean getCollectionMenusDropDown() {
		return collectionMenusDropDown;
	}

	public void setCollectionMenusDropDown( boolean collectionMenusDropDown ) {
		this.collectionMenusDropDown = collectionMenusDropDown;
	}


	private boolean standardMenusDropDown = DEFAULT_STANDARD_MENUS_DROP_DOWN;

	public boolean getStandardMenusDropDown() {
		return standardMenusDropDown;
	}

	public void setStandardMenusDropDown( boolean standardMenusDropDown ) {
		this.standardMenusDropDown = standardMenusDropDown;
	}


	private boolean openSingleSearchResult = DEFAULT_OPEN_SINGLE_SEARCH_RESULT;

	/**
	 * Owned by this instance. setToolbarQuickButtons copies into it, and getToolbarQuickButtons
	 * hands out this same list, so changes a caller makes to the returned list change the
	 * configuration.
	 */
	private ValueList toolbarQuickButtons;	// names of the toolbar quick buttons

	public boolean getOpenSingleSearchResult() {
		return openSingleSearchResult;
	}

	public void setOpenSingleSearchResult( boolean openSingleSearchResult ) {
		this.openSingleSearchResult = openSingleSearchResult;
	}
	// value can be one of the values from com.cyteto.v20.gui.constants.ToolbarButton.Type
	public ValueList getToolbarQuickButtons() {
			// A null list is replaced by a new one holding the ten default buttons before it is
			// returned.
			if ( toolbarQuickButtons == null ) {
					toolbarQuickButtons = new ValueList();
					addDefaultQuickButtons( toolbarQuickButtons );
			}
			return toolbarQuickButtons;
	}

	public void setToolbarQuickButtons( ValueList toolbarQuickButtons ) {
			// Clearing and refilling keeps the same list object, so references obtained earlier
			// from getToolbarQuickButtons see the new buttons.
			if ( this.toolbarQuickButtons == null ) this.toolbarQuickButtons = new ValueList();
			this.toolbarQuickButtons.clear();
			this.toolbarQuickButtons.addAll( toolbarQuickButtons );
	}

	private boolean characterCounter = DEFAULT_CHARACTER_COUNTER;

	public boolean getCharacterCounter() {
		return characterCounter;
	}

	public void setCharacterCounter( boolean characterCounter ) {
		this.characterCounter = characterCounter;
	}


	/**
	 * Prepends '#' to Value.toHex of the colour for use as a CSS colour; the topbar and dockbar
	 * getters build their strings the same way.
	 */
	public static String toHexString( Color c ) {
		return "#" + Value.toHex( c );
	}


	/**
	 * Defaults to true, so applyTheme replaces the theme colours unless UseExtJSTheme is
	 * configured false.
	 */
	private boolean useExtJSTheme = true;

	/**
	 * A deprecated alias for themeGray: the dialog background accessors read and write that field,
	 * so applyTheme changes it too.
	 */
	@Deprecated
	public Color getDialogBackgroundColor() {
		return themeGray;
	}

	@Deprecated
	public void setDialogBackgroundColor(Color dialogBackgroundColor) {
		this.themeGray = dialogBackgroundColor;
	}

	private Color themeGray = THEME_GRAY;

	public Color getThemeGray() {
		return themeGray;
	}

	public void setThemeGray(Color themeGray) {
		this.themeGray = themeGray;
	}

	public boolean isQuickButton( ToolbarButton.Type buttonId) {
			// Builds a Value from the enum constant name and looks it up in the list. Configured
			// entries therefore match only if Value equality treats them as equal to the
			// constant's exact name.
			return getToolbarQuickButtons().contains( new Value( buttonId.name() ) );
	}


	/**
	 * Adds the default quick buttons in this order. It is used when no ToolbarQuickButtons. keys
	 * are configured and by the getter's null fallback. Being static, it fills whichever list it
	 * is given without needing an instance.
	 */
	protected static void addDefaultQuickButtons( ValueList toolbarQuickButtons ) {
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.SaveAndClose.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.Save.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.Delete.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.Print.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.ToClipboard.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.AdditionalInformation.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.Flyer.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.Forum.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.Mail.name() ) );
			toolbarQuickButtons.add( new Value( ToolbarButton.Type.EditMode.name() ) );
	}


	/**
	 * Takes one colour for the named theme from ExtUtils and writes it into themeDefault,
	 * themeDark, themeBrightWarm, themeGray and the separator line colour. These five end up
	 * identical, and any SeparatorLines property value is overwritten. Nothing changes while
	 * useExtJSTheme is false.
	 */
	public void applyTheme( String theme ) {

		if ( getUseExtJSTheme() ) {

			Color color = ExtUtils.getColorForTheme( theme );

			setThemeDefault(color);
			setThemeDark(color);
			setThemeBrightWarm(color);
			setThemeGray(color);

			setSeparatorLinesColor(color);
		}

	}

    public boolean getUseExtJSTheme() {
		return useExtJSTheme;
	}

	public void setUseExtJSTheme(boolean useExtJSTheme) {
		this.useExtJSTheme = useExtJSTheme;
	}


	private boolean hideReportRowsWhereAllCellsAccessDenied = false;

	public boolean getHideReportRowsWhereAllCellsAccessDenied() {
		return hideReportRowsWhereAllCellsAccessDenied;
	}

	public void setHideReportRowsWhereAllCellsAccessDenied( boolean hideReportRowsWhereAllCellsAccessDenied ) {
		this.hideReportRowsWhereAllCellsAccessDenied = hideReportRowsWhereAllCellsAccessDenied;
	}


	/**
	 * Looks the component up by its class in the application instead of constructing one, so it
	 * returns whatever instance the application holds for that type.
	 */
	public static VisualConfig getInstance ( Application application ) {
		return application.getComponentOfType( VisualConfig.class );
	}

	private FlyerFieldButtons flyerFieldButtons = FlyerFieldButtons.Folder;

	public FlyerFieldButtons getFlyerFieldButtons() {
		return flyerFieldButtons;
	}

	public void setFlyerFieldButtons(FlyerFieldButtons flyerFieldButtons) {
		this.flyerFieldButtons = flyerFieldButtons;
	}

	private boolean showDate = true;

	public boolean getShowDate() {
		return showDate;
	}

	public void setShowDate( boolean showDate ) {
		this.showDate = showDate;
	}

	private boolean showUserMenu = true;

	public boolean getShowUserMenu() {
		return showUserMenu;
	}

	public void setShowUserMenu( boolean showUserMenu ) {
	    this.showUserMenu = showUserMenu;
	}

	private boolean showUserName = false;

	public boolean getShowUserName() {
		return showUserName;
	}

	public void setShowUserName( boolean showUserName ) {
		this.showUserName = showUserName;
	}

	private boolean showClient = false;

	public boolean getShowClient() {
		return showClient;
	}

	public void setShowClient( boolean showClient ) {
		this.showClient = showClient;
	}

	private boolean simpleActionBar = false;

	public boolean getSimpleActionBar() {
		return simpleActionBar;
	}

	public void setSimpleActionBar( boolean simpleActionBar ) {
		this.simpleActionBar = simpleActionBar;
	}

	private boolean useHome = true;

	public boolean getUseHome() {
		return useHome;
	}

	public void setUseHome( boolean useHome ) {
		this.useHome = useHome;
	}

	private boolean useTimeScrolling = true;

	public boolean getUseTimeScrolling () {
		return useTimeScrolling;
	}

	public void setUseTimeScrolling( boolean timeScroll ) {
		this.useTimeScrolling = timeScroll;
	}

	private boolean hidePortalIcons = false;

	public boolean getHidePortalIcons() {
		return hidePortalIcons;
	}

	public void setHidePortalIcons( boolean hidePortalIcons ) {
		this.hidePortalIcons = hidePortalIcons;
	}

	private boolean saveAndCloseSkipWarnings = true;

	public boolean getSaveAndCloseSkipWarnings() {
		return saveAndCloseSkipWarnings;
	}

	public void setSaveAndCloseSkipWarnings( boolean saveAndCloseSkipWarnings ) {
		this.saveAndCloseSkipWarnings = saveAndCloseSkipWarnings;
	}

	/**
	 * The constructor sets this to the list built from the DashboardColors. keys, which is empty
	 * when no such key exists; the list is stored as passed, not copied.
	 */
	private ValueList dashboardColors;

	public ValueList getDashboardColors() {
		return dashboardColors;
	}

	public void setDashboardColors(ValueList dashboardColors) {
		this.dashboardColors = dashboardColors;
	}

	private Color topbarBackgroundColor; // null until set

	/**
	 * Private, so only the constructor sets this colour, from the TopbarBackground key.
	 */
	private void setTopbarBackgroundColor(Color topbarBackgroundColor) {
		this.topbarBackgroundColor = topbarBackgroundColor;
	}

	public String getTopbarBackgroundColor() {
		// Without a configured colour, a fixed CSS hex string is returned, so callers always
		// receive a usable colour string and never null.
		if (topbarBackgroundColor == null) return "#494b56";
		return "#" + Value.toHex(topbarBackgroundColor);
	}

	private Color dockbarBackgroundColor; // null until set

	private void setDockbarBackgroundColor(Color dockbarBackgroundColor) {
		this.dockbarBackgroundColor = dockbarBackgroundColor;
	}

	public String getDockbarBackgroundColor() {
		// Falls back to a fixed hex string when DockbarBackgroundColor was not configured, the
		// same way as the topbar getter.
		if (dockbarBackgroundColor == null) return "#5a5c67";
		return "#" + Value.toHex(dockbarBackgroundColor);
	}

	private boolean dockbarBackgroundGradient = true;

	public void setDockbarBackgroundGradient(boolean dockbarBackgroundGradient) {
		this.dockbarBackgroundGradient = dockbarBackgroundGradient;
	}

	public boolean getDockbarBackgroundGradient() {
		return dockbarBackgroundGradient;
	}

	private boolean dockbarColorAuto = true;

	/**
	 * Both stay null until DockbarColor or DockbarColorDark is configured; their getters then
	 * return fixed light and dark hex strings.
	 */
	private Color dockbarColorLight;
	private Color dockbarColorDark;

	public void setDockbarColorAuto(boolean dockbarColorAuto) {
		this.dockbarColorAuto = dockbarColorAuto;
	}
	public boolean getDockbarColorAuto() {
		return dockbarColorAuto;
	}

	public void setDockbarColorLight(Color dockbarColorLight) {
		this.dockbarColorLight = dockbarColorLight;
	}
	public String getDockbarColorLight() {
		if (dockbarColorLight == null) return "#efefef"; // default light dockbar colour
		return "#" + Value.toHex(dockbarColorLight);
	}

	public void setDockbarColorDark(Color dockbarColorDark) {
		this.dockbarColorDark = dockbarColorDark;
	}
	public String getDockbarColorDark() {
		if (dockbarColorDark == null) return "#121212"; // default dark dockbar colour
		return "#" + Value.toHex(dockbarColorDark);
	}

	private boolean dockbarAccentBorder = true;

	public void setDockbarAccentBorder(boolean accentColorAsBorder) {
		this.dockbarAccentBorder = accentColorAsBorder;
	}
	public boolean getDockbarAccentBorder() {
		return dockbarAccentBorder;
	}

	private boolean areaGradients = true;

	public void setAreaGradients (boolean areaGradients) {
		this.areaGradients = areaGradients;
	}

	public boolean getAreaGradients () {
		return areaGradients;
	}

	/**
	 * Keyed by the area Name read from the DockAreas documents in the constructor.
	 */
	private Map<String, Color> areaColors = new HashMap<>();

	public void setAreaColor(String captionName, Color color) {
		// Stores a new Color built from the RGB int. The stored colour is therefore a separate
		// object, any alpha of the argument is dropped, and a null colour throws
		// NullPointerException.
		areaColors.put(captionName, new Color(color.getRGB()));
	}

	public boolean hasAreaColor(String caption) {
		return areaColors.containsKey(caption);
	}

	public Color getAreaColor(String caption) {
		// Unknown captions get black (RGB 0) rather than null; hasAreaColor tells a configured
		// black apart from a missing entry.
		return areaColors.getOrDefault(caption, new Color(0));
	}

	public String getAreaColorHex(String caption) {
		return Value.toHex(getAreaColor(caption));
	}

	private Map<String, String> areaDockTypes = new HashMap<String, String>();

	public void setAreaDockType(String captionName, String dockType) {
		areaDockTypes.put(captionName, dockType);
	}

	public String getAreaDockType(String caption) {
		// Unknown captions default to the dock type half.
		return areaDockTypes.getOrDefault(caption, "half");
	}

	/**
	 * Null unless HtmlEditor is configured; the default typeface, font size and justify strings
	 * below behave the same way.
	 */
	private String htmlEditor;

	public void setHtmlEditor( String value ) {
		htmlEditor = value;
	}

	public String getHtmlEditor() {
		return htmlEditor;
	}

	private boolean textAreaFullWidth = true;

	public boolean getTextAreaFullWidth() {
		return textAreaFullWidth;
	}

	public void setTextAreaFullWidth( boolean fullWidth ) {
		this.textAreaFullWidth = fullWidth;
	}

	/**
	 * The initializer may refer to the constant declared below it because static fields are
	 * initialised before any instance exists.
	 */
	private String htmlEditorFontSizes = HTML_EDITOR_FONT_SIZES;
	private static final String HTML_EDITOR_FONT_SIZES = "['8', '9', '10', '11', '12', '14', '18', '24', '36']";

	public String getHtmlEditorFontSizes() {
		return htmlEditorFontSizes;
	}

	public void setHtmlEditorFontSize( String value ) {
		// Null or blank input restores the default list of sizes.
		if (value == null || value.trim().isEmpty()) {
			htmlEditorFontSizes = HTML_EDITOR_FONT_SIZES;
		} else {
			// Splits on commas, trims each part, keeps only plain decimal numbers and quotes each
			// one into a bracketed list. For example, "8, 10.5, abc ,12" gives "['8', '10.5',
			// '12']". Input with no valid number, such as "-1, x", gives "[]".
			htmlEditorFontSizes = Arrays.stream(value.split(","))
									  .map(String::trim)
									  .filter(v -> v.matches("\\d+(\\.\\d+)?"))
									  .map(v -> "'" + v + "'")
									  .collect(Collectors.joining(", ", "[", "]"));
		}
	}

	private boolean useCustomLogo = false;

	public boolean getUseCustomLogo() {
		return useCustomLogo;
	}

	public void setUseCustomLogo( boolean useCustomLogo ) {
		this.useCustomLogo = useCustomLogo;
	}


	private boolean htmlEditorCodeEditor = false;

	public boolean getHtmlEditorCodeEditor() {
		return htmlEditorCodeEditor;
	}

	public void setHtmlEditorCodeEditor( boolean htmlEditorCodeEditor ) {
		this.htmlEditorCodeEditor = htmlEditorCodeEditor;
	}

	/**
	 * Holds a CSS background-image value; it stays "none" unless bsm.gui5.markChangedFields is
	 * exactly true.
	 */
	private String dirtyImage = "none";

	public String getGui5FieldDirtyImage() {
		return dirtyImage;
	}

	public void setGui5FieldDirtyImage( String dirtyImage ) {
		this.dirtyImage = dirtyImage;
	}


	private boolean startViewTiles = false;

	public void setStartViewTiles(boolean startViewTiles) {
		this.startViewTiles = startViewTiles;
	}

	public boolean getStartViewTiles() {
		return startViewTiles;
	}


	private String homeButtonDisplay = "left";

	private void setHomeButtonDisplay(String homeButtonDisplay) {
		// A null argument is turned into the default left, so the getter never returns null.
		if ( homeButtonDisplay == null ) homeButtonDisplay = "left";
		this.homeButtonDisplay = homeButtonDisplay;
	}

	public String getHomeButtonDisplay() {
		return homeButtonDisplay;
	}


	private String actionBarButtonDisplay = "TextNone";

	private void setActionBarButtonDisplay(String actionButtonDisplay) {
		// A null argument is turned into the default TextNone, so the getter never returns null.
		if ( actionButtonDisplay == null ) actionButtonDisplay = "TextNone";
		this.actionBarButtonDisplay = actionButtonDisplay;
	}

	public String getActionBarButtonDisplay() {
		return actionBarButtonDisplay;
	}


	/**
	 * Stays -1 until TreeFieldIconDepth is configured; the group depth below starts the same way.
	 */
	private int treeFieldIconDepth = -1;

	public int getTreeFieldIconDepth() { return treeFieldIconDepth; }

	public void setTreeFieldIconDepth( int treeFieldHideLeafIcons ) { this.treeFieldIconDepth = treeFieldHideLeafIcons; }

	private int treeFieldGroupIconDepth = -1;

	public int getTreeFieldGroupIconDepth() { return treeFieldGroupIconDepth; }

	public void setTreeFieldGroupIconDepth( int treeFieldHideGroupIcons ) { this.treeFieldGroupIconDepth = treeFieldHideGroupIcons; }


	private boolean hideDocumentIcons = false;

	public boolean getHideDocumentIcons() {
		return hideDocumentIcons;
	}

	public void setHideDocumentIcons( boolean hideDocumentIcons ) {
		this.hideDocumentIcons = hideDocumentIcons;
	}

	private String htmlEditorDefaultTypeface;

	public void setHtmlEditorDefaultTypeface( String value ) {
		htmlEditorDefaultTypeface = value;
	}

	public String getHtmlEditorDefaultTypeface() {
		return htmlEditorDefaultTypeface;
	}

	private String htmlEditorDefaultFontSize;

	public void setHtmlEditorDefaultFontSize( String value ) {
		htmlEditorDefaultFontSize = value;
	}

	public String getHtmlEditorDefaultFontSize() {
		return htmlEditorDefaultFontSize;
	}

	private String htmlEditorDefaultJustify;

	public void setHtmlEditorDefaultJustify( String value ) {
		htmlEditorDefaultJustify = value;
	}

	public String getHtmlEditorDefaultJustify() {
		return htmlEditorDefaultJustify;
	}

	private boolean htmlEditorToolbarTypeface = true;

	public boolean getHtmlEditorToolbarTypeface() {
		return htmlEditorToolbarTypeface;
	}

	public void setHtmlEditorToolbarTypeface( boolean value ) {
		this.htmlEditorToolbarTypeface = value;
	}

	private boolean htmlEditorApplyToPrint = true;

	public boolean getHtmlEditorApplyToPrint() {
		return htmlEditorApplyToPrint;
	}

	public void setHtmlEditorApplyToPrint( boolean value ) {
		this.htmlEditorApplyToPrint = value;
	}

	private boolean htmlEditorFilterTypeface = false;

	public boolean getHtmlEditorFilterTypeface() {
		return htmlEditorFilterTypeface;
	}

	public void setHtmlEditorFilterTypeface( boolean value ) {
		this.htmlEditorFilterTypeface = value;
	}

	private boolean useMonochromeIcons = false;		// set this to 'true' if you plan to use monochrome themes for your icons

	public boolean getUseMonochromeIcons() {
		return useMonochromeIcons;
	}

	public void setUseMonochromeIcons( boolean useMonochromeIcons ) {
		this.useMonochromeIcons = useMonochromeIcons;
	}

	private boolean useMonochromeFallbackIcon = false;		// set this to 'true' if you want documents of unknown type to appear in monochrome

	public boolean getUseMonochromeFallbackIcon() {
		return useMonochromeFallbackIcon;
	}

	public void setUseMonochromeFallbackIcon( boolean useMonochromeFallbackIcon ) {
		this.useMonochromeFallbackIcon = useMonochromeFallbackIcon;
	}

	private String menuRowSpacing;

	private void setMenuRowSpacing(String height) {
		this.menuRowSpacing = height;
	}

	public String getMenuRowSpacing() {
		// Returns an empty string instead of null when MenuRowSpacing is not configured;
		// getMenuFontSize works the same way.
		return menuRowSpacing == null ? "" : menuRowSpacing;
	}

	private String menuFontSize;

	private void setMenuFontSize(String height) {
		this.menuFontSize = height;
	}

	public String getMenuFontSize() {
		return menuFontSize == null ? "" : menuFontSize;
	}

	private boolean menuFloatExpanderRight = false;

	public boolean getMenuFloatExpanderRight() {
		return menuFloatExpanderRight;
	}

	public void setMenuFloatExpanderRight(boolean enabled) {
		this.menuFloatExpanderRight = enabled;
	}

	private String menuUnderlineSize;
	
	/**
	 * Unlike the row spacing and font size getters, this one returns null when MenuUnderlineSize
	 * is not configured.
	 */
	public String getMenuUnderlineSize() {
		return menuUnderlineSize;
	}

	public void setMenuUnderlineSize(String size) {
		this.menuUnderlineSize = size;
	}

	/**
	 * A boxed Boolean left null until EnableTileBackground is configured, so callers can tell
	 * unset from false; unboxing a null result throws NullPointerException.
	 */
	private Boolean enableTileBackground;

	public Boolean getEnableTileBackground() { return enableTileBackground; }

	public void setEnableTileBackground(Boolean enableTileBackground) {
		this.enableTileBackground = enableTileBackground;
	}

	/**
	 * Null until EnableTileColor is configured, like the tile background flag.
	 */
	private Boolean enableTileColor;

	public Boolean getEnableTileColor() { return enableTileColor; }

	public void setEnableTileColor(Boolean enableTileBackgroundColor) {
		this.enableTileColor = enableTileBackgroundColor;
	}
	/**
	 * Null until TileBorderSize is configured; stored as the raw property string.
	 */
	private String tileBorderSize;

	public String getTileBorderSize() { return tileBorderSize; }

	public void setTileBorderSize(String size) { this.tileBorderSize = size; }

	/**
	 * Null until EnableTileHeader is configured, like the other tile flags.
	 */
	private Boolean enableTileHeader;

	public Boolean getEnableTileHeader() { return enableTileHeader; }

	public void setEnableTileHeader(Boolean enableTileHeader) {
		this.enableTileHeader = enableTileHeader;
	}

	/**
	 * Stays AtField unless a valid TooltipPosition name is configured.
	 */
	private FieldTooltipPosition fieldTooltipMode = FieldTooltipPosition.AtField;

	public FieldTooltipPosition getFieldTooltipMode() {
		return fieldTooltipMode;
	}

	public void setFieldTooltipMode(FieldTooltipPosition fieldTooltipMode) {
		this.fieldTooltipMode = fieldTooltipMode;
	}
}
