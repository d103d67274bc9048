package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.util.CompoundComparable;

import java.util.Collection;
import java.util.Date;

/**
 * An entry of information on a key word, written by one user. Nodes sort by their comparable.
 */
public interface InfoNode extends Comparable {

	public String getUid();

	public void setUid(String uid);

	public KeyWord getKeyWord();

	public void setKeyWord(KeyWord keyWord);

	public Integer getOwnerId();

	public void setOwnerId(Integer ownerId);

	public Date getCreatedTime();

	public void setCreatedTime(Date createdTime);

	public Date getLastModifiedTime();

	public void setLastModifiedTime(Date lastModifiedTime);

	public CompoundComparable getComparable();

	public String getCategory();

	public void setCategory(String category);

	public String getContent();

	public void setContent(String content);

	/**
	 * A copy of this node with a new uid.
	 */
	public InfoNode duplicate();

	/**
	 * The links (URLs) of the node, as Values.
	 */
	public Collection getLinks();

	public void setLinks(Collection links);

	public byte getAccess();

	public int getStars();

	public void addStar();

	public IndividualAccessRights getAccessRights();

}
