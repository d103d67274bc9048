/*
 * Picks, for each row of a mail list, the one row action that flips the mail's read state. The
 * row's linked document is taken from the link if it is already bound, otherwise it is fetched
 * through the application. Its "Read" flag then chooses between the two shared actions.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Row actions of a mail list: an unread mail can be marked read, a read one unread.
 */
public class MailRowActions implements ConditionalRowActions {

	public static final RowAction MARK_AS_READ = new RowAction( "MarkAsRead", "ok",
		Loc.local( "Mail", "Mark read" ), "actionEvent:MarkAsRead", true, "Entries" );

	public static final RowAction MARK_AS_UNREAD = new RowAction( "MarkAsUnread", "ok_partially",
		Loc.local( "Mail", "Mark unread" ), "actionEvent:MarkAsUnread", true, "Entries" );


	@Override
	public Collection<RowAction> getConditionalRowActions( View parentView, Value row ) {
		List<RowAction> actions = new ArrayList<>();
		// A null row, or one whose type is not 8, yields an empty list, so no document link is
		// read from it.
		if ( row == null || row.getType() != 8 ) {
			return actions;
		}

		Document mail = row.documentLinkValue().checkDocument();
		if ( mail == null ) {
			try {
				mail = parentView.getApplication().getDocument( row.documentLinkValue() );
			} catch ( BsmException ex ) {
				// a mail that cannot be read gets no action
			}
		}

		if ( mail != null ) {
			// Read true offers MarkAsUnread and false offers MarkAsRead, so a readable mail gets
			// exactly one action.
			actions.add( mail.booleanValue( "Read" ) ? MARK_AS_UNREAD : MARK_AS_READ );
		}
		return actions;
	}

}
