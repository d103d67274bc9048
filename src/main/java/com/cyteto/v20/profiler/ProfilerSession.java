package com.cyteto.v20.profiler;

/**
 * Something that profiles the work done for it, such as a session: code enters a profile point
 * and leaves it again with the level that enter returned.
 */
public interface ProfilerSession {

	/**
	 * @param customIndex distinguishes several uses of one profile point
	 * @param extra details of this use, such as the query, shown in detail mode
	 * @return the level to pass to {@link #profilerLeave(int)}; -1 when nothing is profiled
	 */
	int profilerEnter( ProfilePoint profilePoint, int customIndex, Object extra );


	/**
	 * Leaves every profile point entered at or above the given level; -1 does nothing.
	 */
	void profilerLeave( int level );

}
