package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;

/**
 * The evaluation context of a query: the documents, client and currency that an evaluation of
 * its expressions sees.
 */
public class EvaluationContext extends com.cyteto.v20.document.EvaluationContext {

	public EvaluationContext( Application application, String clientId ) {
		super( application, clientId );
	}

}
