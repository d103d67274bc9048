/*
 * Keeps the server-wide InfoMarket state in memory. A set of locked key word titles, guarded by
 * its own monitor, blocks other lockers until unlockKeyWord removes the title and wakes them. A
 * map of per-mode top list timestamps is guarded by the instance monitor. Clients compare these
 * timestamps with the time they built a cached list. Every successful lockKeyWord must be followed
 * by unlockKeyWord with the same title, or later lockers of that title wait the full timeout and
 * fail.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.TimeoutException;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The InfoMarket of the server.
 */
public class InfoMarketImpl implements InfoMarket, ServerComponent {

	/** How long lockKeyWord waits for a lock held by another. */
	public static final long LOCK_TIMEOUT_MILLIS = 10000;

	private final InfoMarketConfig config;

	private final Set<String> lockedKeyWords = new HashSet<String>();

	private final Map<TopListMode, Long> topListTimestamps = new EnumMap<TopListMode, Long>(TopListMode.class);

	private volatile long statisticsTimestamp = System.currentTimeMillis();

	public InfoMarketImpl(InfoMarketConfig config) {
		this.config = config;
	}

	@Override
	public void lockKeyWord(String keyWord) throws TimeoutException {
		// The deadline is fixed once, before any waiting, so wakeups that find the title still
		// locked only shorten the remaining wait instead of restarting the ten seconds.
		long end = System.currentTimeMillis() + LOCK_TIMEOUT_MILLIS;
		synchronized (lockedKeyWords) {
			while (lockedKeyWords.contains(keyWord)) {
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
					throw new TimeoutException(new LocalizedString("InfoMarket", "Key word '$0' is locked", keyWord));
				try {
					lockedKeyWords.wait(wait);
				} catch (InterruptedException ex) {
					// The interrupt flag is set again before giving up, so the caller's thread
					// still sees that it was interrupted.
					Thread.currentThread().interrupt();
					throw new TimeoutException(new LocalizedString("InfoMarket", "Key word '$0' is locked", keyWord));
				}
			}
			lockedKeyWords.add(keyWord);
		}
	}

	@Override
	public void unlockKeyWord(String keyWord) {
		synchronized (lockedKeyWords) {
			lockedKeyWords.remove(keyWord);
			// notifyAll is used because waiters may wait for different titles, and each rechecks
			// its own title in the loop.
			lockedKeyWords.notifyAll();
		}
	}

	@Override
	public void trackVisit(Integer userId, KeyWord keyWord, Date time, LastVisitTracker tracker) {
		tracker.visit(userId, keyWord, time);
		// A visit changes visit counts, so only the MOST_VISITED list is marked as changed.
		setTopListTimestamp(TopListMode.MOST_VISITED);
	}

	@Override
	public synchronized long getTopListTimestamp(TopListMode mode) {
		Long timestamp = topListTimestamps.get(mode);
		// A mode never marked since start reads as 0.
		return timestamp == null ? 0 : timestamp;
	}

	@Override
	public synchronized void setTopListTimestamp(TopListMode mode) {
		topListTimestamps.put(mode, System.currentTimeMillis());
	}

	@Override
	public synchronized void setAllTopListTimestamps() {
		for (TopListMode mode : TopListMode.values())
			setTopListTimestamp(mode);
	}

	@Override
	public void invalidateStatistics() {
		statisticsTimestamp = System.currentTimeMillis();
	}

	/**
	 * A link as stored: trimmed, with "http://" added to one that names no scheme.
	 */
	public static String normalizeLink(String link) {
		if (link == null)
			return null;
		link = link.trim();
		if (link.length() > 0 && !link.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !link.startsWith("/"))
			link = "http://" + link;
		return link;
	}

}
