/*
 * Unchecked error raised while evaluating expression functions, carrying an optional cause and a
 * localizable message.
 */
package com.cyteto.v20.document.expression;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.LocalizeableObject;

public class EvaluationException extends BsmRuntimeException {
	
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * ex may be null, as checkUsage passes when no underlying failure exists.
	 */
	public EvaluationException( Throwable ex, LocalizeableObject message ) {
		super( ex, message );
	}
	
}
