/*
 * Searches StickyNote documents for the words of a search request and returns the matches through
 * the action context. perform reads the request from the context key "searchRequest", runs a
 * datastore query on the StickyNote type with an inner iterator, and stores the collected
 * CollectionDocument under "result". The iterator parses the pattern once, in its constructor. It
 * then tests each document's Title and Text against each word according to the match mode.
 */
package com.cyteto.v20.stickynotes;

import com.cyteto.v20.J;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.search.MatchMode;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;

import java.util.List;

public class SearchStickyNotes
			extends GeneralAction
{


	@Override
	public void perform(Object source) {

		SearchRequest searchRequest = (SearchRequest) context.get( "searchRequest" );

		Query query = Query.create("StickyNote");

		MyQueryIterator iterator = new MyQueryIterator( searchRequest, new CollectionDocument(application) );
		application.getDefaultDatastore().query( query, iterator );

		context.put( "result", iterator.getResult() );


	}




	class MyQueryIterator
				implements QueryIterator
	{


		private CollectionDocument result;
		private List<String> words;
		private MatchMode mode;


		public MyQueryIterator( SearchRequest searchRequest, CollectionDocument result ) {
			this.result = result;
			this.words = SearchEngine.parsePatterns( searchRequest.getPattern() );
			this.mode = searchRequest.getMatchMode();
		}


		public CollectionDocument getResult() {
			return result;
		}


		@Override
		public boolean iterate(Document document, boolean useAccessControl) {

			boolean match = false;
			if( !J.isEmpty( words ) ) {
				// Starts true for any mode other than One, so All fails only on a missing word,
				// and a mode that is neither One nor All keeps every document; with One it starts
				// false and needs a single hit. For example, words a and b in All mode against a
				// note containing only a gives false when b is checked.
				match = mode != MatchMode.One;
				for( String word : words ) {
					boolean contains = contains( document, word );
					if( mode == MatchMode.One && contains ) {
						match = true;
						break;
					}
					if( mode == MatchMode.All && !contains ) {
						match = false;
						break;
					}
				}
			} else {
				// With no parsed words, every document matches.
				match = true;
			}


			if( match ) {
				result.addDocument( document );
			}


			return true;
		}


		private boolean contains( Document document, String word ) {

			String title = document.stringValue( "Title" );
			// Case-sensitive substring test on Title first; Text is checked only when Title is
			// null or lacks the word.
			if( title != null && title.indexOf( word ) != -1 ) {
				return true;
			}

			String text = document.stringValue( "Text" );
			if( text != null && text.indexOf( word ) != -1 ) {
				return true;
			}

			return false;
		}

	}




}
