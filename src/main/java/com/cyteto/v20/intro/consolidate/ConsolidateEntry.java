package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.Action;

import java.util.Date;

/**
 * An entry of a {@link ConsolidatePlugin} shown in the ConsolidateView, e.g. a mail or an
 * appointment, with the actions the user may take on it.
 */
public interface ConsolidateEntry {

	/**
	 * Id of the entry, unique within its plugin.
	 */
	public String getId();

	public Date getTime();

	/**
	 * End of the entry, or null if it has none.
	 */
	public Date getEndTime();

	/**
	 * Whether the time of day of the entry matters, else only its date.
	 */
	public boolean getHasTime();

	/**
	 * Orders entries of the same time: lower first.
	 */
	public int getPriority();

	public ConsolidatePlugin getPlugin();

	/**
	 * The action opening the entry; its caption is shown for the entry.
	 */
	public Action getAction();

	public boolean getClosed();

	public boolean getMayVisit();

	public boolean getMayClose();

	public boolean getMayReopen();

	public boolean getMayRemove();

	public void close();

	public void reopen();

	public void remove();

}
