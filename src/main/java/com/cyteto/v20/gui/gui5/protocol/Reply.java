/*
 * Collects everything one server response sends to the GUI client and serializes it to JSON
 * through Pojos: values, actions, events, structures, problems, views, dialog, captions,
 * selections, hrefs, state, clipboard and more. Most parts are public fields left null until their
 * getter creates them, so parts never touched stay null. cleanUp resets actions and structures to
 * null when they were created but stayed empty. show turns a Gui5EnabledView into a View entry;
 * getView keeps at most one entry per ref, and close takes it out again. getOptions and
 * getStructure both write into the shared Structures map.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.ClientJavascriptView;
import com.cyteto.v20.gui.gui5.views.GenericView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.PluginView;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Reply {
	
	public Values values;
	public Actions actions;
	public Events events;
	public Answer answer;
	public Structures structure;
	
	public List<Problem> problems;
	public Boolean success;
	public String message;
	
	public Map<String, String> captions;
	public Map<String, String> formats;
	public Options options;
	public Values selections;
	public List<Gui5Ref> close;
	public Boolean clearAllProblems;
	public Set<Gui5Ref> clearProblems;
	public Dialog dialog;
	public List<View> views;
	public Boolean reload;
	public Bubbles bubbles;
	
	/**
	 * Set once when the reply is constructed, in epoch milliseconds, and only read through
	 * getTimestamp.
	 */
	private long timestamp = System.currentTimeMillis();

	public List<String> hrefs;
	public Map<String, String> state;
	public String logoutUrl;
	public List<String> clipboard;
	
	public Values getValues() {
		if ( values == null ) {
			values = new Values();
		}
		return values;
	}
	
	
	public Actions getActions() {
		if ( actions == null ) {
			actions = new Actions();
		}
		return actions;
	}
	
	
	public Events getEvents() {
		if ( events == null ) {
			events = new Events();
		}
		return events;
	}
	
	
	public Answer getAnswer() {
		if ( answer == null ) {
			answer = new Answer();
		}
		return answer;
	}
	
	
	/**
	 * Unlike the other getters, returns null when nothing exists yet and create is false.
	 */
	public Structures getStructures( boolean create ) {
		if ( structure == null ) {
			if ( create ) {
				structure = new Structures();
			}
		}
		return structure;
	}
	
	
	/**
	 * Uses a generic structure when the view supplies no JSON; that fallback needs the view to
	 * also be a com.cyteto.v20.gui.View.
	 */
	public void getStructure( Gui5EnabledView view ) {
		Gui5ViewJson json = view.getGui5Json( false );
		if ( json == null ) {
			json = GenericView.createGenericStructure( (com.cyteto.v20.gui.View)view );
		}
		// The view JSON adds itself to this reply; when the view gave none, the generic structure
		// built from the view is used instead.
		json.addToReply( this );
	}
	
	
	/**
	 * Private: problems enter only through addProblem.
	 */
	private List<Problem> getProblems() {
		if ( problems == null ) {
			problems = new ArrayList<>();
		}
		return problems;
	}
	
	
	public void clearProblems() {
		// Sets a single flag for all problems, separate from the per-ref set filled by
		// clearProblems(Set).
		clearAllProblems = true;
	}
	
	
	/**
	 * Accumulates refs across calls; the HashSet drops a ref that is added twice.
	 */
	public void clearProblems( Set<Gui5Ref> refs ) {
		if ( clearProblems == null ) {
			clearProblems = new HashSet<>();
		}
		clearProblems.addAll( refs );
	}
	
	
	public Map<String,String> getCaptions() {
		if ( captions == null ) {
			captions = new HashMap<>();
		}
		return captions;
	}
	
	
	public Map<String,String> getFormats() {
		if ( formats == null ) {
			formats = new HashMap<>();
		}
		return formats;
	}
	
	
	public Options getOptions() {
		if ( options == null ) {
			// Options are built on the reply's Structures map, which is created here when missing,
			// so options and structures share one map.
			options = new Options( getStructures( true ) );
		}
		return options;
	}
	
	
	public Values getSelections() {
		if ( selections == null ) {
			selections = new Values();
		}
		return selections;
	}
	
	
	public void close( Gui5Ref ref ) {
		if ( close == null ) {
			close = new ArrayList<>();
		}
		close.add( ref );
		// getView creates an entry for ref when none exists, and remove takes it out at once, so
		// afterwards the list holds no entry for ref either way. Entries created before with the
		// same ref are found by equals.
		if ( views != null ) {
			views.remove( getView( ref, true ) );
		}
	}
	
	
	public Dialog getDialog() {
		if ( dialog == null ) {
			dialog = new Dialog();
		}
		return dialog;
	}
	
	
	public View getView( Gui5Ref ref, boolean addToEnd ) {
		return getView( ref, null, addToEnd );
	}
	
	
	/**
	 * Searches the list linearly by equals on ref and returns the first match unchanged, ignoring
	 * original and addToEnd. Otherwise it builds a new View from original (null from the
	 * two-argument form) and puts it first, or last when addToEnd is true.
	 */
	public View getView( 
		Gui5Ref ref, 
		Gui5EnabledView original, 
		boolean addToEnd 
	) {
		if ( views == null ) {
			views = new ArrayList<>();
		}
		
		for ( View view : views ) {
			if ( view.ref.equals( ref ) ) {
				return view;
			}
		}

		View view = new View( original );
		view.ref = ref;
		
		if ( addToEnd ) {
			views.add( view );
		} else {
			views.add( 0, view );
		}

		return view;
	}
	
	
	public void addProblem( Problem problem ) {
		getProblems().add( problem );
	}
	
	
	/**
	 * Matches refs by identity (==), not equals, so a problem holding an equal but distinct
	 * Gui5Ref object is not counted. A null ref or an absent list gives false.
	 */
	public boolean hasProblems( Gui5Ref ref ) {
		if ( problems != null && ref != null ) {
			for ( Problem problem : problems ) {
				if ( problem.ref == ref ) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	@Override
	public String toString() {
		try {
			// Pretty-prints with an indent of 2; if JSON creation throws a JSONException,
			// J.toString output is returned instead.
			return Pojos.createJson( this ).toString( 2 );
		}
		catch ( JSONException ex ) {
			// fallback
			return J.toString( this );
		}
	}


	public Bubbles getBubbles() {
		if ( bubbles == null ) {
			bubbles = new Bubbles();
		}
		return bubbles;
	}
	
	
	/**
	 * Only actions and structure are checked; other lazily created parts stay in place even when
	 * empty.
	 */
	public void cleanUp() {
		// remove empty parts from the resulting JSON object.
		if ( actions != null && actions.size() == 0 ) actions = null;
		if ( structure != null && structure.size() == 0 ) structure = null;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public List<String> getHrefs() {
		if ( hrefs == null ) {
			hrefs = new ArrayList<>();
		}
		return hrefs;
	}


	public List<String> getClipboard() {
		if ( clipboard == null ) {
			clipboard = new ArrayList<>();
		}
		return clipboard;
	}


	public Map<String, String> getState() {
		if ( state == null ) {
			state = new HashMap<>();
		}
		return state;
	}
	
	
	/**
	 * Defaults place a newly shown view at the front of the list and request no initial tab.
	 */
	public static final class ShowOptions {
		public boolean addToEnd = false;
		public String initialTab = null;
	}
	
	
	public void show( Gui5EnabledView view ) {
		show( view, new ShowOptions() );
	}
	
	
	public void show( Gui5EnabledView view, ShowOptions context ) {
		// A view whose ref is missing or has an empty entity is only logged, and the reply stays
		// unchanged.
		Gui5Ref ref = view.getRef();
		if ( 
			ref == null || ref.getEntity().isEmpty()
		) {
			view.getApplication().log( "View without Ref requested: " + view.getClass().getCanonicalName() );
			return;
		}

		boolean addToEnd = context.addToEnd;
		
		// An existing entry for the same ref is reused and its properties overwritten. Because of
		// this, addToEnd only affects where a new entry goes.
		View jsonView = getView( ref, addToEnd );
		
		String cssStyle = view.getCssStyle();
		if ( cssStyle != null ) {
			jsonView.style = cssStyle;
		}
		
		jsonView.ref = ref;
		jsonView.type = view.getType();
		
		Set<String> classes = view.getClasses();
		if ( classes != null && !classes.isEmpty() ) {
			jsonView.classes = classes;
		}
		
		// When the system property bsm.gui5.improved.view is true, type "document" is sent as
		// "document2"; other types are untouched.
		if (
			com.cyteto.v20.document.Value.toBoolean( System.getProperty( "bsm.gui5.improved.view", "false" ) )
		) {
			if ( jsonView.type.equals( "document" ) ) {
				jsonView.type += "2";
			}
		}
		
		jsonView.caption = view.getCaption( true );
		
		String icon = view.getIcon();
		// A view without an icon gets the "ids" icon, requested with true as the second argument,
		// whereas a view's own icon is requested with false.
		if ( J.isNull( icon ) ) {
			jsonView.icon = GUI5.iconUrl( "ids", true );
		} else {
			jsonView.icon = GUI5.iconUrl( icon, false );
		}
		
		boolean pinned = view.getPinned();
		jsonView.pinned = pinned;
		jsonView.initialTab = context.initialTab;
		
		// Pinned width and instant-pin are only set for pinned views. A false instant-pin is
		// replaced with null, so only a true value stays set.
		if ( pinned ) {
			jsonView.pinnedWidth = view.getPinnedWidth();
			jsonView.instantPinned = view.getInstantPinned(); 
			if ( !jsonView.instantPinned ) {
				jsonView.instantPinned = null;
			}
		}
		
		// Position is only sent while the pinLeft emergency flag is off.
		if ( !EmergencyFlags.pinLeft ) {
			jsonView.position = view.getPosition();
		} 
		
		// The instanceof checks are independent, so a view implementing several of these types
		// fills all the matching properties.
		if ( view instanceof ClientJavascriptView ) {
			ClientJavascriptView jsView = (ClientJavascriptView) view;
			jsonView.baseClass = jsView.getJavascriptBaseClass();
			jsonView.viewProperties = jsView.getJavascriptConfig(); 
		}

		if ( view instanceof JsonProducer ) {
			JsonProducer producer = (JsonProducer) view; 
			jsonView.json = producer.json().toString();
		}

		if ( view instanceof PluginView ) {
			jsonView.url = ((PluginView)view).getUrl();
		}

		if ( view instanceof Gui5StandardView ) {
			Gui5StandardView gui5View = (Gui5StandardView) view;
			jsonView.overview = gui5View.getOverviewFieldNames();
		}
		
		jsonView.toDock = view.showToDock();
	}

	
}
