/*
 * Immutable result of a transaction health check: whether work can proceed, whether to show a
 * message, and the message text.
 */
package com.cyteto.v20.application.health;

public class TransactionHealthCheckResult {

	private boolean workable;
	private boolean showMessage;
	private String message;

	public TransactionHealthCheckResult(boolean workable, boolean showMessage, String message) {
		this.workable = workable;
		this.showMessage = showMessage;
		this.message = message;
	}

	public boolean showMessage() {
		return showMessage;
	}

	public String getMessage() {
		return message;
	}

	public boolean getWorkable() {
		return workable;
	}
}
