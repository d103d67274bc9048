/*
 * Keeps a static registry that maps each Gui5Ref to the TimelineAction serving it, and uses it
 * with document links to turn refs and action strings into views, captions, icons, areas and
 * access decisions. A ref whose entity starts with "^" is treated as a document link and handled
 * through the application; every other ref goes through the registry or through the fixed branches
 * of createView. The registry and the plugin prefix list are filled once in the static initializer
 * and shared by all callers. The caption updaters push a rebuilt Action to the dock and to the
 * current transaction's action list.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.gui.ArchiveSearchView;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.background.BackgroundTasksAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.QueryManagerTimelineAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.expression.ShowSystemParameters;
import com.cyteto.v20.flyer.FlyerSearchViewAction;
import com.cyteto.v20.flyer.FlyerViewAction;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UnknownRefException;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Actions;
import com.cyteto.v20.gui.gui5.start.StartView;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarAction;
import com.cyteto.v20.gui.gui5.timelineaction.Create;
import com.cyteto.v20.gui.gui5.timelineaction.Find;
import com.cyteto.v20.gui.gui5.timelineaction.ReloadConfigs;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineAction;
import com.cyteto.v20.gui.gui5.timelineaction.TimelinePerformAction;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.wiki.WikiViewAction;
import com.cyteto.v20.importing.gui.ImportViewAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.gui.SimpleMailerView;
import com.cyteto.v20.queue.QueueTasksAction;
import com.cyteto.v20.report.chart.gui5.ChartViewAction;
import com.cyteto.v20.report.designer.ReportDesignerViewAction;
import com.cyteto.v20.scripting.InterpreterTimelineAction;
import com.cyteto.v20.totp.TotpSetup;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerViewCreator;
import com.cyteto.v20.workflow.gui.WorkflowManager;
import com.cyteto.v20.workflow.gui.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages things related to Gui5Refs
 */
public class Refs {

	/**
	 * An action trigggered via timeline. Defined by class TimelineAction.
	 */
	private static class SystemView implements TimelineAction {
		/**
		 * SystemView returns the fixed ref, icon, caption and area it was built with, whatever
		 * action is passed in; ref is also the key registerTimelineAction stores it under.
		 */
		Gui5Ref ref;
		String icon;
		LocalizeableObject caption;
		/**
		 * May be null, in which case getAreaForAction returns null for this action.
		 */
		Area area;

		SystemView( Gui5Ref ref, String icon, LocalizeableObject caption, Area area ) {
			this.ref = ref;
			this.icon = icon;
			this.caption = caption;
			this.area = area;
		}

		@Override
		public Gui5Ref getName() {
			return ref;
		}

		@Override
		public String getIcon( ActionString action ) {
			return icon;
		}

		@Override
		public LocalizeableObject getCaption( Application application, ActionString action ) {
			return caption;
		}

		@Override
		public Area getArea( Areas areas, ActionString action ) {
			return area;
		}

		@Override
		public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
			// Always grants access, so hasAccess never refuses a ref served by a SystemView unless
			// it is also a document link.
			return true;
		}
	}

	/**
	 * Name prefixes for refs with entity "app"; getTimelineAction scans them in insertion order
	 * and the first match wins.
	 */
	private static List<String> plugins = new ArrayList<String>();

	/**
	 * Maps names and actions to TimelineActions.
	 */
	private static StrictMap<Gui5Ref,TimelineAction> timelineActions =
		new StrictHashMap<Gui5Ref,TimelineAction>();

	static {
		// Each action is stored under its own getName() value; the SystemView entries need no
		// special view class, since their captions and icons are fixed values.
		registerTimelineAction( new SystemView(
			OverviewView.REF, null,
			Loc.name( OverviewView.REF.getEntity() ), null ) );
		registerTimelineAction( new SystemView(
			new Gui5Ref( "ChartTest" ), null,
			Loc.name( "ChartTest" ), null ) );
		// "Workflow" reuses the AssistantView caption, so both entries show the same name.
		registerTimelineAction( new SystemView(
			new Gui5Ref( "Workflow" ), null,
			Loc.name( AssistantView.REF.toString() ), null ) );
		registerTimelineAction( new SystemView(
			AssistantView.REF, null,
			Loc.name( AssistantView.REF.toString() ), null ) );
		registerTimelineAction( new SystemView(
			new Gui5Ref( "Find" ), null, Loc.name( "Search" ), null ) );
		registerTimelineAction( new SystemView(
			new Gui5Ref( "Search" ), null, Loc.name( "Search" ), null ) );
		registerTimelineAction( new SystemView(
			StartView.REF, "fff_flag_blue", StartView.CAPTION, null ) );
		registerTimelineAction( new SystemView(
			ShowSystemParameters.REF, "fff_parameters",
			ShowSystemParameters.CAPTION, Areas.getAdminArea() ) );
		registerTimelineAction( new QueryManagerTimelineAction() );
		registerTimelineAction( new InterpreterTimelineAction() );
		registerTimelineAction( new TeamCalendarAction() );
		registerTimelineAction( new BackgroundTasksAction() );
		registerTimelineAction( new QueueTasksAction() );
		registerTimelineAction( new ImportViewAction() );
		registerTimelineAction( new ReportDesignerViewAction() );
		registerTimelineAction( new ChartViewAction() );
		registerTimelineAction( new FlyerSearchViewAction() );
		registerTimelineAction( new WikiViewAction() );
		registerTimelineAction( new ExtPortalViewStarter() );
		registerTimelineAction( new WorkflowManager.WorkflowManagerTimelineAction() );
		registerTimelineAction( new SimpleMailerView.SimpleMailerViewTimelineAction() );

		// These three are stored under their NAME constants rather than through
		// registerTimelineAction.
		timelineActions.put( ReloadConfigs.NAME, new ReloadConfigs() );
		timelineActions.put( Create.NAME, new Create() );
		timelineActions.put( Find.NAME, new Find() );

		// Each plugin prefix is added to plugins next to the action that serves it, so "app" refs
		// whose instance starts with that prefix can be normalized to it.
		plugins.add( "infomarket" );
		registerTimelineAction( new PluginViewAction( "infomarket", "infomarket", Loc.name( "InfoMarket" ), null, "InfoMarket" ) );
		plugins.add( "flyer" );
		registerTimelineAction( new FlyerViewAction( "flyer" ) );
		plugins.add( "forum" );
		registerTimelineAction( new PluginViewAction( "forum", "forum", Loc.name( "Forum" ), null, "Forum" ) );
		plugins.add( "cockpit" );
		registerTimelineAction( new PluginViewAction( "cockpit", "fff_clock", Loc.name( "Cockpit" ), null, "Cockpit" ) );
	}

	/**
	 * Creates a view instance for the given ref.
	 */
	public static Gui5EnabledView createView( Gui5Application application,
		Gui5Ref ref, Document document )
		throws
		MalformedDocumentLinkException,
		DataNotFoundException,
		AccessException,
		UnknownRefException,
		ApplicationException {

		// The view is chosen in a fixed order: document link first, then the explicit ref checks,
		// then a registered TimelineViewAction; the first branch that matches wins.
		Gui5EnabledView view = null;

		// Non-null only when the ref entity starts with "^"; access is checked before any view or
		// document is created.
		DocumentLink link = getDocumentLinkForAction( ActionString.open( ref ) );

		if ( !hasAccess( application, ref, link ) ) {
			throw new AccessException( Loc.access( "Access denied" ) );
		}

		if ( link != null ) {
			// A document supplied by the caller is reused; it is loaded from the link only when
			// null.
			if ( document == null )
				document = application.load( link );
			view = application.createDocumentView( document );
		} else if ( ref.equals( OverviewView.REF ) ) {
			view = application.getOverviewView();
		} else if ( ref.equals( GlobalDataView.REF ) ) {
			view = application.getGlobalDataView();
		} else if ( ref.equals( SearchView.REF ) ||
			ref.equals( SearchView.OLD_REF ) ) {
			view = SearchView.getInstance( application );
		} else if ( ref.getEntity().startsWith( "ChartTest" ) ) {
			view = new EmptyView( application, ref );
		} else if ( ref.getEntity().startsWith( "_Fields" ) ) {
			view = new EmptyView( application, ref );
			// Seeds the empty view's document with a single byte value under "v".
			view.getDocument().addValue( "v", (byte) 0 );
		} else if ( ref.getEntity().equals( "Frame" ) ) {
			view = new FrameView( application, ref.getInstance() );
		} else if ( ref.equals( Dock.REF ) ) {
			view = application.getDock();
		} else if ( ref.equals( StartView.REF ) ) {
			view = application.getStartView();
		} else if ( ref.equals( TestView.REF ) ) {
			view = new TestView( application );
		} else if ( ref.equals( AssistantView.REF ) ||
			ref.equals( AssistantView.OLD_REF ) ) {
			view = application.getAssistant( (Gui5Application) application );
		} else if ( ref.equals( HomeView.REF ) ) {
			view = application.getHomeView();
		} else if ( ref.equals( IntroView.REF ) ) {
			// The UseHome system property defaults to "true"; any value Value.toBoolean reads as
			// false sends IntroView.REF to the start view instead.
			if ( Value.toBoolean( System.getProperty( "UseHome", "true" ) ) ) {
				view = application.getIntroView();
			} else {
				view = application.getStartView();
			}
		} else if ( ref.equals( ContextView.REF ) ) {
			view = application.getContextView();
		} else if ( ref.equals( ArchiveSearchView.REF ) ) {
			view = application.getComponentOfType( ArchiveSearchView.class );
		} else if ( ref.equals( ShowSystemParameters.REF ) ) {
			view = new ShowSystemParameters( application );
		} else if ( ref.equals( MailerView.REF ) ) {
			view = MailViewCreator.createMailView( application );
		} else if ( ref.equals( SimpleMailerView.REF ) ) {
        try {
            // Checked exceptions from this constructor are rethrown unchecked, so they bypass the
            // declared throws list.
            view = new SimpleMailerView(application);
        } catch (Exception ex ) {
          throw new RuntimeException(ex);
        }
		} else if ( ref.equals( PasswordView.REF ) ) {
			PasswordManager manager = PasswordManager.getInstance();
			view = new PasswordView( application, manager, false );
		} else if ( ref.equals(TotpSetup.REF)) {
			view = TotpSetup.SetupView.create((Gui5Application) application);
		} else if ( ref.getEntity().equals( BallotManagerView.REF.getEntity() ) ) {
			if ( ref.getInstance() == null ) {
				view = BallotManagerViewCreator.createView( (Gui5Application) application );
			} else {
				view = WorkflowMessage.getInstance( (Gui5Application) application )
					.getVotingDialog( ref.getInstance() );
			}
		} else if ( ref.getEntity().equals( "KanbanConfiguration" ) ) {
			view = KanbanViewCreator.createConfigurationView( (Gui5Application) application, ref );
		} else if ( ref.toString().startsWith( "+.|" ) ) {
			NewDocumentLink newRef = NewDocumentLink.parse( ref.toString() );
			Gui5EnabledView parent = application.getView( newRef.getParent(), true );
			view = parent.createEditRowView( newRef, true );
		} else {
			// Only a TimelineViewAction can build a view here; any other registered action, or
			// none, leaves view null and leads to UnknownRefException.
			TimelineAction timelineAction = getTimelineAction( ref );

			if ( timelineAction != null &&
				( timelineAction instanceof TimelineViewAction ) ) {
				view = ( (TimelineViewAction) timelineAction ).createView( application, ref );
			}
		}

		if ( view == null ) {
			throw new UnknownRefException( ref );
		}

		// A failing init is shown to the user, but the view is still returned.
		try {
			view.init();
		} catch ( ApplicationException ex ) {
			application.show( ex );
		}

		return view;
	}

	private static boolean hasAccess( Application application, Gui5Ref ref, DocumentLink link ) {

		// Both checks must pass: the registered timeline action's own getAccess, then, for
		// document links, an admin check on the link's datastore.
		boolean hasAccess = true;

		if ( hasAccess && ref != null ) {
			// Lookup goes through getTimelineAction, so plugin normalization and the instance-less
			// fallback apply here too.
			TimelineAction timelineAction = Refs.getTimelineAction( ref );
			if ( timelineAction != null )
				hasAccess = timelineAction.getAccess( application, ref, link );
		}

		if ( hasAccess && link != null ) {
			hasAccess = BsmAccessLogic.checkAdminAccess( application, link.getDatastore() );
		}

		return hasAccess;
	}

	//-------------------------------------------------------------------------
	// Caption etc.
	//-------------------------------------------------------------------------

	public static Area getAreaForAction( ActionString action, Areas areas ) {
		// For documents, the area configured for the datastore and type wins; otherwise the
		// "Config" and "Clients" datastores fall back to the admin area.
		DocumentLink link = getDocumentLinkForAction( action );
		if ( link != null ) {
			Area area = areas.getAreaForDocumentType(
				link.getDatastore(), link.getType() );
			if ( area != null ) {
				return area;
			}

			if ( J.equal( "Config", link.getDatastore() ) || J.equal( "Clients", link.getDatastore() ) ) {
				return Areas.getAdminArea();
			}
		} else {
			// Non-document actions take their area from the timeline action, which may return
			// null.
			TimelineAction timelineAction = getTimelineAction( action );
			if ( timelineAction != null ) {

				return timelineAction.getArea( areas, action );
			}
		}

		return null;
	}

	public static String getCaption( ActionString action, Application application, boolean withType ) {
		// Passes a null default, so an action with neither link nor timeline action gets its ref
		// text as caption.
		return getCaption( action, application, withType, null );
	}

	/**
	 * Returns the caption of an action.
	 * In case of a document action, the caption of
	 * that document is returned. Otherwise, the corresponding
	 * timeline action is used to determine the caption.
	 * If there is no timeline action either, the default caption
	 * or else the ref is returned.
	 */
	public static String getCaption( ActionString action, Application application, boolean withType, String defaultCaption ) {
		DocumentLink link = getDocumentLinkForAction( action.getRef() );
		if ( link != null ) {
			return application.getCaption( link, withType );
		}

		TimelineAction timelineAction = getTimelineAction( action );
		if ( timelineAction != null ) {
			LocalizeableObject caption = timelineAction.getCaption( application, action );

			// A timeline action with a null caption yields null, not the default caption.
			return caption == null ? null : caption.toString( application );
		}

		// String concatenation turns a null ref into the text "null".
		return defaultCaption != null ? defaultCaption : "" + action.getRef();
	}

	@SuppressWarnings("deprecation" )
	public static void updateCaption( Gui5EnabledView view ) {
		// Requires a Gui5Application; the rebuilt Action is handed to the dock and then to the
		// current transaction's actions.
		Gui5Application application = (Gui5Application) view.getApplication();
		Actions actions = application.getCurrentTransaction().getActions();

		ActionString actionString = ActionString.open( view.getRef() );

		Action action = new Action( actionString );

		// The long caption includes the type and the short one does not; each falls back to the
		// view's own caption of the same kind.
		String caption = getCaption( actionString, application, true, view.getCaption( true ) );
		action.setCaption( caption );
		// The tooltip is derived from the long caption just computed.
		action.setTooltip( actionString.getCaption( application, true, caption ) );
		caption = getCaption( actionString, application, false, view.getCaption( false ) );
		action.setShortCaption( caption );

		Dock dock = application.getDock();

		action.setFavorite( dock.isFavorite( actionString ) );
		action.setBookmark( dock.isBookmark( actionString ) );
		action.setBookmarkOrder( dock.getBookmarkOrder( actionString ) );

		// The mail indicator is set only for actions the dock recognizes as the mailer.
		if ( dock.isMailer( action ) ) {
			action.setIndicator( dock.getMailIndicator() );
		}

		dock.updateCaption( action );

		actions.update( action );
	}

	/**
	 * Gets the icon for an action.
	 */
	public static String getIconForAction( ActionString action, Application application ) {
		DocumentLink link = getDocumentLinkForAction( action );
		if ( link != null ) {
			return application.getIcon( link );
		}

		TimelineAction timelineAction = getTimelineAction( action );

		return timelineAction == null ? null : timelineAction.getIcon( action );
	}

	/**
	 * Evalutes whether the state of a document view shall be regarded as dirty.
	 */
	public static boolean isViewDirty( Gui5Ref ref, Gui5Application application ) {
		// A ref with no commit buffer entry counts as clean.
		CommitBufferEntry entry = application.getCommitBuffer().get( ref );

		return entry != null && entry.isDirty();
	}

	public static boolean supportRecent( ActionString action ) {
		// Open actions always qualify; otherwise only actions backed by a TimelineViewAction or
		// TimelinePerformAction do.
		if ( action.isOpenAction() ) {
			return true;
		}

		TimelineAction timelineAction = getTimelineAction( action );
		if ( timelineAction != null &&
			( timelineAction instanceof TimelineViewAction ||
			  timelineAction instanceof TimelinePerformAction ) ) {
			return true;

		}

		return false;
	}

	public static Gui5Ref cleanup( Gui5Ref ref ) {
		// Compares the whole ref text, so only a bare "Find" is mapped to the search view.
		if ( ref.toString().equals( "Find" ) ) {
			return SearchView.REF;
		}
		return ref;
	}

	//-------------------------------------------------------------------------
	// Ref heuristics
	//-------------------------------------------------------------------------

	/**
	 * If the given actions identifies a Document, the corresponding DocumentLink
	 * will be returned. Otherwise, null is returned.
	 */
	public static DocumentLink getDocumentLinkForAction( ActionString action ) {
		Gui5Ref ref = action.getRef();

		// Actions without a ref have no document link.
		return ref == null ? null : getDocumentLinkForAction( ref );
	}

	public static DocumentLink getDocumentLinkForAction( Gui5Ref ref ) {
		// The whole entity string, including the leading "^", is parsed as the link; a parse
		// failure becomes an unchecked RuntimeException, so callers need not declare it.
		if ( ref != null && ref.getEntity().startsWith( "^" ) ) {
			try {
				return new DocumentLink( ref.getEntity() );
			} catch ( MalformedDocumentLinkException ex ) {
				throw new RuntimeException( ex ); // this should not happen
			}
		} else {
			return null;
		}
	}

	//-------------------------------------------------------------------------
	// Timeline
	//-------------------------------------------------------------------------

	public static void registerTimelineAction( TimelineAction timelineAction ) {
		// Keyed by the action's own getName(), which must therefore be set when this is called.
		timelineActions.put( timelineAction.getName(), timelineAction );
	}

	/**
	 * Returns a timeline action for the specified action.
	 * This may be null, if no such action exists.
	 */
	public static TimelineAction getTimelineAction( ActionString action ) {
		// Global actions are looked up by their action name; all other actions by their ref.
		if ( action.isGlobalAction() ) {
			return getTimelineAction( new Gui5Ref( action.getActionName() ) );
		}

		return getTimelineAction( action.getRef() );
	}

	public static TimelineAction getTimelineAction( Gui5Ref ref ) {
		// check for plugins:
		if ( ref.getEntity().equals( "app" ) ) {
			String name = ref.getInstance();
			if ( name != null ) {
				for ( String plugin : plugins ) {
					if ( name.startsWith( plugin ) ) {
						ref = new Gui5Ref( "app", plugin );
						break;
					}
				}
			}
		}

		// The exact ref is tried first; if it is not registered, the same ref without its instance
		// is tried, so one registration covers every instance of an entity.
		TimelineAction timelineAction = timelineActions.get( ref );

		// Try with ref without possible instance.:

		if ( timelineAction == null ) {
			timelineAction = timelineActions.get( ref.withoutInstance() );
		}

		return timelineAction;
	}

	/**
	 * If the given document is in edit also in the Gui5 frontend,
	 * update the caption of the view based on this document.
	 */
	@SuppressWarnings("deprecation" )
	public static void updateCaption( Document document ) {
		// Runs only for Gui5 applications, and only when a view for the document is found in the
		// commit buffer.
		if ( document.getApplication().gui5() ) {
			Gui5Application application =
				(Gui5Application) document.getApplication();

			CommitBuffer commitBuffer = application.getCommitBuffer();
			Gui5Ref ref = new Gui5Ref( document );

			Gui5EnabledView view = commitBuffer.find( ref );
			if ( view != null ) {
				updateCaption( view );
			}
		}

	}
}
