/*
 * Lists the four search targets that InfoMarketClient.findByContent passes on to the persister.
 */
package com.cyteto.v20.infomarket;

public enum SearchTarget {
	FULLTEXT, KEYWORDS, EXACT_KEYWORD, CONTEXT
}
