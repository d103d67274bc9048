package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.protocol.Reply;

/**
 * Told by the team calendar backend when calendar entries change, so the shown calendar can send
 * the changed fields to the client.
 */
public interface UpdateCallback {

	/**
	 * Reloads and sends all fields.
	 */
	public void reloadAll( Reply reply );

	public void entryDeleted( Document entry, Reply reply );

	public void entrySaved( Document oldEntry, Document newEntry, Reply reply );

	public void entryChanged( Document oldEntry, Document newEntry, Reply reply );

	/**
	 * Called before the backend applies its pending changes.
	 */
	public void beforeUpdateChanges();

}
