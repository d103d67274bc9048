package com.cyteto.v20.infomarket;

import com.cyteto.v20.util.TimeoutException;

import java.util.Date;

/**
 * The server side of the InfoMarket, shared by all its clients: locks on key words, visit
 * tracking and the timestamps telling the clients when their cached top lists are outdated.
 */
public interface InfoMarket {

	/**
	 * Locks the key word title against other changes; waits while another holds it.
	 * @throws TimeoutException if the lock could not be had in time.
	 */
	public void lockKeyWord(String keyWord) throws TimeoutException;

	public void unlockKeyWord(String keyWord);

	/**
	 * Records that the user visited the key word at the time.
	 */
	public void trackVisit(Integer userId, KeyWord keyWord, Date time, LastVisitTracker tracker);

	/**
	 * The time the top list of the mode last changed.
	 */
	public long getTopListTimestamp(TopListMode mode);

	/**
	 * Marks the top list of the mode as changed now.
	 */
	public void setTopListTimestamp(TopListMode mode);

	/**
	 * Marks all top lists as changed now.
	 */
	public void setAllTopListTimestamps();

	/**
	 * Marks the statistics as outdated.
	 */
	public void invalidateStatistics();

}
