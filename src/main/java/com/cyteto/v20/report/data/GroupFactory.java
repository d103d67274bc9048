package com.cyteto.v20.report.data;

public interface GroupFactory {
	
	/**
	 * Creates a new group instance for groups inside the given
	 * group level.
	 */
	DataGroup createSubGroupFor( int groupLevel );

}
