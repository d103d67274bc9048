package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FigureUtils;

import java.util.StringTokenizer;

/**
 * Asks for a kind of figure regardless of the document type: the figure type and source of a
 * figure id, written as "type_source" (e.g. "sum_doc" for the id "sum_doc_invoice"). The written
 * form is what FigureIdManager.parseRequest reads back.
 */
public class FigureRequest {

	private final String figureType;

	private final String figureSource;


	public FigureRequest( FigureType figureType, FigureSource figureSource ) {
		this.figureType = String.valueOf( figureType );
		this.figureSource = String.valueOf( figureSource );
	}


	/**
	 * Takes the first two parts of the id's "type_source_doctype" name. An expression id, or an id
	 * without a source part, gives a request of its whole name.
	 */
	public FigureRequest( FigureId figureId ) {
		String name = figureId.toString();
		StringTokenizer tokens = new StringTokenizer( name, "_" );
		if( !FigureUtils.isExpression( name ) && tokens.countTokens() >= 2 ) {
			figureType = tokens.nextToken();
			figureSource = tokens.nextToken();
		}
		else {
			figureType = name;
			figureSource = null;
		}
	}


	/**
	 * @return "type_source", or the type alone when there is no source
	 */
	public String format() {
		return figureSource == null ? figureType : figureType + "_" + figureSource;
	}

}
