package com.cyteto.v20.infomarket;

import java.util.Collection;

/**
 * Counts of the info nodes by user and by category.
 */
public interface DetailedStatistics {

	/**
	 * Ids of the users, the one with the most nodes first.
	 */
	public Collection<Integer> getUserTopList();

	public int getNodeCountForUser(Integer userId);

	/**
	 * The categories, the one with the most nodes first.
	 */
	public Collection<String> getCategoryTopList();

	public int getNodeCountForCategory(String category);

}
