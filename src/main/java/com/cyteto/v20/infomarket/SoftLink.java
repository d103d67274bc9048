package com.cyteto.v20.infomarket;

import java.util.Date;

/**
 * A link between two key words that grows with each visit of the target right after the source.
 */
public class SoftLink {

	private final Visitable source;

	private final Visitable target;

	private final int visitCount;

	private final Date lastVisit;

	public SoftLink(Visitable source, Visitable target, int visitCount, Date lastVisit) {
		this.source = source;
		this.target = target;
		this.visitCount = visitCount;
		this.lastVisit = lastVisit;
	}

	public Visitable getSource() {
		return source;
	}

	public Visitable getTarget() {
		return target;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public Date getLastVisit() {
		return lastVisit;
	}

}
