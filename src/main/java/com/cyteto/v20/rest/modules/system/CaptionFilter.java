/*
 * Collects every "id" query parameter of a request into a list that the Caption entity reads
 * through getId. This happens after DefaultFilter has taken its own criteria from the same
 * resource.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.rest.entity.DefaultFilter;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for captions" )
public class CaptionFilter extends DefaultFilter {

	
	
	private List<String> id = new ArrayList<>();
	
	


	@ApiNote( "List of caption ids. Id is composed of Category|Caption. "
			+ "Category can be $link or $shortlink to translate a document link or $allLanguages where Caption has to be a Category|Caption expression "
			+ "to translate into all languages. You can specify multiple ids id=Document|Project&id=System|Yesterday." )
	@ApiSample( "Document|Project" )
	public List<String> getId() {
		return this.id;
	}
	





	public CaptionFilter( ServerResource resource ) {
		
		super( resource ); 
		
		this.id.clear();
		
		// Each occurrence of id in the query adds one entry, in query order, and duplicates are
		// kept. For example, id=Document|Project&id=System|Yesterday yields two entries.
		for (String i : J.iterable( resource.getQuery().getValuesArray( "id" ) ) ) {
			this.id.add( i );
		}
		
		
		
	}
	
	
	


}
