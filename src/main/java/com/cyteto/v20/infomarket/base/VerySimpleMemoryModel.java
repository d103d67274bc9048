package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

import java.util.Date;

/**
 * Links visited more often are remembered better; among equals the more recently visited, then
 * the order of the target's and source's titles.
 */
public class VerySimpleMemoryModel implements MemoryModel {

	@Override
	public int compare(SoftLink a, SoftLink b) {
		int result = Integer.compare(b.getVisitCount(), a.getVisitCount());
		if (result == 0)
			result = time(b.getLastVisit()).compareTo(time(a.getLastVisit()));
		if (result == 0)
			result = a.getTarget().getKeyWord().compareTo(b.getTarget().getKeyWord());
		if (result == 0)
			result = a.getSource().getKeyWord().compareTo(b.getSource().getKeyWord());
		return result;
	}

	private static Date time(Date date) {
		return date == null ? new Date(0) : date;
	}

}
