package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.DocumentLink;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * A titled entry that groups InfoNodes. Its stars and visit count are the values getCount reports
 * per top list mode.
 */
public interface KeyWord extends Visitable {

	/**
	 * This title is what InfoMarketClient.load(String) looks up and what insert and addStar lock
	 * on.
	 */
	@Override
	public String getKeyWord();

	/**
	 * InfoMarketClient.rename checks for an existing key word with the new title, under a lock,
	 * before calling this.
	 */
	public void setKeyWord(String keyWord);

	public SortedSet<InfoNode> getInfoNodes(boolean includePrivateEntries);

	public void setInfoNodes(Set infoNodes);

	public int getVisitCount();

	/**
	 * Returns the number of stars for this key word.
	 */
	public int getStars();

	/**
	 * Returns the context of this key word.
	 */
	public DocumentLink getContext();

	public void setContext(DocumentLink context);

	/**
	 * Returns the time when this key word was created.
	 */
	public Date getTimeCreated();

	public void setTimeCreated(Date timeCreated);

	/**
	 * Returns the time this key word was last modified.
	 */
	public Date getLastModifiedTime();

	/**
	 * Finds an info node by its unique id. If the key word does not contain the node,
	 * <code>null</code> is returned.
	 */
	public InfoNode get(String uid);

	public void add(InfoNode node);

	public void remove(InfoNode node);

	public void setVisitCount(int visitCount);

	public void setLastModifiedTime(Date lastModifiedTime);

	/**
	 * Returns what access the current user has to this key word.
	 */
	public byte getAccess();


	/**
	 * Increments the number of stars on this key word.
	 */
	public void addStar();


	/**
	 * Returns the value of this key word that is relevant for the given top list mode.
	 * @param mode The top list mode.
	 */
	public Object getCount(TopListMode mode);


	/**
	 * Sets individual access rights for this key word.
	 */
	public void setAccessRights(IndividualAccessRights indivAccess);


}
