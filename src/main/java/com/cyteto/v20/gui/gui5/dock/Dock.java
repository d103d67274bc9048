package com.cyteto.v20.gui.gui5.dock;

import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Value;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.MailerView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.mail.gui.SimpleMailerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dock of the client: the recently used actions (most recent first), the favorites, the
 * bookmarks and the area buttons the user has disabled. Changes are collected and sent with the
 * next reply; a page reload sends everything.
 */
public class Dock extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Dock" );

	/**
	 * At most this many recent actions are kept.
	 */
	public static final int MAX_RECENT = 50;

	private final Gui5Application gui5Application;

	private final LinkedList<ActionString> recent = new LinkedList<>();

	private final Map<ActionString,String> captions = new HashMap<>();

	private final Set<ActionString> favorites = new LinkedHashSet<>();

	private final List<ActionString> bookmarks = new ArrayList<>();

	private final Set<String> disabledButtons = new LinkedHashSet<>();

	private final Set<ActionString> changed = new LinkedHashSet<>();

	private boolean listChanged = true;

	private String mailIndicator;


	public Dock( Gui5Application application ) {
		super( application, REF );
		this.gui5Application = application;
		setCaption( REF.getEntity() );
		setShowInTimeline( false );
	}


	/**
	 * Puts the action on top of the recent actions.
	 */
	public synchronized void touch( ActionString action ) {
		touch( action, null );
	}


	/**
	 * Puts the action on top of the recent actions; a caption given here is used instead of the
	 * caption of the action.
	 */
	public synchronized void touch( ActionString action, String caption ) {
		if ( !Refs.supportRecent( action ) ) {
			return;
		}
		recent.remove( action );
		recent.addFirst( action );
		while ( recent.size() > MAX_RECENT ) {
			ActionString removed = recent.removeLast();
			captions.remove( removed );
		}
		if ( caption != null ) {
			captions.put( action, caption );
		}
		changed.add( action );
		listChanged = true;
	}


	/**
	 * Marks the action as changed, so its caption and state are sent again, if the dock shows it.
	 */
	public synchronized void update( ActionString action ) {
		if ( recent.contains( action ) || favorites.contains( action ) || bookmarks.contains( action ) ) {
			changed.add( action );
		}
	}


	/**
	 * Sends the changed actions and, when the list changed or the page is reloaded, the list of
	 * recent actions, favorites and disabled buttons.
	 */
	public synchronized void update( boolean isPageReload, Reply reply ) {
		Set<ActionString> send = new LinkedHashSet<>( changed );
		if ( isPageReload ) {
			send.addAll( recent );
			send.addAll( favorites );
			send.addAll( bookmarks );
		}
		for ( ActionString actionString : send ) {
			reply.getActions().update( createAction( actionString ) );
		}
		if ( isPageReload || listChanged ) {
			reply.getValues().addValue( REF, value( "Recent", strings( recent ) ) );
			reply.getValues().addValue( REF, value( "Favorites", strings( favorites ) ) );
			reply.getValues().addValue( REF, value( "Bookmarks", strings( bookmarks ) ) );
			reply.getValues().addValue( REF, value( "DisabledButtons", new ArrayList<>( disabledButtons ) ) );
		}
		changed.clear();
		listChanged = false;
	}


	/**
	 * Takes the action out of the dock, e.g. when its document was deleted.
	 */
	public synchronized void remove( ActionString action ) {
		boolean removed = recent.remove( action );
		removed |= favorites.remove( action );
		removed |= bookmarks.remove( action );
		captions.remove( action );
		changed.remove( action );
		if ( removed ) {
			listChanged = true;
		}
	}


	public synchronized void toggleFavorite( ActionString action ) {
		if ( !favorites.remove( action ) ) {
			favorites.add( action );
		}
		changed.add( action );
		listChanged = true;
	}


	/**
	 * Keeps the action in the dock as a favorite; unlike toggleFavorite, it is never removed here.
	 */
	public synchronized void addSuperFavorite( ActionString action ) {
		favorites.add( action );
		changed.add( action );
		listChanged = true;
	}


	public synchronized boolean isFavorite( ActionString action ) {
		return favorites.contains( action );
	}


	public synchronized boolean isBookmark( ActionString action ) {
		return bookmarks.contains( action );
	}


	/**
	 * The position of the action among the bookmarks, or null when it is none.
	 */
	public synchronized Integer getBookmarkOrder( ActionString action ) {
		int index = bookmarks.indexOf( action );
		return index < 0 ? null : index;
	}


	/**
	 * Whether the action opens a mailer view.
	 */
	public boolean isMailer( Action action ) {
		ActionString actionString = action.getActionString();
		return actionString.isOpenAction() && actionString.getRef() != null
			&& ( actionString.getRef().equals( MailerView.REF ) || actionString.getRef().equals( SimpleMailerView.REF ) );
	}


	/**
	 * The indicator shown at mailer actions, e.g. the number of unread mails; null shows none.
	 */
	public String getMailIndicator() {
		return mailIndicator;
	}


	public void setMailIndicator( String mailIndicator ) {
		this.mailIndicator = mailIndicator;
	}


	/**
	 * Uses the caption given when the action was touched, if any.
	 */
	public synchronized void updateCaption( Action action ) {
		String caption = captions.get( action.getActionString() );
		if ( caption != null ) {
			action.setCaption( caption );
			action.setShortCaption( caption );
		}
	}


	public synchronized void disableButton( String name ) {
		if ( disabledButtons.add( name ) ) {
			listChanged = true;
		}
	}


	public synchronized void enableButton( String name ) {
		if ( disabledButtons.remove( name ) ) {
			listChanged = true;
		}
	}


	private Action createAction( ActionString actionString ) {
		Action action = new Action( actionString );
		String caption = Refs.getCaption( actionString, gui5Application, true );
		action.setCaption( caption );
		action.setTooltip( caption );
		action.setShortCaption( Refs.getCaption( actionString, gui5Application, false ) );
		String icon = Refs.getIconForAction( actionString, gui5Application );
		if ( icon != null ) {
			action.setIcon( GUI5.iconUrl( icon, false ) );
		}
		action.setFavorite( favorites.contains( actionString ) );
		action.setBookmark( bookmarks.contains( actionString ) );
		action.setBookmarkOrder( getBookmarkOrder( actionString ) );
		if ( isMailer( action ) ) {
			action.setIndicator( mailIndicator );
		}
		updateCaption( action );
		return action;
	}


	private static List<String> strings( Iterable<ActionString> actions ) {
		List<String> result = new ArrayList<>();
		for ( ActionString action : actions ) {
			result.add( action.toString() );
		}
		return result;
	}


	private static Value value( String name, Object content ) {
		Value value = new Value();
		value.name = name;
		value.value = content;
		return value;
	}

}
