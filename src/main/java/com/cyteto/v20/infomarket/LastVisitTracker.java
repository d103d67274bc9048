package com.cyteto.v20.infomarket;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the visits of key words and remembers the key word each user visited last. A visit of
 * another key word within {@link #MAX_GAP_MILLIS} also strengthens the soft link from the last
 * one to it.
 */
public class LastVisitTracker implements ApplicationComponent {

	/** Visits further apart are not linked. */
	public static final long MAX_GAP_MILLIS = 30 * 60 * 1000L;

	private final InfoMarketPersister persister;

	private final Map<Integer, KeyWord> lastKeyWords = new HashMap<Integer, KeyWord>();

	private final Map<Integer, Date> lastTimes = new HashMap<Integer, Date>();

	public LastVisitTracker(InfoMarketPersister persister) {
		this.persister = persister;
	}

	public synchronized void visit(Integer userId, KeyWord keyWord, Date time) {
		KeyWord last = lastKeyWords.get(userId);
		Date lastTime = lastTimes.get(userId);
		boolean linked = last != null && !last.equals((Visitable) keyWord)
				&& time.getTime() - lastTime.getTime() <= MAX_GAP_MILLIS;
		persister.addVisit(linked ? last : null, keyWord, time);
		lastKeyWords.put(userId, keyWord);
		lastTimes.put(userId, time);
	}

}
