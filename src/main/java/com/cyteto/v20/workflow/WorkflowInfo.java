/*
 * Holds a MemoryLog of voting messages, null until setVotingMessages is called.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.log.MemoryLog;

public class WorkflowInfo {
	
	private MemoryLog log;

	public MemoryLog getVotingMessages() {
		return log;
	}
	public void setVotingMessages(MemoryLog log) {
		this.log = log;
	}
}
